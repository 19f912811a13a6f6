package club.zaltenor.gbdate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import cbc.ali.entity.UserLocation;
import cbc.ali.util.CommandUtil;
import cbc.ali.util.Constant;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.LogUtil;
import cbc.ali.util.MessageUtil;
import cbc.ali.util.UserUtil;
import cbc.ali.util.UtilTools;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.session.SessionWrapper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import zgzj.tykj.receiver.TyNetStateReceiver;

/**
 * Process-wide state lives in static fields, so the app keeps one shared copy. instance is set in
 * onCreate and stays null before that.
 */
public class TycApplication extends Application {
    public static String avatarFileName = "avatar.jpg";
    public static boolean commandCheckEnabled;
    private static TycApplication instance;
    private AMapLocationClient locationClient;
    private BroadcastReceiver netStateReceiver;
    private double lastLatitude;
    private double lastLongitude;
    private int startedActivityCount;

    public static boolean isPushBound = false;
    public static boolean isInBackground = true;
    public static boolean imNotifyEnabled = true;
    public static long lastLocationTime;
    public static boolean isBindingPush;
    public static UserLocation userLocation;
    public static boolean isUpdating = false;
    public static boolean locationRequested = false;
    public static boolean isRefreshing = false;
    public static boolean openOneKeyLogin = true;
    public static String authSecretInfo;
    public static boolean openWxLogin = true;
    public static String wxAppId = null;
    public static int screenWidth;
    public static String pendingShareText = "";
    public static int screenHeight;
    public static boolean isImLoggedIn = false;
    public static String pushData;
    public static boolean isInitialized = false;
    public static boolean isLocationDisabled = false;
    public static String loginUserId = "";
    public static String prvSign = "";
    public static int devUid = 0;
    public static int chlUid = 0;
    public static boolean hasPushData = false;
    public static String utdid = "";
    public static String pushClientId = "";
    public static String androidId = "";
    public static String imsi = "";
    public static String imei = "";
    public static String serial = "";
    public static String versionName = "";
    public static int versionCode = 0;
    public static String channel = "";
    public static String appPackageName = "";
    public static String appLabel = "";
    public static int loginType = 0;
    public static int retryCount = 0;
    public static int pageCount = 0;
    public static boolean isHomePageShown = false;
    public static int networkType;
    public static boolean isNewAct = true;
    public static int densityDpi;
    public static boolean isAppReady;
    public static boolean isStarted;
    public static boolean guideShowing;
    public static long startTime;
    public static int statusBarHeight;
    public static int statusBarHeightDp;
    public static boolean isLocating;
    public static String effectId = "";
    /** User type 1, 2 or 3; it picks the tab pages and menu texts. */
    public static int idType;
    public static boolean isOneKeyConfigLoaded;

    /**
     * Divides by density and adds 0.5, so positive values round half up: 300 px at density 2.0
     * gives 150.5, which becomes 150. If the resources lookup throws, the input is returned
     * truncated and unscaled.
     */
    public static int pxToDp(Context context, float f) {
        try {
            float f2 = context.getResources().getDisplayMetrics().density;
            return (int) ((f / f2) + 0.5f);
        } catch (Exception unused) {
            return (int) f;
        }
    }

    private void onEnterForeground(Activity activity) {
        // This flag is only set back to true by onEnterBackground, when the started-activity count
        // drops to zero. So the command check runs once per return, not once per activity start.
        isInBackground = false;
        if (commandCheckEnabled) {
             CommandUtil.checkCommand();
        }
    }

    private void onEnterBackground(Activity activity) {
        isInBackground = true;
    }

    /**
     * TextUtils.isEmpty is true for null, so this turns null into "" and later callers can use
     * these fields without null checks.
     */
    public void ensureDefaultStrings() {
        if (TextUtils.isEmpty(imsi)) {
            imsi = "";
        }
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
    }

