/*
 * Obtains one of two grants, either permission to install unknown apps for the APK path passed in
 * the launch intent, or location permission, and then runs the follow-up step: installing the APK,
 * or making sure the GPS provider is on and telling the application to restart location. onCreate
 * reads the intent extras and checks the grant, and requests it at runtime if it is missing.
 * Answers come back through onRequestPermissionsResult, or through onActivityResult after a
 * settings screen, and are routed to onSucceed or onFailed. onFailed and showGpsDialog offer
 * confirm dialogs that lead to settings screens, so the flow can loop until the grant or GPS is on
 * or the user cancels. The activity registers with ExitAppUtils in onCreate and unregisters in
 * finish.
 */
package zgzj.tykj.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import cbc.ali.entity.UsDialog;
import cbc.ali.tip.QgConfirmDialog;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.MarketUtil;

import club.zaltenor.gbdate.TycApplication;

import java.io.File;

public class PermissionActivity extends Activity {

    /**
     * Only the first entry is tested when deciding whether the grant is already held, but the
     * whole array is passed to requestPermissions.
     */
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Read from the "apkFilePath" extra; when it is empty, onSucceed installs nothing.
     */
    private String apkFilePath;

    /**
     * The plain codes go with runtime requests. The Set codes mark a return from a settings
     * screen, where no grant result arrives.
     */
    public static final int installRequestCode = 0x161;
    public static final int installRequestCodeSet = 0x162;

    public static final int locationRequestCode = 0x163;
    public static final int locationRequestCodeSet = 0x164;

