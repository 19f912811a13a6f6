/*
 * Holds app-wide names: broadcast actions that exist only after init runs with the package name,
 * fixed cache folder names, and the WeChat app id kept in private shared preferences.
 */
package cbc.ali.util;

import android.content.Context;

public class Constant {
	/** Local broadcast actions, named after the package by init. */
	public static String ACTION_PAGECLOSE_RESULT;
	public static String ACTION_WEIXIN_LOGIN;
	public static String ACTION_THIRD_PAY_RESULT;
	public static String ACTION_WEIXIN_SHARE;

	/** Folders under the app's cache directory. */
	public static final String DIR_PIC_CACHE = "picCache";
	public static final String DIR_CAMERA = "camera";
	public static final String DIR_DOWNLOAD = "download";
	public static final String DIR_APK = "apk";

	private static final String WX_PREF = "WxConfig";

	/**
	 * Must run before any action string is read, since until then each one is null. For example,
	 * package "a.b" gives "a.b.ACTION_WEIXIN_LOGIN".
	 */
	public static void init(String packageName) {
		ACTION_PAGECLOSE_RESULT = packageName + ".ACTION_PAGECLOSE_RESULT";
		ACTION_WEIXIN_LOGIN = packageName + ".ACTION_WEIXIN_LOGIN";
		ACTION_THIRD_PAY_RESULT = packageName + ".ACTION_THIRD_PAY_RESULT";
		ACTION_WEIXIN_SHARE = packageName + ".ACTION_WEIXIN_SHARE";
	}

	public static void setWxAppId(Context context, String appId) {
		context.getSharedPreferences(WX_PREF, Context.MODE_PRIVATE).edit().putString("wxAppId", appId).apply();
	}

	public static String getWxAppId(Context context) {
		// Gives an empty string when no id has been saved yet.
		return context.getSharedPreferences(WX_PREF, Context.MODE_PRIVATE).getString("wxAppId", "");
	}
}