    /**
     * The receiver is nulled after unregistering. A second call then skips unregisterReceiver,
     * which would throw IllegalArgumentException for a receiver that is no longer registered.
     */
    public void releaseResources(boolean z) {
        isHomePageShown = false;
        BroadcastReceiver broadcastReceiver = netStateReceiver;
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            netStateReceiver = null;
        }
        destroyLocationClient();
    }

    private void autoLoginIm() {
        // The notify preference is read before any early return, so it is refreshed even when no
        // IM login is stored.
        imNotifyEnabled = UserUtil.getImNotify(this);
        final String imUserInfo = UserUtil.getImUserInfo(this);
        if (TextUtils.isEmpty(imUserInfo)) {
            return;
        }
        // The stored value must hold exactly two comma-separated, non-empty fields. Anything else
        // skips auto-login silently. Only the first field is passed to autoLogin.
        String[] split = imUserInfo.split(",");
        if (split.length != 2) {
            return;
        }
        final String str = split[0];
        final String str2 = split[1];
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2)) {
            return;
        }
        TIMManager.getInstance().autoLogin(str, new TIMCallBack() {
            @Override
             public void onError(int errno, String msg) {
             }

            @Override
             public void onSuccess() {
             }
        });
    }

    private void destroyLocationClient() {
        AMapLocationClient aMapLocationClient = locationClient;
        if (aMapLocationClient != null) {
            // Nulling the client after onDestroy turns startLocation and stopLocation into no-ops
            // until initLocation runs again.
            aMapLocationClient.onDestroy();
            locationClient = null;
        }
    }

    public static TycApplication getInstance() {
        return instance;
    }

    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
        aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        aMapLocationClientOption.setGpsFirst(false);
        // Continuous updates every 3000 ms, with a 20000 ms network timeout. setLocationProtocol
        // is static, so it applies to every client in the process.
        aMapLocationClientOption.setHttpTimeOut(20000L);
        aMapLocationClientOption.setInterval(3000L);
        aMapLocationClientOption.setNeedAddress(true);
        aMapLocationClientOption.setOnceLocation(false);
        aMapLocationClientOption.setOnceLocationLatest(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        aMapLocationClientOption.setSensorEnable(false);
        aMapLocationClientOption.setWifiScan(true);
        aMapLocationClientOption.setLocationCacheEnable(true);
        aMapLocationClientOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return aMapLocationClientOption;
    }

    private void initLocation() {
        
        locationClient = new AMapLocationClient(this);
        AMapLocationClientOption createLocationOption = createLocationOption();
        locationClient.setLocationOption(createLocationOption);
        AMapLocationListener aMapLocationListener = new AMapLocationListener() {
            @Override
             public void onLocationChanged(AMapLocation aMapLocation) {
                // A null fix or a nonzero error code is dropped with no page callback. Only
                // location types below 6 update userLocation. Other types only send locBadSignal
                // to the page.
                if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
        
                    return;
                }
        
                //定位成功回调信息，设置相关消息 
                if (aMapLocation.getLocationType() < 6) {
                    if (userLocation == null) {
                        userLocation = new UserLocation();
                    }
                    userLocation.setLatitude(aMapLocation.getLatitude());
                    userLocation.setLongitude(aMapLocation.getLongitude());
                    userLocation.setProvince(aMapLocation.getProvince());
                    userLocation.setCity(aMapLocation.getCity());
                    userLocation.setCityCode(aMapLocation.getCityCode());
                    userLocation.setDistrict(aMapLocation.getDistrict());
                    userLocation.setAddress(aMapLocation.getAddress());
                    userLocation.setStreet(aMapLocation.getStreet());
                    userLocation.setPoiName(aMapLocation.getPoiName());
                    userLocation.setAoiName(aMapLocation.getAoiName());
                    userLocation.setLastTime(System.currentTimeMillis());
                    boolean z = locationRequested;
                    locationRequested = false;

                    // The page gets locResult on every accepted fix, even when the coordinates
                    // have not changed.
                    ExitAppUtils.getInstance().callPageFunc("locResult", userLocation.toJson().toString(), false);

                    // Only sync the location when the coordinates have changed
                    if (lastLatitude == userLocation.getLatitude() && lastLongitude == userLocation.getLongitude()) {
                        return;
                    }
                    // The coordinates are compared exactly as doubles, so any tiny change triggers
                    // a sync. The fields start at 0.0, so the first fix syncs unless it is exactly
                    // 0,0.
                    lastLatitude =  userLocation.getLatitude();
                    lastLongitude = userLocation.getLongitude();
                    LogUtil.syncUserLoc(userLocation);
                } else {
                    ExitAppUtils.getInstance().callPageFunc("locBadSignal", "", false);
                }

            }
        };
        locationClient.setLocationListener(aMapLocationListener);
    }

    private void initBaseInfo() {
        loadPackageInfo();
        initPlaceholder();
    }

    private void initPlaceholder() {
    }

    private void initImSdk() {
        
        // The IM SDK is set up only in the main process. Init must come before setUserConfig and
        // the listener, and autoLoginIm comes last so it runs against a configured manager.
        if (SessionWrapper.isMainProcess(getApplicationContext())) {
            int intValue = getResources().getInteger(R.integer.im_sdk_app_id);

            // Log path is the files directory plus a trailing separator, for example
            // ".../imsdklogs/".
            String str = UtilTools.getFilesDir("imsdklogs") + File.separator;
        
            TIMSdkConfig tIMSdkConfig = new TIMSdkConfig(intValue).enableLogPrint(true).setLogLevel(0).setLogPath(str);
        
            TIMManager.getInstance().init(getApplicationContext(), tIMSdkConfig);
        
            TIMUserConfig connectionListener = new TIMUserConfig().setUserStatusListener(new TIMUserStatusListener() {
                @Override
                public void onForceOffline() {
                }

                @Override
                public void onUserSigExpired() {
                }
            }).setConnectionListener(new TIMConnListener() {
                @Override
                public void onConnected() {
                }

                @Override
                public void onDisconnected(int i, String str) {
                }

                @Override
                public void onWifiNeedAuth(String str) {
                }
            }).setRefreshListener(new TIMRefreshListener() {
                @Override
                public void onRefresh() {
                }

                @Override
                public void onRefreshConversation(List<TIMConversation> list) {
                }
            });
            // Local message storage is disabled, so incoming messages reach MessageUtil only
            // through this listener.
            connectionListener.disableStorage();
            connectionListener.enableReadReceipt(true);
            TIMManager.getInstance().setUserConfig(connectionListener);
            TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
                @Override
                public boolean onNewMessages(List<TIMMessage> list) {
                    MessageUtil.dealNewMessages(list);
                    return true;
                }
            });
            autoLoginIm();
        }
    }

    public static void clearLoginUser() {
        prvSign = "";
        loginUserId = "";
    }

    public static void restartApp() {
        // Does nothing before onCreate has set instance and appPackageName.
        if (instance == null || TextUtils.isEmpty(appPackageName)) {
            return;
        }
        Intent launchIntentForPackage = instance.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (launchIntentForPackage != null) {
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. It is required because the start comes
            // from the application context, not an activity.
            launchIntentForPackage.setFlags(268435456);
            instance.startActivity(launchIntentForPackage);
        }
    }

    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
             public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
             public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (isInBackground) {
                    onEnterForeground(activity);
                }
            }

            @Override
             public void onActivityResumed(Activity activity) {
            }

            @Override
             public void onActivityPaused(Activity activity) {
            }

            @Override
             public void onActivityStopped(Activity activity) {
                // Started and stopped calls pair up, so the count reaches zero only when no
                // activity is visible.
                startedActivityCount--;
                if (startedActivityCount <= 0) {
                    onEnterBackground(activity);
                }
            }

            @Override
             public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
             public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void registerNetStateReceiver() {
        // The null check keeps repeated calls from registering a second receiver.
        if (netStateReceiver == null) {
            netStateReceiver = new TyNetStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(netStateReceiver, intentFilter);
        }
    }


    private void startLocation() {
        // No-op until initAppServices has created the client, and while location is disabled.
        if (locationClient == null || isLocationDisabled) {
            return;
        }
        locationClient.startLocation();
    }

    private void stopLocation() {
        AMapLocationClient aMapLocationClient = locationClient;
        if (aMapLocationClient != null) {
            aMapLocationClient.stopLocation();
        }
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        // instance and appPackageName must be set before initApp, which uses both for the
        // process-name check.
        instance = this;
        Constant.init(appPackageName = getPackageName());
        initApp();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Location and IM are not started from onCreate. They exist only after this is called, and a
     * second call builds a new location client without destroying the old one.
     */
    public void initAppServices() {
        androidId = UtilTools.getAndroid_Id(this);
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        isInitialized = true;
        initLocation();
        initImSdk();
    }

    public void restartLocation() {
        stopLocation();
        startLocation();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void initApp() {
        AppInitializer.getInstance().init(this);
        UserUtil.initUserInfo(this);
        UserUtil.initDeviceInfo(this);
        initBaseInfo();
        String processName = getProcessName(this);
        // Lifecycle callbacks and the network receiver are registered only when the process name
        // equals the package name. Secondary processes, or a failed lookup returning null, skip
        // them.
        if (processName != null && processName.equals(appPackageName)) {
            if (utdid == null) {
                utdid = "";
            }
            registerActivityCallbacks();
            registerNetStateReceiver();
        }
    }

    /**
     * Returns null when the system list is null or holds no entry for this pid.
     */
    public String getProcessName(Context context) {
        int myPid = Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String str = null;
        if (runningAppProcesses == null) {
            return null;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> it = runningAppProcesses.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ActivityManager.RunningAppProcessInfo next = it.next();
            if (next.pid == myPid) {
                str = next.processName;
                break;
            }
        }
        return str;
    }

    public void loadPackageInfo() {
        ensureDefaultStrings();
        if (TextUtils.isEmpty(serial)) {
            serial = "";
        }
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Prefixes a "v": versionName "1.2" becomes "v1.2".
            versionName = "v" + packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // 128 is PackageManager.GET_META_DATA, which is needed for metaData to be filled.
            // getInt returns 0 when "channel" is absent, giving "0".
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 128);
            channel = "" + applicationInfo.metaData.getInt("channel");
            appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
            int i = applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
