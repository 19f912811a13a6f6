/*
 * Application subclass that holds process-wide state in static fields and sets up location,
 * instant messaging and foreground tracking. onCreate stores the instance, passes the package name
 * to Constant and runs initApp, which loads user, device and package info; only in the process
 * named after the package does it register the activity callbacks and the connectivity receiver.
 * initAppServices, which onCreate does not call, creates the AMap location client and sets up the
 * IM SDK. Each accepted location fix is written into the shared static userLocation, reported to
 * the page through ExitAppUtils, and synced through LogUtil only when the coordinates change.
 */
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

public class TycApplication extends Application {
    public static String avatarFileName = "avatar.jpg";
    /**
     * When true, each return from the background runs CommandUtil.checkCommand.
     */
    public static boolean commandCheckEnabled;
    /**
     * Assigned in onCreate, so getInstance and restartApp see null before that.
     */
    private static TycApplication instance;
    /**
     * Built by initLocation and destroyed and nulled by destroyLocationClient; startLocation does
     * nothing while it is null.
     */
    private AMapLocationClient locationClient;
    /**
     * Non-null only while registered, so registerNetStateReceiver cannot register twice and
     * releaseResources knows whether to unregister.
     */
    private BroadcastReceiver netStateReceiver;
    /**
     * Coordinates of the last synced fix, starting at 0.0; a first fix at exactly 0.0, 0.0 would
     * match them and not be synced.
     */
    private double lastLatitude;
    private double lastLongitude;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; reaching 0 or below
     * marks the app as in the background.
     */
    private int startedActivityCount;

    public static boolean isPushBound = false;
    /**
     * Starts true, so the first activity start counts as entering the foreground.
     */
    public static boolean isInBackground = true;
    public static boolean imNotifyEnabled = true;
    public static long lastLocationTime;
    public static boolean isBindingPush;
    /**
     * Null until the first accepted fix, then reused and overwritten by each later fix.
     */
    public static UserLocation userLocation;
    public static boolean isUpdating = false;
    /**
     * Reset to false by each accepted location fix.
     */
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
    /**
     * Set by initAppServices.
     */
    public static boolean isInitialized = false;
    /**
     * While true, startLocation and therefore restartLocation never start the client.
     */
    public static boolean isLocationDisabled = false;
    /**
     * Reset together with prvSign by clearLoginUser.
     */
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
    /**
     * Set in onCreate before initApp, which compares it with the process name; restartApp needs it
     * to be non-empty.
     */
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
     * Divides by the display density and adds 0.5 before truncating, so halves round up: px 31 at
     * density 2.0 gives 15.5 + 0.5 = 16. Any exception, such as a null context, returns px
     * truncated instead.
     */
    public static int pxToDp(Context context, float px) {
        try {
            float density = context.getResources().getDisplayMetrics().density;
            return (int) ((px / density) + 0.5f);
        } catch (Exception e) {
            return (int) px;
        }
    }

    /**
     * Reached only from onActivityStarted while isInBackground is true; clearing the flag keeps
     * later starts from repeating the command check.
     */
    private void onEnterForeground(Activity activity) {
        isInBackground = false;
        if (commandCheckEnabled) {
             CommandUtil.checkCommand();
        }
    }

    private void onEnterBackground(Activity activity) {
        isInBackground = true;
    }

    /**
     * TextUtils.isEmpty is true for null, so the net effect is to replace null with an empty
     * string.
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
     * Nulls the receiver after unregistering so registerNetStateReceiver can register again later.
     * Once the location client is destroyed, startLocation does nothing until initLocation runs
     * again.
     */
    public void releaseResources(boolean z) {
        isHomePageShown = false;
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
        destroyLocationClient();
    }

