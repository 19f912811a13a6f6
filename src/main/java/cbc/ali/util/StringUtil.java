package cbc.ali.util;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * True for null and for text that is empty after trimming.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Null-safe trim: null gives "".
	 */
	public static String format(String str) {
		return str == null ? "" : str.trim();
	}

	/**
	 * 0 for null or text that is not a whole number.
	 */
	public static int parseInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * URL-encodes as UTF-8; null gives "".
	 */
	public static String encodeUrl(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	public static String formatDateTime(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Whole days between two times in milliseconds, whichever comes first: 47 hours give 1.
	 */
	public static long daysBetween(long time1, long time2) {
		return Math.abs(time1 - time2) / DAY_MILLIS;
	}
}
