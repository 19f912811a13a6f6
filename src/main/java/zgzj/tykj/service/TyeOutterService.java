package zgzj.tykj.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import cbc.ali.util.Constant;
import cbc.ali.util.MarketUtil;
import cbc.ali.util.UtilTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import zgzj.tykj.ui.PermissionActivity;

/**
 * Downloads an APK (extras url, name, packageName, vncode, id, spareType) into the APK cache under
 * MarketUtil.getTydApkName(url), the name QgCheckVersionDialog looks for; a file already there is
 * used as it is. Unless isSlient, it then asks PermissionActivity to install it.
 */
public class TyeOutterService extends IntentService {
    public TyeOutterService() {
        super("TyeOutterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File dir = new File(UtilTools.getShareCacheDir(Constant.DIR_APK));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File apk = new File(dir, MarketUtil.getTydApkName(url));
        if (!(apk.exists() && apk.isFile()) && !download(url, apk)) {
            return;
        }
        if (!intent.getBooleanExtra("isSlient", false)) {
            Intent install = new Intent(this, PermissionActivity.class);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.putExtra("requestCode", PermissionActivity.installRequestCode);
            install.putExtra("apkFilePath", apk.getAbsolutePath());
            startActivity(install);
        }
    }

    /**
     * Writes to a temporary file first, so a broken download never stands under the final name.
     */
    private boolean download(String url, File target) {
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(60 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[10240];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return temp.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
