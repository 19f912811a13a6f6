/*
 * Static helpers for the Android id, the Wi-Fi MAC address, SIM readiness and storage paths. The
 * path helpers resolve against the application instance from TycApplication, not a passed context.
 */
package cbc.ali.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import club.zaltenor.gbdate.TycApplication;

import java.io.File;

public class UtilTools {

    public static String getAndroid_Id(Context context){

        // Reads Settings.Secure.ANDROID_ID through the given context's content resolver.
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidID;
    }

    public static String getCacheDir(String subDir){
        Context app = TycApplication.getInstance();
        // An empty or null subDir returns the external cache directory itself. For example, "img"
        // gives that directory followed by the separator and "img".
        String cacheDir = app.getExternalCacheDir()+(TextUtils.isEmpty(subDir)?"":File.separator+subDir);
        return cacheDir;
    }

    public static String getFilesDir(String type){
        Context app = TycApplication.getInstance();
        // type is passed to getExternalFilesDir, for example Environment.DIRECTORY_PICTURES, and
        // null selects the root of the app's external files directory.
        return app.getExternalFilesDir(type).getAbsolutePath();
    }

    public static String getMacAddress(Context mContext) {
        // Stays "" when the Wi-Fi service or connection info is missing or an exception is caught.
        // Otherwise it is whatever WifiInfo reports.
        String macAddress = "";
        try {
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan!=null){
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                if(null!=wifiInf){
                    macAddress = wifiInf.getMacAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     *  获得SD路径
     * */
    public static String getSDPath() {
        // Stays null unless external storage is mounted.
        String sdPath = null;
        if (isHaveSdcard()) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdPath;
    }

    public static String getShareCacheDir(String subDir) {
        Context app = TycApplication.getInstance();
        String cacheDir;
        // From API 19 it takes the first entry of getExternalCacheDirs, which is the primary
        // external storage. It appends subDir in the same way as getCacheDir.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){//版本高于4.4
            File[] appCacheDir = app.getExternalCacheDirs();
            cacheDir = appCacheDir[0]+(TextUtils.isEmpty(subDir)?"":(File.separator+subDir));
        }else{
            cacheDir = app.getExternalCacheDir()+(TextUtils.isEmpty(subDir)?"":(File.separator+subDir));
        }

        return cacheDir;
    }

    public static boolean isCanUseSim(Activity act)
    {
        boolean bRet = false;
        try {
            TelephonyManager mgr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
            // Only SIM_STATE_READY counts. Absent, locked or unknown states and any caught
            // exception give false.
            if (TelephonyManager.SIM_STATE_READY == mgr.getSimState())
            {
                bRet = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;

    }

    /**
     *  检查是否存在SDCard
     * */
    public static boolean isHaveSdcard() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as absent.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
}