    /**
     * Reads the stored IM credentials as "id,sig"; "u1,abc" logs in as u1, while "u1" or
     * "u1,abc,x" has the wrong part count and returns. Only the id is passed to autoLogin, and
     * both callbacks are empty, so the outcome is not acted on here.
     */
    private void autoLoginIm() {
        imNotifyEnabled = UserUtil.getImNotify(this);
        final String imUserInfo = UserUtil.getImUserInfo(this);
        if (TextUtils.isEmpty(imUserInfo)) {
            return;
        }
        String[] split = imUserInfo.split(",");
        if (split.length != 2) {
            return;
        }
        final String imUserId = split[0];
        final String imUserSig = split[1];
        if (TextUtils.isEmpty(imUserId) || TextUtils.isEmpty(imUserSig)) {
            return;
        }
        TIMManager.getInstance().autoLogin(imUserId, new TIMCallBack() {
            @Override
             public void onError(int errno, String msg) {
             }

            @Override
             public void onSuccess() {
             }
        });
    }

    private void destroyLocationClient() {
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    public static TycApplication getInstance() {
        return instance;
    }

    /**
     * Requests continuous fixes every 3000 ms in high-accuracy mode, with a 20000 ms HTTP timeout
     * and address fields filled. setLocationProtocol is a static call, so it is not tied to this
     * option object.
     */
    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(20000L);
        option.setInterval(3000L);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setOnceLocationLatest(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(true);
        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return option;
    }

    /**
     * Creates the client and attaches the listener but does not start it; startLocation or
     * restartLocation does that.
     */
    private void initLocation() {
        
        locationClient = new AMapLocationClient(this);
        locationClient.setLocationOption(createLocationOption());
        AMapLocationListener aMapLocationListener = new AMapLocationListener() {
            @Override
             public void onLocationChanged(AMapLocation aMapLocation) {
                // A null fix or any nonzero error code is dropped without telling the page.
                if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
        
                    return;
                }
        
                //定位成功回调信息，设置相关消息 
                if (aMapLocation.getLocationType() < 6) {
                    // Reached only for location types below 6.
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
                    locationRequested = false;

                    // The page receives every accepted fix, including unchanged ones, because this
                    // call comes before the coordinate check.
                    ExitAppUtils.getInstance().callPageFunc("locResult", userLocation.toJson().toString(), false);

                    // Only sync the location when the coordinates have changed
                    if (lastLatitude == userLocation.getLatitude() && lastLongitude == userLocation.getLongitude()) {
                        // Two fixes at the same coordinates: the first is synced and the second
                        // returns here.
                        return;
                    }
                    // Stored before the sync call, so the next fix is compared with these
                    // coordinates.
                    lastLatitude =  userLocation.getLatitude();
                    lastLongitude = userLocation.getLongitude();
                    LogUtil.syncUserLoc(userLocation);
                } else {
                    // Location types 6 and above only tell the page about a bad signal;
                    // userLocation is left as it was.
                    ExitAppUtils.getInstance().callPageFunc("locBadSignal", "", false);
                }

            }
        };
        locationClient.setLocationListener(aMapLocationListener);
    }

    private void initBaseInfo() {
        loadPackageInfo();
    }