    /**
     * Used for the return from the system location-source settings screen.
     */
    public static final int GPS_REQUEST_CODE = 0x165;


    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish on every exit path, keeping the ExitAppUtils list in step with
        // the addActivity call in onCreate.
        ExitAppUtils.getInstance().delActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings screens give no grant result, so the grant is read again. The answer is mapped
        // back to the plain code because getMessageByRequestCode only knows plain codes.
        if (requestCode == installRequestCodeSet) {//安装权限设置
            if (!isGranted(installRequestCode)) {
                onFailed(installRequestCode);
            } else {
                onSucceed(installRequestCode);
            }
        } else if (requestCode == locationRequestCodeSet) {//定位权限设置
            if (!isGranted(locationRequestCode)) {
                onFailed(locationRequestCode);
            } else {
                onSucceed(locationRequestCode);
            }
        } else if (requestCode == GPS_REQUEST_CODE) {
            // Always routed to success; onSucceed checks the GPS provider again and shows the
            // dialog again if it is still off.
            onSucceed(GPS_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any code other than installRequestCode, including this default of 0, leads to the
        // location permissions, because getPermissionsByRequestCode returns needPermissions for
        // it.
        int requestCode = 0;
        Intent intent = getIntent();
        if (intent != null) {
            apkFilePath = intent.getStringExtra("apkFilePath");
            requestCode = intent.getIntExtra("requestCode", 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//set translucent bar
            View decorview = getWindow().getDecorView();
            int option;
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so it is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            decorview.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ExitAppUtils.getInstance().addActivity(this);

        // An install request without an APK path has nothing to install, so the activity closes at
        // once.
        if (requestCode == installRequestCode && TextUtils.isEmpty(apkFilePath)) {
            finish();
        } else {
            checkPermissionGranted(requestCode);
        }
    }

    private void checkPermissionGranted(final int requestCode) {
        final String[] permissions = getPermissionsByRequestCode(requestCode);
        // Null comes from an install request below API 23. In that case the activity closes
        // without installing.
        if (permissions == null || permissions.length <= 0) {
            onCanceled();
            return;
        }
        if (isGranted(permissions[0])) {
            onSucceed(requestCode);
        } else {
            requestPermissionFunc(permissions, requestCode);
        }
    }

    private String[] getPermissionsByRequestCode(int requestCode) {
        if (requestCode == installRequestCode) {// 6.0+ 安装权限
            // The install permission is requested only from API 23; below that null is returned.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES} : null;
        }
        return needPermissions;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionFunc(String[] permissions, int requestCode) {
        if (permissions == null || permissions.length <= 0) {
            return;
        }
        // The grant result comes back in onRequestPermissionsResult with this same code.
        requestPermissions(permissions, requestCode);
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any other code are ignored here.
        if (requestCode == installRequestCode || requestCode == locationRequestCode) {
            if (!hasAllPermissionsGranted(grantResults)) {
                onFailed(requestCode);
            } else {
                onSucceed(requestCode);
            }
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty result array, as from an interrupted request, counts as not granted and leads
        // to onFailed.
        if (grantResults != null && grantResults.length != 0) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used after a return from settings. For install it asks the package manager directly instead
     * of checking a permission.
     */
    private boolean isGranted(int requestCode) {
        if (requestCode == installRequestCode) {
            // canRequestPackageInstalls exists from API 26. Below it the grant is taken as held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return getPackageManager().canRequestPackageInstalls();
            }
            return true;
        } else {
            final String[] permissions = getPermissionsByRequestCode(requestCode);
            if (permissions != null && permissions.length > 0) {
                return isGranted(permissions[0]);
            } else {
                return false;
            }
        }
    }

    private boolean isGranted(String premission) {
        if (premission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return getPackageManager().canRequestPackageInstalls();
            }
            return true;
        }
        // Below API 23 permissions are granted at install time, so the check is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (checkSelfPermission(premission) == PackageManager.PERMISSION_GRANTED);
    }

    private String getMessageByRequestCode(int requestCode) {
        // Any code without a message keeps the empty string, which onFailed treats as a cancel.
        String msg = "";
        if (requestCode == installRequestCode) {
            msg = "升级新版本安装应用需要打开“未知来源权限”，请去“设置”中开启权限";
        } else if (requestCode == locationRequestCode) {
            msg = "您需要授权“位置权限”，才可以正常使用我们的产品";
        }
        return msg;
    }

    private void openSetting(int requestCode) {
        Intent intent = new Intent();
        // The Set code is accepted too. Below API 26 no action is set for install, and the intent
        // carries only the package URI.
        if (requestCode == installRequestCode || requestCode == installRequestCodeSet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            }
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
        intent.setData(Uri.parse("package:" + TycApplication.appPackageName));
        // The request code returns in onActivityResult. onFailed passes the Set codes here so that
        // the grant is checked again there.
        startActivityForResult(intent, requestCode);
    }

    private void onCanceled() {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void onFailed(final int requestCode) {
        String msg = getMessageByRequestCode(requestCode);
        // Codes with no message have no dialog to show, so the activity simply closes.
        if (TextUtils.isEmpty(msg)) {
            onCanceled();
            return;
        }
        UsDialog card = new UsDialog();
        // Location and install dialogs differ only in their title and button labels. The message
        // comes from getMessageByRequestCode.
        if (requestCode == locationRequestCode) {
            card.setTitle("位置权限未授权");
            card.setBtnLeft("已授权");
            card.setBtnRight("去授权");
        } else {
            card.setTitle("温馨提示");
            card.setBtnLeft("取消");
            card.setBtnRight("开启");
        }
        card.setContent(msg);
        new QgConfirmDialog(PermissionActivity.this, new QgConfirmDialog.OnCompleteListener() {
            @Override
            public void onComplete(String dialogID, int which) {
                // Opening settings uses the *Set code, so the grant is checked again when the user
                // returns; the activity stays open for that answer.
                if (which == 1) {
                    //打开设置页面
                    openSetting(requestCode == installRequestCode ? installRequestCodeSet : locationRequestCodeSet);
                } else if (which == 2) {
                    // Button 2 ends the flow without installing or restarting location.
                    onCanceled();
                } else if (requestCode == locationRequestCode) {
                    // For location the left button shows the dialog again. Other requests close
                    // the activity.
                    onFailed(locationRequestCode);
                } else {
                    onCanceled();
                }
            }
        }).show("", card);

    }

    /**
     * Accepts both plain and Set codes, because onActivityResult and checkPermissionGranted call
     * it with either.
     */
    private void onSucceed(int requestCode) {
        if (requestCode == installRequestCode || requestCode == installRequestCodeSet) {
            //安装权限申请成功
            if (!TextUtils.isEmpty(apkFilePath)) {
                // A failed install is ignored, and the activity still finishes below.
                try {
                    MarketUtil.installApk(new File(apkFilePath));
                } catch (Exception e) {
                }
            }
        } else if (requestCode == locationRequestCode || requestCode == locationRequestCodeSet) {
            // 定位权限已授予，需判断gps是否打开，未打开需要打开
            if (!checkGpsOpen()) {//未打开逻辑
                showGpsDialog();//提示去打开
                return;
            } else {//gps已打开，直接通知app更新定位
                TycApplication.getInstance().restartLocation();
            }
        } else if (requestCode == GPS_REQUEST_CODE) {//未打开需要打开的，判断是否打开成功
            if (!checkGpsOpen()) {//未打开逻辑
                showGpsDialog();//提示去打开
                return;
            } else {//gps已打开，通知app更新定位
                TycApplication.getInstance().restartLocation();
            }
        }
        // Reached by every branch that does not return, including unknown codes. The GPS branches
        // return early so that the activity stays open behind the dialog.
        PermissionActivity.this.finish();
    }

    private boolean checkGpsOpen() {
        // Only the GPS provider is checked. A network location provider being on does not count as
        // open.
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        // 是否开启定位
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showGpsDialog() {
        UsDialog card = new UsDialog();
        card.setTitle("定位服务已关闭");
        card.setContent("请打开定位服务，以便能定位到您当前所在的位置");
        card.setBtnLeft("已打开");
        card.setBtnRight("去打开");
        new QgConfirmDialog(this, new QgConfirmDialog.OnCompleteListener() {
            @Override
            public void onComplete(String dialogID, int which) {
                // Button 1 opens the location settings, whose return arrives as GPS_REQUEST_CODE
                // in onActivityResult.
                if (which == 1) {
                    toGpsSetting();
                } else if (which == 2) {
                    onCanceled();
                } else if (which == -1) {
                    // A result of -1 re-enters onSucceed with GPS_REQUEST_CODE, which checks the
                    // provider again and shows this dialog again while GPS is still off.
                    onSucceed(GPS_REQUEST_CODE);
                } else {
                    onCanceled();
                }
            }
        }).show("", card);
    }

    private void toGpsSetting() {
        // startActivityForResult can throw when no activity handles the settings action. The
        // exception is caught and printed, and the activity is not finished.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, GPS_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
