/*
 * Reads identifiers held in TycApplication statics and formats them as a query-string tail for
 * ServerResoure.getUrl.
 */
package cbc.ali.util;

import club.zaltenor.gbdate.TycApplication;

public class UserTagUtil {
	/**
	 * The device identity appended to backend URLs, each part starting with "&".
	 */
	public static String getDeviceParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("&androidID=").append(StringUtil.encodeUrl(TycApplication.androidId));
		// devuid and chluid are appended without URL encoding, unlike the other three values.
		sb.append("&devuid=").append(TycApplication.devUid);
		sb.append("&chluid=").append(TycApplication.chlUid);
		sb.append("&imei=").append(StringUtil.encodeUrl(TycApplication.imei));
		sb.append("&utdid=").append(StringUtil.encodeUrl(TycApplication.utdid));
		return sb.toString();
	}
}
