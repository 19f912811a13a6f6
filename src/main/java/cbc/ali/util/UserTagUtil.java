package cbc.ali.util;

import club.zaltenor.gbdate.TycApplication;

public class UserTagUtil {
	/**
	 * The device identity appended to backend URLs, each part starting with "&".
	 */
	public static String getDeviceParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("&androidID=").append(StringUtil.encodeUrl(TycApplication.androidId));
		sb.append("&devuid=").append(TycApplication.unreadCount);
		sb.append("&chluid=").append(TycApplication.badgeCount);
		sb.append("&imei=").append(StringUtil.encodeUrl(TycApplication.deviceBrand));
		sb.append("&utdid=").append(StringUtil.encodeUrl(TycApplication.cachedUserNick));
		return sb.toString();
	}
}
