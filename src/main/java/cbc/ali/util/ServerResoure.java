package cbc.ali.util;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

public class ServerResoure {
	/**
	 * The backend's base URL, ending with "/", from the server_base_url setting.
	 */
	public static String getBaseUrl() {
		return TycApplication.getInstance().getString(R.string.server_base_url);
	}

	/**
	 * Base URL, path and the common query, e.g. ".../home/index.htm?vncode=1&channel=1001001&pkg=...",
	 * so callers can append "&name=value".
	 */
	public static String getUrl(String path) {
		String url = getBaseUrl() + path + (path.contains("?") ? "&" : "?");
		url += "vncode=" + TycApplication.versionCode + "&channel=" + TycApplication.channel;
		url += "&pkg=" + TycApplication.appPackageName;
		return url + UserTagUtil.getDeviceParams();
	}
}