    private void initImSdk() {
        
        // In any other process the SDK is not set up and no auto-login is tried.
        if (SessionWrapper.isMainProcess(getApplicationContext())) {
            int sdkAppId = getResources().getInteger(R.integer.im_sdk_app_id);

            // The path ends in a separator, so the SDK's log files go inside the imsdklogs
            // directory.
            String logPath = UtilTools.getFilesDir("imsdklogs") + File.separator;
        
            TIMSdkConfig sdkConfig = new TIMSdkConfig(sdkAppId).enableLogPrint(true).setLogLevel(0).setLogPath(logPath);
        
            TIMManager.getInstance().init(getApplicationContext(), sdkConfig);
        
            // The status, connection and refresh listeners have empty bodies, so force-offline,
            // expired signatures, disconnects and refreshes trigger nothing here.
            TIMUserConfig userConfig = new TIMUserConfig().setUserStatusListener(new TIMUserStatusListener() {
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
                public void onDisconnected(int code, String desc) {
                }

                @Override
                public void onWifiNeedAuth(String name) {
                }
            }).setRefreshListener(new TIMRefreshListener() {
                @Override
                public void onRefresh() {
                }

                @Override
                public void onRefreshConversation(List<TIMConversation> list) {
                }
            });
            userConfig.disableStorage();
            userConfig.enableReadReceipt(true);
            TIMManager.getInstance().setUserConfig(userConfig);
            // Each incoming batch is passed to MessageUtil.dealNewMessages.
            TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
                @Override
                public boolean onNewMessages(List<TIMMessage> list) {
                    MessageUtil.dealNewMessages(list);
                    return true;
                }
            });
            // Runs after the message listener is added, so messages that arrive after login reach
            // MessageUtil.
            autoLoginIm();
        }
    }

    public static void clearLoginUser() {
        prvSign = "";
        loginUserId = "";
    }

    /**
     * Returns silently without an instance, without a package name, or when the package has no
     * launch intent. It only starts the launch activity; the running process is not ended.
     */
    public static void restartApp() {
        if (instance == null || TextUtils.isEmpty(appPackageName)) {
            return;
        }
        Intent launchIntent = instance.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (launchIntent != null) {
            // Intent.FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
            // application context, not an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.startActivity(launchIntent);
        }
    }

    /**
     * Example count: A starts (1), B starts (2), A stops (1), still foreground; B stops (0),
     * background.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
             public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
             public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Only the first start after going to the background triggers onEnterForeground.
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
                startedActivityCount--;
                // The test is <= 0 rather than == 0, so a count that drops below zero still counts
                // as background.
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

    /**
     * Registered on the application, so it stays active until releaseResources unregisters it.
     */
    private void registerNetStateReceiver() {
        if (netStateReceiver == null) {
            netStateReceiver = new TyNetStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(netStateReceiver, intentFilter);
        }
    }


    private void startLocation() {
        if (locationClient == null || isLocationDisabled) {
            return;
        }
        locationClient.startLocation();
    }

    /**
     * Stops updates but keeps the client, so startLocation can resume it.
     */
    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        // Set before initApp so getInstance works during initialization.
        instance = this;
        // Assigns appPackageName and passes it to Constant.init in one step; initApp's process
        // check depends on it.
        Constant.init(appPackageName = getPackageName());
        initApp();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * A missing Android ID becomes an empty string. The location client is created here but not
     * started.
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

    /**
     * Since startLocation skips while isLocationDisabled is true, this also serves as a stop when
     * location is disabled.
     */
    public void restartLocation() {
        stopLocation();
        startLocation();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * AppInitializer and the user, device and package info run in every process. The lifecycle
     * callbacks and the network receiver are registered only when the process name equals the
     * package name.
     */
    private void initApp() {
        AppInitializer.getInstance().init(this);
        UserUtil.initUserInfo(this);
        UserUtil.initDeviceInfo(this);
        initBaseInfo();
        String processName = getProcessName(this);
        if (processName != null && processName.equals(appPackageName)) {
            if (utdid == null) {
                utdid = "";
            }
            registerActivityCallbacks();
            registerNetStateReceiver();
        }
    }

    /**
     * Scans the running processes for one with this pid. Returns null when the list is null or has
     * no match, which initApp treats as a secondary process.
     */
    public String getProcessName(Context context) {
        int myPid = Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String processName = null;
        if (runningAppProcesses == null) {
            return null;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> it = runningAppProcesses.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ActivityManager.RunningAppProcessInfo processInfo = it.next();
            if (processInfo.pid == myPid) {
                processName = processInfo.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * versionName gets a "v" prefix: "1.2" becomes "v1.2". Only NameNotFoundException is caught;
     * it prints the stack trace and leaves the remaining fields as they were.
     */
    public void loadPackageInfo() {
        ensureDefaultStrings();
        if (TextUtils.isEmpty(serial)) {
            serial = "";
        }
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = "v" + packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // PackageManager.GET_META_DATA is needed for metaData to be filled.
            // getInt returns 0 when "channel" is absent, giving "0".
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            channel = "" + applicationInfo.metaData.getInt("channel");
            appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
