/*
 * Asks the server on a background thread whether a newer app build exists. It stores the server's
 * reply and, unless the call is silent, posts to a Handler that opens an update dialog over the
 * current activity. The stored reply (versionObj) is the state shared between the worker thread
 * and that Handler. The isCheckVersion flag makes any call that arrives while a check is running
 * return at once. The remaining static helpers look up installed package versions, derive an APK
 * name from its URL, and hand a downloaded APK to the system installer.
 */
package cbc.ali.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cbc.ali.tip.QgCheckVersionDialog;

import club.zaltenor.gbdate.TycApplication;

import java.io.File;

import org.json.JSONObject;

import zgzj.tykj.service.TyeOutterService;

public class MarketUtil {
    /**
     * Called on the worker thread, not the UI thread. netOk is true when the server returned a
     * non-empty body, and newVer is the 1, 0 or -1 value set in run().
     */
    public static interface OnCallbackListener {
        public void onCallback(boolean netOk, int newVer);
    }

    private static boolean isCheckVersion = false;

    private static JSONObject versionObj;

    /**
     * isUserCheck skips the UserUtil.isUpdateNewVersion check, so a manual check always offers a
     * newer version. isSlient stores the result without posting the dialog. A call made while a
     * check is running returns without ever calling its listener.
     */
    public static void checkVersion(final boolean isUserCheck, final boolean isSlient, final OnCallbackListener listener) {
        if(isCheckVersion)
            return;
        isCheckVersion = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOK = false;
                // 1 = new version found, 0 = none, -1 = parse error
                int newVer = 0;

                String url = ServerResoure.getBaseUrl() + "iploc/getNewVersion?vncode=" + TycApplication.versionCode+"&channel="+ TycApplication.channel;
                url += "&pkg=" + TycApplication.appPackageName;
                url += UserTagUtil.getDeviceParams();
                url += "&sdkint="+Build.VERSION.SDK_INT;
                String json =  SocketHttpRequester.get(url);
                // An empty or null body counts as a network failure, so isOK stays false and
                // newVer stays 0.
                if(!TextUtils.isEmpty(json)) {
                    isOK = true;
                    try {
                        JSONObject obj = new JSONObject(json);
                        int vncode = obj.optInt("vncode");
                        String clickUrl = obj.optString("click_url");
                        int diffDays = obj.optInt("diff_days");

                        // An update is offered only when the server's vncode is higher than the
                        // installed one and a download link exists. For example, server 15 against
                        // installed 12 with a click_url qualifies, while 12 against 12 leaves
                        // newVer at 0.
                        if (vncode > TycApplication.versionCode && !TextUtils.isEmpty(clickUrl)) {
                            if(isUserCheck || UserUtil.isUpdateNewVersion(TycApplication.getInstance(), vncode, diffDays)) {
                                newVer = 1;

                                // Saved before the message is posted because the Handler reads the
                                // dialog fields only from this object.
                                versionObj = obj;
                                if(!isSlient) {
                                    mHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // A malformed body still reports netOk as true, but newVer is -1 so the
                        // caller can tell a parse error from "no update".
                        newVer = -1;
                    }

                }

                if(listener != null) {
                    listener.onCallback(isOK, newVer);
                }

                // Cleared only after the listener returns, so a new check started from inside
                // onCallback is ignored.
                isCheckVersion = false;
            }
        }).start();
    }
    /**
     * Created when the class loads and bound to the Looper of that thread. Message 0 shows the
     * update dialog from versionObj, and message 1 starts TyeOutterService with the download URL
     * and version for a silent fetch.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    if(versionObj != null) {
                        int vncode = versionObj.optInt("vncode");
                        // updatetype defaults to 0 when the reply omits it and is passed to the
                        // dialog unchanged.
                        int updateType = versionObj.optInt("updatetype", 0);
                        String url = versionObj.optString("click_url");
                        String title = versionObj.optString("title");
                        String content = versionObj.optString("content");
                        String leftBtn = versionObj.optString("leftBtn");
                        String rightBtn = versionObj.optString("rightBtn");

                        Activity cur = ExitAppUtils.getInstance().getCurrentActivity();
                        // No dialog is shown without a live current activity, but versionObj is
                        // kept for a later message.
                        if(cur == null || cur.isFinishing()) {
                            return;
                        }

                        new QgCheckVersionDialog(cur).show(updateType, title, content, leftBtn, rightBtn, url, vncode);
                    }

                    break;
                case 1:

                    if(versionObj != null) {
                        int vncode = versionObj.optInt("vncode");
                        String url = versionObj.optString("click_url");


                        Intent intent = new Intent(TycApplication.getInstance(), TyeOutterService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("name", TycApplication.appLabel);
                        intent.putExtra("isSlient", true);
                        intent.putExtra("packageName", TycApplication.appPackageName);
                        intent.putExtra("vncode", vncode);
                        TycApplication.getInstance().startService(intent);
                    }

                    break;
            }
        }
    };

    private void getAppList() {
    }



    /**
     * Returns -999 both for an empty package name and for a package that is not installed, so
     * callers must compare against -999 rather than 0.
     */
    public static  int getAppInstalledVersion(Context context, String pkgName) {
        if(TextUtils.isEmpty(pkgName)) {
            return -999;
        }
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(info != null) {
            return info.versionCode;
        }

        return -999;
    }

    /**
     * The name is the MD5 of the whole download URL, so the same URL always maps to the same file
     * name. An empty or null URL gives an empty string.
     */
    public static String getTydApkName(String apkUrl) {
        if(!TextUtils.isEmpty(apkUrl)) {
            return MD5.getMD5(apkUrl);
        }
        return "";
    }

    /**
     * Does nothing when the file is null or missing. FLAG_ACTIVITY_NEW_TASK is required because
     * the activity is started from the application context, not from an activity.
     */
    public static void installApk(File apkFile) {
        if(apkFile != null && apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Context context = TycApplication.getInstance();
            Uri apkUri = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(context, TycApplication.appPackageName + ".fileprovider", apkFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 添加这一句表示对目标应用临时授权该Uri所代表的文件
                } else {
                    apkUri = Uri.fromFile(apkFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If building the Uri threw, for example because the file lies outside the provider's
            // configured paths, the install is skipped without any message.
            if(apkUri == null) {
                return;
            }

            intent.setDataAndType(apkUri, new String(new char[]{'a','p','p','l','i','c','a','t','i','o','n','/','v','n','d','.','a','n','d','r','o','i','d','.','p','a','c','k','a','g','e','-','a','r','c','h','i','v','e'}));//"application/vnd.android.package-archive"
            context.startActivity(intent);
        }
    }

    /**
     * Any lookup failure, including NameNotFoundException, yields false.
     */
    public static boolean isAppInstalled(String pkgName) {
        boolean isOk = false;
        if(!TextUtils.isEmpty(pkgName)) {
            try {
                PackageInfo packageInfo =
                        TycApplication.getInstance().getPackageManager().getPackageInfo(pkgName, 0);
                if(packageInfo != null) {
                    isOk = true;
                }
            } catch(Exception e) {
            }
        }

        return isOk;
    }
}
