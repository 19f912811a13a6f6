/*
 * Runs the app's launch sequence: a bundled welcome image, an optional three-page swipeable guide,
 * then MainActivity. onCreate records screen metrics and preference flags, then checkUserPrivacy
 * either shows a privacy dialog or goes straight to welcomeAfterUserAllow. That method starts
 * background server requests and posts message 2 after 1.5 s, which removes the welcome image and
 * either builds the guide or redirects at once. Background threads share fields such as newBitmap,
 * isShowWelcome and isCheckWelcome with the main thread, and their results reach the views only
 * through mHandler. The guide ends through redirect(true), from either the guide button or an
 * over-swipe past the last page.
 */
package zgzj.tykj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cbc.ali.tip.LdPrivacyDialog;
import cbc.ali.tool.ChildViewPager;
import cbc.ali.tool.ImgaePagerAdapter;
import cbc.ali.tool.QsPagerListener;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.HttpUtil;
import cbc.ali.util.LogUtil;
import cbc.ali.util.NetworkUtils;
import cbc.ali.util.ServerResoure;
import cbc.ali.util.SocketHttpRequester;
import cbc.ali.util.UserTagUtil;
import cbc.ali.util.UserUtil;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;

import org.json.JSONObject;

public class StartActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ImgaePagerAdapter adapter;
    private boolean isGuide;
    private boolean isFirstIn;
    private SharedPreferences preferences;
    private Resources resources;

    /**
     * Lazily filled cache of decoded guide bitmaps. Its length of 3 fixes the adapter's page
     * count, the number of dots and maxIndex. redirect(true) recycles the bitmaps and sets the
     * array to null.
     */
    private Bitmap[] guides = new Bitmap[3];
    private ImageView[] dots;
    private int currentIndex;
    /**
     * Computed once at construction from the array length, so it is 2.
     */
    private int maxIndex = guides.length - 1;
    private int currentPageScrollState = 0;

    private RelativeLayout mGuideView;
    private ChildViewPager pager;
    private LinearLayout group;

    private int selectedDotSize;
    private int unselectedDotSize;

    private ImageView img_welcome;
    /**
     * Set to true by message 1000 once the downloaded welcome image has been applied. loadNewWel
     * checks it so that a later download does not replace the image a second time.
     */
    private boolean isShowWelcome;
    private Bitmap newBitmap;

    /**
     * Set in onCreate. checkWelcome measures elapsed time from it against welTimeOut, which is
     * 100000 ms, or 100 s.
     */
    private long welStartTime;
    private boolean isCheckWelcome;
    /**
     * Counts empty responses from checkWelcome's request and limits how often it retries.
     */
    private int welTimes;
    private long welTimeOut = 100000;
    private String newWelUrl = "";

    /**
     * Created during construction on the main thread, so its messages run there. Message 1000
     * comes from loadNewWel after a download is decoded. Message 2 comes 1500 ms after
     * welcomeAfterUserAllow and ends the welcome screen.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1000:
                    if(!isShowWelcome){
                        isShowWelcome = true;
                        updateWelImg();
                    }
                    break;
                case 2:
                    showWelcome();
                    break;
            }
        }
    };

    private boolean showPrivacy;
    private boolean isPrivacyDlgShow;

    /**
     * Reduces the position modulo the number of guides, so a position past the end wraps around;
     * position 4 with 3 guides builds page 1. It returns null when there is no container or no
     * guides.
     */
    private QsPagerListener qsPagerListener = new QsPagerListener() {
        @Override
        public View instantiateItem(ViewPager container, int position) {
            View v = null;
            int num = guides.length;
            if (container != null && num > 0){
                position = position % num;
                v = buildGuideImg(position);
            }
            return v;
        }
    };

    /**
     * Returns null for positions above maxIndex. It decodes each page's drawable only when the
     * cache slot is empty, then stores the result so the next build of that page reuses it. Each
     * build also shows the guide button and points it at redirect(true), so the button is active
     * from the first page onward.
     */
    private ImageView buildGuideImg(int position) {
        ImageView v = null;
        if (position <= maxIndex){
            // Reapplies transparent, immersive system bars each time a page is built, using the
            // same flags as onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = this.getWindow().getDecorView();
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            v = new ImageView(StartActivity.this);
            v.setLayoutParams(params);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Bitmap bitmap = guides[position];
            if (position == 0){
                if (bitmap == null){
                    bitmap = getViewBitmap(R.drawable.guide1);
                }
            } else if (position == 1){
                if (bitmap == null){
                    bitmap = getViewBitmap(R.drawable.guide2);
                }
            } else if (position == 2){
                if (bitmap == null){
                    bitmap = getViewBitmap(R.drawable.guide3);
                }
            }

            if (bitmap != null){
                v.setImageBitmap(bitmap);
                guides[position] = bitmap;
            }

            LinearLayout btnLayout = (LinearLayout) findViewById(R.id.guide_button);
            btnLayout.setVisibility(View.VISIBLE);
            btnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirect(true);
                }
            });
        }
        return v;
    }

    /**
     * Checks only the GPS provider, so a device with only network location enabled reports false.
     */
    private boolean checkGpsOpen(){
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     * The dialog can be shown only when UserUtil classes the channel as a market channel, and only
     * until agreePrivacy has been stored. Answering "yes" persists the agreement and continues.
     * Any other answer exits the app through ExitAppUtils.
     */
    private void checkUserPrivacy(){
        if(UserUtil.isMarketChannel(TycApplication.channel)){
            showPrivacy = true;
        }

        if(showPrivacy && !preferences.getBoolean("agreePrivacy", false)){
            isPrivacyDlgShow = true;
            LdPrivacyDialog dlg = new LdPrivacyDialog(this, new LdPrivacyDialog.OnCloseListener() {
                @Override
                public void onClose(String returnClass, int type) {
                    isPrivacyDlgShow = false;
                    if("yes".equals(returnClass)){
                        // commit writes synchronously, so the agreement is on disk before app
                        // services start.
                        preferences.edit().putBoolean("agreePrivacy", true).commit();
                        welcomeAfterUserAllow();
                    }else{
                        ExitAppUtils.getInstance().exit(0);
                    }
                }
            });
            dlg.show(0);
        }else{
            // With no dialog to show, a first launch records agreement implicitly, so a later
            // switch to a channel that shows the dialog will not ask again.
            if(isFirstIn){
                preferences.edit().putBoolean("agreePrivacy", true).commit();
            }
            welcomeAfterUserAllow();
        }
    }

    /**
     * The isCheckWelcome guard stops repeat calls from starting another request. When a response
     * comes back empty, the thread clears the guard and calls itself again while fewer than two
     * failures have been counted.
     */
    private void checkWelcome(){
        if(isCheckWelcome){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                isCheckWelcome = true;

                // The query carries version code, channel, package, device parameters, SDK level
                // and prvSign, so the server can decide per install whether a new welcome image
                // applies.
                String serverUrl = ServerResoure.getBaseUrl() + "iploc/checkWelcome"+"?vncode="+TycApplication.versionCode+"&channel="+TycApplication.channel;
                serverUrl += "&pkg="+TycApplication.appPackageName;
                serverUrl += UserTagUtil.getDeviceParams();
                serverUrl += "&sdkint="+Build.VERSION.SDK_INT+"&prv_sign="+TycApplication.prvSign;

                String res = SocketHttpRequester.get(serverUrl);
                if(!TextUtils.isEmpty(res)){
                    try {
                        JSONObject resObj = new JSONObject(res);
                        boolean show = resObj.optBoolean("showGuide");
                        if(show){
                            long timeOut = welTimeOut;
                            long elapsed = System.currentTimeMillis() - welStartTime;
                            newWelUrl = resObj.optString("welUrl");
                            // The new image is fetched only if the server answered within
                            // welTimeOut of onCreate. A reply after 100 s is ignored, though
                            // newWelUrl is still stored.
                            if(elapsed <= timeOut){
                                loadNewWel();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else{
                    if(welTimes < 2){
                        isCheckWelcome = false;
                        checkWelcome();
                    }
                    welTimes++;
                }
            }
        }).start();
    }

    /**
     * applyDimension multiplies by the display density; for example, 7 dp at density 2.0 gives 14
     * px. It needs resources, which onCreate assigns before the first call.
     */
    private int dip2px(int dip){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, this.resources.getDisplayMetrics());
    }

    /**
     * Runs on its own thread. When the response has status true, the method marks the config
     * loaded and parses the nested "info" JSON string. If alySecretInfo is present, it stores the
     * value, passes it to the phone-number auth helper and asks the helper to prepare its login
     * page with a 5000 ms timeout. Both listeners ignore their results.
     */
    private void getOneKeyLoginInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serverUrl = ServerResoure.getBaseUrl() + "bind/getLoginInfoConfig"+"?vncode="+TycApplication.versionCode+"&channel="+TycApplication.channel;
                serverUrl += UserTagUtil.getDeviceParams();

                String res = SocketHttpRequester.get(serverUrl);
                if(!TextUtils.isEmpty(res)){
                    try {
                        JSONObject resObj = new JSONObject(res);
                        boolean remoteStatus = resObj.optBoolean("status");
                        if(remoteStatus){
                            TycApplication.isOneKeyConfigLoaded = true;
                            String info = resObj.optString("info");
                            if(!TextUtils.isEmpty(info)){
                                JSONObject infoObj = new JSONObject(info);
                                String alySecretInfo = infoObj.optString("alySecretInfo");
                                if(!TextUtils.isEmpty(alySecretInfo)){
                                    TycApplication.authSecretInfo = alySecretInfo;
                                    PhoneNumberAuthHelper phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(getApplicationContext(), new TokenResultListener() {
                                        @Override
                                        public void onTokenSuccess(String s) {

                                        }

                                        @Override
                                        public void onTokenFailed(String s) {

                                        }
                                    });
                                    phoneNumberAuthHelper.setAuthSDKInfo(TycApplication.authSecretInfo);
                                    phoneNumberAuthHelper.accelerateLoginPage(5 * 1000, new PreLoginResultListener() {
                                        @Override
                                        public void onTokenSuccess(String vendor) {
                                        }

                                        @Override
                                        public void onTokenFailed(String vendor, String errorMsg) {

                                        }
                                    });
                                }
                                // getBoolean throws when the key is missing. That exception is
                                // caught below, so wxAppId and openWxLogin stay unset in that
                                // case.
                                TycApplication.openOneKeyLogin = infoObj.getBoolean("openOneKeyLogin");
                                String appid = infoObj.optString("wxAppId");
                                if(!TextUtils.isEmpty(appid)){
                                    TycApplication.wxAppId = appid;
                                }
                                TycApplication.openWxLogin = infoObj.getBoolean("openWxLogin");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * Reads the platform's status_bar_height dimension and falls back to the top of the visible
     * window frame when that resource is missing or zero. The dp value is px × 160 / densityDpi in
     * integer math; for example, 72 px at 480 dpi gives 24. densityDpi must already be set, which
     * onCreate does first.
     */
    private void getStatusBarHeight(){
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        if(statusBarHeight == 0){
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
        }

        TycApplication.statusBarHeight = statusBarHeight;
        TycApplication.statusBarHeightDp = statusBarHeight * DisplayMetrics.DENSITY_DEFAULT / TycApplication.densityDpi;
    }

    /**
     * inJustDecodeBounds is switched back to false before decoding, so the result is a full-size
     * decode at sample size 1 in RGB_565. That format uses 2 bytes per pixel and has no alpha.
     */
    private Bitmap getViewBitmap(int res){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
        options.inPurgeable = true;
        return BitmapFactory.decodeResource(getResources(), res, options);
    }

    /**
     * Builds one dot per guide inside group, each with 4 dp margins on both sides. Dot 0 starts
     * with the selected size and drawable to match the first page.
     */
    private void initDots() {
        int count = guides.length;
        dots = new ImageView[count];
        int smargin = dip2px(4);


        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(StartActivity.this);


            dots[i] = imageView;

            int s;
            if (i == 0){
                s = selectedDotSize;
                dots[i].setBackgroundResource(R.drawable.wm_point_1);
            } else {
                s = unselectedDotSize;
                dots[i].setBackgroundResource(R.drawable.wm_point_0);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(s, s));

            params.leftMargin = smargin;
            params.rightMargin = smargin;

            // 添加视图
            group.addView(imageView, params);
            group.setVisibility(View.VISIBLE);
        }
    }

        /**
         * 初始化引导页图片
         */
        private void initGuideViews() {
            // The adapter's count comes from guides.length. Registering this activity as the page
            // listener lets onPageSelected and onPageScrollStateChanged drive the dots and the
            // exit swipe.
            adapter = new ImgaePagerAdapter(qsPagerListener, guides.length);
            pager.setIntercept(false);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(this);
        }

        /**
         * Download and decode both run off the main thread. The decoded bitmap is handed over
         * through the newBitmap field, and message 1000 applies it on the main thread. Nothing
         * happens when the URL is empty, the download returns no path, or an image has already
         * been applied.
         */
        private void loadNewWel(){
            if(!TextUtils.isEmpty(newWelUrl)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String imgPath = HttpUtil.download(newWelUrl);
                        if(!TextUtils.isEmpty(imgPath) && !isShowWelcome){
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            options.inJustDecodeBounds = true;
                            options.inSampleSize = 1;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inJustDecodeBounds = false;
                            options.inInputShareable = true;
                            options.inPurgeable = true;
                            newBitmap = BitmapFactory.decodeFile(imgPath, options);

                            mHandler.sendEmptyMessage(1000);
                        }
                    }
                }).start();
            }
        }

        /**
         * With isGuide true, the method tears down the guide views and dots, recycles the cached
         * bitmaps and persists isGuide=false so later launches skip the guide. Either way it sets
         * idType to 1, starts MainActivity with the same value as an extra, and finishes this
         * activity.
         */
        private void redirect(boolean isGuide){
            pager.destroyDrawingCache();
            if(isGuide){
                adapter.notifyDataSetChanged();
                mGuideView.setVisibility(View.GONE);
                mGuideView.removeAllViews();
                group.setVisibility(View.GONE);
                group.removeAllViews();

                try {
                    for(Bitmap b : guides){
                        if(b != null){
                            b.recycle();
                        }
                    }
                    guides = null;
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // apply writes asynchronously; the in-memory preference already holds false for
                // any read in this process.
                preferences.edit().putBoolean("isGuide", false).apply();
                TycApplication.guideShowing = false;
            }
            TycApplication.idType = 1;

            Intent intent = new Intent();
            intent.putExtra("idType", 1);
            intent.setClass(StartActivity.this, MainActivity.class);
            startActivity(intent);

            finish();
        }

        /**
         * Requires initDots to have run, since it resizes every dot's existing layout params. The
         * selected dot gets selectedDotSize (7 dp) and the others get unselectedDotSize (6 dp).
         */
        private void setCurrentDot(int positon)
        {
            currentIndex = positon;
            for (int i = 0; i < dots.length; i++) {

                ImageView dot = dots[i];

                LinearLayout.LayoutParams oPara = (LinearLayout.LayoutParams) dot.getLayoutParams();

                if (i == positon) {
                    oPara.height = oPara.width = selectedDotSize;
                    dot.setLayoutParams(oPara);
                    dot.setBackgroundResource(R.drawable.wm_point_1);
                } else {

                    oPara.height = oPara.width = unselectedDotSize;

                    dot.setLayoutParams(oPara);
                    dot.setBackgroundResource(R.drawable.wm_point_0);
                }
            }
        }

        private void showGuide(){
            // The guide is shown until it has been seen once; redirect(true) records that.
            if(isGuide){
                // onCreate reads this flag, so a relaunch while the guide is on screen rebuilds
                // the activity instead of finishing at once.
                TycApplication.guideShowing = true;
                initGuideViews();
                initDots();
            }else{
                redirect(false);
            }
        }

        /**
         * Runs from message 2. It hides the welcome image and detaches it from its parent; the
         * catch covers a missing parent. It frees any downloaded bitmap, drops the view reference,
         * then moves on to the guide or straight to MainActivity.
         */
        private void showWelcome(){
            if(img_welcome != null){
                img_welcome.setVisibility(View.GONE);
                img_welcome.setBackgroundResource(0);
                try {
                    ViewGroup vg = (ViewGroup) img_welcome.getParent();
                    vg.removeView(img_welcome);
                } catch (Exception e) {

                }

                if(newBitmap != null){
                    newBitmap.recycle();
                    newBitmap = null;
                }
                img_welcome = null;
            }

            showGuide();
        }

        /**
         * Has an effect only while both the downloaded bitmap and the welcome view exist. After
         * showWelcome has cleared img_welcome, a late download is not displayed.
         */
        private void updateWelImg(){
            if(newBitmap != null && img_welcome != null){
                try {
                    img_welcome.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img_welcome.setImageBitmap(newBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reached only after privacy agreement, whether explicit or implied. It starts app
         * services, clears isFirstIn, launches the welcome and login-config requests in parallel,
         * and restarts location if it is not running and permission allows. It then schedules the
         * end of the welcome screen 1500 ms later, whatever the requests' progress.
         */
        private void welcomeAfterUserAllow(){
            TycApplication.getInstance().initAppServices();
            if(isFirstIn == true){
                preferences.edit().putBoolean("isFirstIn", false).commit();
            }

            LogUtil.checkDevice();
            checkWelcome();
            getOneKeyLoginInfo();

            if(!TycApplication.isLocating && checkLocPermission()){
                TycApplication.getInstance().restartLocation();
            }

            mHandler.sendEmptyMessageDelayed(2, 1500);
        }

        /**
         * Returns true only when GPS is on and, from API 23, coarse location has been granted;
         * below API 23 the grant is assumed. It never requests the permission.
         */
        public boolean checkLocPermission(){
            boolean granted = false;
            boolean open = checkGpsOpen();
            if(open){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                    }else{
                        granted = true;
                    }
                }else{
                    granted = true;
                }
            }
            return granted;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before setContentView, which comes later in the else branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            TycApplication.networkType = NetworkUtils.getNetWorkType(this);
            Intent intent = getIntent();
            if(intent != null){
                String pushData = intent.getStringExtra("pushData");
                if(!TextUtils.isEmpty(pushData)){
                    TycApplication.hasPushData = true;
                    TycApplication.pushData = pushData;
                }
            }

            // isStarted is set further down on the first full start. A later launch into a running
            // app, when no guide is showing, only handles a VIEW intent for the /alipaycertify
            // path by calling the page function "certifyResult", then finishes without building
            // any UI.
            if(TycApplication.isStarted && !TycApplication.guideShowing){
                String action = intent.getAction();
                if(Intent.ACTION_VIEW.equals(action)){
                    Uri data = intent.getData();
                    if(data != null){
                        if("/alipaycertify".equals(data.getPath())){
                            ExitAppUtils.getInstance().callPageFunc("certifyResult", "", false);
                        }
                    }
                }
                finish();
            }else{
                setContentView(R.layout.start_activity);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    View decorView = this.getWindow().getDecorView();
                    int ui;
                    // The light status bar flag needs API 23, so older versions use the same flags
                    // without it.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        ui = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                    }else{
                        ui = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }

                    getWindow().setNavigationBarColor(Color.TRANSPARENT);
                    decorView.setSystemUiVisibility(ui);
                    getWindow().setStatusBarColor(Color.TRANSPARENT);
                }

                // Baseline for checkWelcome's timeout on the welcome-image reply.
                welStartTime = System.currentTimeMillis();
                TycApplication.startTime = welStartTime;

                TycApplication.isStarted = true;

                DisplayMetrics metric = new DisplayMetrics();

                // From API 17, getRealMetrics includes the system bars, so the stored width and
                // height cover the whole physical screen.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    getWindowManager().getDefaultDisplay().getRealMetrics(metric);
                }else{
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                }


                TycApplication.screenWidth = metric.widthPixels;
                TycApplication.screenHeight = metric.heightPixels;
                TycApplication.densityDpi = metric.densityDpi;


                LogUtil.checkDevice();
                resources = this.getResources();
                getStatusBarHeight();

                // The bundled welcome image shows at once; a downloaded one may replace it through
                // message 1000.
                img_welcome = (ImageView) findViewById(R.id.img_welcome);
                img_welcome.setImageBitmap(getViewBitmap(R.drawable.welcome));

                mGuideView = (RelativeLayout)findViewById(R.id.my_guide);
                pager = (ChildViewPager)findViewById(R.id.guideViewPager);
                group = (LinearLayout) findViewById(R.id.guidePointGroup);

                selectedDotSize = dip2px(7);
                unselectedDotSize = dip2px(6);

                // The "first_pref" file holds isGuide, isFirstIn and agreePrivacy. Both missing
                // flags default to true on a fresh install, and preferences must be assigned
                // before checkUserPrivacy reads it.
                preferences = getSharedPreferences("first_pref",MODE_PRIVATE);

                isGuide = preferences.getBoolean("isGuide", true);
                isFirstIn = preferences.getBoolean("isFirstIn", true);

                checkUserPrivacy();
            }
        }

        /**
         * Back sends the task to the background and consumes the key, so the pending handler
         * messages and threads continue instead of the activity being finished.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    moveTaskToBack(false);

                    return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Leaves the guide only when the last page has settled to idle and the pager's distanceX
         * is below -200 and below distanceY. For example, distanceX -250 and distanceY -100 pass
         * both tests, while distanceX -150 fails the first.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            currentPageScrollState = state;
            if (currentIndex == maxIndex && state == ViewPager.SCROLL_STATE_IDLE) {
                if (pager.distanceX < -200 && pager.distanceX < pager.distanceY) {
                    // 跳转activity
                    redirect(true);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    /**
     * Keeps the dots in step with the page. On reaching the last page it zeroes the pager's
     * distances, so the exit check in onPageScrollStateChanged only sees values recorded after
     * arrival there.
     */
    @Override
    public void onPageSelected(int position) {
            setCurrentDot(position);

            if (position == maxIndex){
                pager.distanceX = 0;
                pager.distanceY = 0;
            }
    }
}
