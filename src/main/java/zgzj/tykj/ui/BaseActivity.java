/*
 * Supplies the shared behaviour for the app's screens: immersive system bars with keyboard-aware
 * resizing, a progress dialog and warning tips, runtime permission requests reported through a
 * listener, one-key phone login through PhoneNumberAuthHelper, WeChat login, QR scanning, IM
 * custom messages and opening H5 pages. Results meant for the web page go to callPageFunc as a
 * callback name and a string argument, and its body here is empty. Much state is shared through
 * static fields of TycApplication: upLoginInfoConfig fills the login settings that
 * checkOneKeyLogin requires, and pending pushData is opened on resume. Methods that may run off
 * the UI thread test isMainLooper and otherwise post their UI work with runOnUiThread.
 */
package zgzj.tykj.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cbc.ali.tencent.TencentApi;
import cbc.ali.tip.MainProgressDialog;
import cbc.ali.tip.TyTipWarning;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.ServerResoure;
import cbc.ali.util.SocketHttpRequester;
import cbc.ali.util.UserTagUtil;
import cbc.ali.weixin.WeixinApi;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.google.zxing.activity.CaptureActivity;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import zgzj.tykj.service.TyeOutterService;

public class BaseActivity extends Activity{

	/**
	 * First child of android.R.id.content, assigned only by assistActivity, so it stays null until
	 * fullScreenMyPage runs with transparentBars true.
	 */
	private View mChildOfContent;
	/**
	 * Last usable height (visible frame plus status bar height) that was applied. It starts at 0,
	 * so the first layout pass always resizes.
	 */
	private int usableHeightPrevious;
	private FrameLayout.LayoutParams frameLayoutParams;
	protected boolean isFinished;
	/**
	 * Created on the first showProgressBar and reused afterwards.
	 */
	private MainProgressDialog myProc;
	/**
	 * Set only by fullScreenMyPage on API 21 and above; setStatusBarStyle does nothing while it is
	 * false.
	 */
	private boolean isFullScreen;
	private boolean statusFontLight;
	private boolean isHideNavigation;
	public boolean isChatRoom;
	public int chatRoomId;
	protected boolean isProgressBarVisible;
	private TyTipWarning tipWarn;
	protected boolean isWxLogining;
	/**
	 * When true on resume, the flag is cleared and the progress bar is closed.
	 */
	protected boolean isWxPaying;
	/**
	 * Assigned only in checkOneKeyLogin; the other users check it for null first.
	 */
	private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
	/**
	 * Set true when the token listener receives code 600001.
	 */
	public boolean isOneKeyLoginPage;
	/**
	 * Listener of the last permission request that was actually sent; it is notified by onSucceed
	 * and by the dialog in onFailed.
	 */
	private PermissionListener mPermissionListener;

	/**
	 * Passed to every MainProgressDialog this class creates; it ignores close events.
	 */
	private MainProgressDialog.OnCloseListener onCloseListener = new MainProgressDialog.OnCloseListener() {
		@Override
		public void onClose(String url, int status) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ExitAppUtils is told first, then any WeChat pay wait is ended, then a pending push page
		// is opened.
		ExitAppUtils.onResume(this);
		if(isWxPaying){
			isWxPaying = false;
			closeProgressBar();
		}
		// Both flags are needed, so push data that arrives before the home page is shown waits for
		// a later resume.
		if(TycApplication.hasPushData && TycApplication.isHomePageShown){
			showPushAct();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super so that a permission result or dialog click arriving after destroy
		// finds null and is skipped.
		mPermissionListener = null;
		super.onDestroy();
	}

	/**
	 * The content frame must already hold a child, so this runs after setContentView; otherwise
	 * mChildOfContent is null and the next line throws. The listener re-checks the height after
	 * every layout pass.
	 */
	private void assistActivity (Activity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	/**
	 * Height of the visible window frame, which shrinks while the soft keyboard covers part of the
	 * window.
	 */
	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}

	/**
	 * Example with root height 2340 and statusBarHeight 80: a visible frame of 1400 gives
	 * usableHeightNow 1480 and a difference of 860, so the height becomes 2340 − 860 = 1480. With
	 * the keyboard gone the frame is 2260, usableHeightNow is 2340, the difference is 0 and the
	 * height is 2340.
	 */
	private void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight() + TycApplication.statusBarHeight;
		// Without this guard, requestLayout would trigger another global layout and a resize on
		// every pass.
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			if (heightDifference > 0) {
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	public void fullScreenMyPage(boolean isFontLight, boolean transparentBars){
		// Below API 21 the call does nothing and isFullScreen stays false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			statusFontLight = isFontLight;
			isFullScreen = true;
			fullScreenMyPageFunc(isFontLight);
			// transparentBars also makes the status bar, and the navigation bar when hidden,
			// transparent, and starts keyboard resizing.
			if(transparentBars){
				getWindow().setStatusBarColor(Color.TRANSPARENT);
				if(isHideNavigation) {
					getWindow().setNavigationBarColor(Color.TRANSPARENT);
				}
				assistActivity(this);
			}
		}
	}

	/**
	 * Builds the whole flag set on each call, so flags from earlier calls are replaced. isFontLight
	 * true keeps the layout stable. false asks for dark status bar icons on API 23 and above.
	 */
	private void fullScreenMyPageFunc(boolean isFontLight){
		// The system UI flags are rebuilt here from isFontLight and isHideNavigation.
		View decorView = this.getWindow().getDecorView();//获得decorView
		int newVisibility;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 布局延伸到状态栏下，沉浸式粘性模式
			newVisibility  = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}else{
			// Below KitKat only the navigation and light-status bits can be set.
			newVisibility = 0;
		}
		if(isHideNavigation){
			newVisibility  |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if(isFontLight){
			newVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				newVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
		}
		decorView.setSystemUiVisibility(newVisibility );
	}

	/**
	 * The whole input JSON is sent as the bytes of one custom element in a C2C conversation with
	 * imUserId. The page receives callback.sendTimMessage with "1" or "0". An empty string, bad
	 * JSON or an empty imUserId sends nothing and gives no callback.
	 */
	public void sendTimMessageFunc(String strJson){
		if(!TextUtils.isEmpty(strJson)){
			try {
				JSONObject myJson = new JSONObject(strJson);
				String userId = myJson.optString("imUserId");
				if(!TextUtils.isEmpty(userId)){
					TIMConversation conversation = TIMManager.getInstance().getConversation(
							TIMConversationType.C2C, userId);
					TIMMessage msg = new TIMMessage();
					final TIMCustomElem elem = new TIMCustomElem();
					elem.setData(myJson.toString().getBytes());
					msg.addElement(elem);
					conversation.sendMessage(msg,new TIMValueCallBack<TIMMessage>() {
						@Override
						public void onError(int i, String s) {
							callPageFunc("callback.sendTimMessage", "0", false);
						}
						@Override
						public void onSuccess(TIMMessage timMessage) {
							callPageFunc("callback.sendTimMessage", "1", false);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The page is re-applied with transparentBars false, so assistActivity does not register a
	 * second layout listener.
	 */
	public void setStatusBarStyle(final boolean isFontLight){
		if(!isFullScreen){
			return;
		}
		if(isMainLooper()){
			fullScreenMyPage(isFontLight, false);
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fullScreenMyPage(isFontLight, false);
				}
			});
		}
	}

	public void showProgressBar(String text){
		showProgressBar(text, false);
	}

	/**
	 * A single dialog is reused across calls. Empty text falls back to the default loading text,
	 * and canClose is forwarded to the dialog.
	 */
	public void showProgressBar(String text, boolean canClose){
		if(myProc == null){
			myProc = new MainProgressDialog(this, onCloseListener);
		}
		if(TextUtils.isEmpty(text)){
			text = "加载中...";
		}
		myProc.startLoading("", text,canClose);
		isProgressBarVisible = true;
	}

	/**
	 * If no dialog was ever shown, only the flag is cleared.
	 */
	public void closeProgressBar(){
		if(myProc != null){
			myProc.endLoading();
		}
		isProgressBarVisible = false;
	}

	public void netStateChanged(){

	}

	/**
	 * Lets callers choose between running UI work directly and posting it with runOnUiThread.
	 */
	public boolean isMainLooper(){
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Copies six fields from the JSON into extras for TyeOutterService. Missing keys become 0 or
	 * "" through optInt and optString, and bad JSON starts nothing.
	 */
	protected void doMyDlsometh(String jsonStr){
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject json = new JSONObject(jsonStr);
				Intent i = new Intent(this, TyeOutterService.class);
				i.putExtra("id", json.optInt("id"));
				i.putExtra("url", json.optString("url"));
				i.putExtra("name", json.optString("name"));
				i.putExtra("spareType", json.optInt("spareType"));
				i.putExtra("packageName", json.optString("packageName"));
				i.putExtra("vncode", json.optInt("vncode"));
				startService(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every page callback in this class goes through here: funcName names the page function and
	 * arg carries its string argument. The body here is empty.
	 */
	public void callPageFunc(String funcName, String arg, boolean containParam){

	}
	/**
	 * The tip view is touched only on the UI thread, so calls from other threads are posted.
	 */
	public void showWarningInfo(final String msg, final int time){
		if(isMainLooper()){
			doShowWarningInfo(msg, time);
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doShowWarningInfo(msg, time);
				}
			});
		}
	}

	/**
	 * TyTipWarning is created once. Exceptions from setWarningInfo are printed and not rethrown.
	 */
	private void doShowWarningInfo(String msg, int time){
		if(tipWarn == null){
			tipWarn = new TyTipWarning(this, 0);
		}
		try {
			tipWarn.setWarningInfo(msg, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Requests are routed by request code: 10103 goes to TencentApi, the three permission
		// codes come back from openSetting, and 11002 is the scanner started by startQrCode.
		super.onActivityResult( requestCode, resultCode, data );
		// 把回调转给 TencentApi 处理
		if(requestCode == 10103) {
			TencentApi.onActivityResultData(requestCode, resultCode, data);
		}else if(requestCode == phoneRequestCode || requestCode == storageRequestCode || requestCode == cameraRequestCode){
			// After the settings page the permission is checked again. onSucceed is called only if
			// it is now granted, and a refusal gives no callback.
			if(isGranted(requestCode)){
				onSucceed(requestCode);
			}
		}else if(requestCode == 11002){
			if(resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				if(bundle != null){
					// The scanner's text arrives in the qr_scan_result extra and is sent to the
					// page as callback.qrcode. An empty value is dropped.
					String result = bundle.getString("qr_scan_result");
					if(!TextUtils.isEmpty(result)){
						callPageFunc("callback.qrcode", result, false);
					}
				}
			}
		}
	}

	/**
	 * 检查定位权限是否打开
	 * @return 打开返回true
	 */
	public boolean checkLocPermission(){
		// With GPS off this returns false whatever the permission. Below API 23 GPS on is enough.
		// Only coarse location is checked.
		if(checkGpsOpen()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
				return permission == PackageManager.PERMISSION_GRANTED;
			}
			return true;
		}
		return false;
	}

	private boolean checkGpsOpen(){
		LocationManager locationManager = (LocationManager) getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS模块是否开启
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Returns a bitmask: 1 when GPS is on, 2 when coarse location is granted (API 23 and above
	 * only). For example, GPS on and granted gives 3, and granted with GPS off gives 2.
	 * isLocationDisabled forces 0.
	 */
	public int getLocPermissionStatusFunc(){
		if(TycApplication.isLocationDisabled){
			return 0;
		}
		int result = 0;
		if(checkGpsOpen()){
			result |= 1;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			if(permission == PackageManager.PERMISSION_GRANTED){
				result |= 2;
			}
		}
		return result;
	}

	public void startVerify(String strJson){

	}

	/**
	 * Asks WeChat to sign in for this screen (its flag), whose receiver hands the answer to its
	 * page with wxLoginResult. Any result other than 1 goes to the page at once as errCode, and 0
	 * also shows the "install Weixin" warning.
	 */
	protected void startWxLogin(){
		int result = WeixinApi.getInstance().login(this.toString());
		if(result != 1){
			try {
				JSONObject resultJson = new JSONObject();
				resultJson.put("errCode", result);
				callPageFunc("wxLoginResult", resultJson.toString(), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(result == 0){
				showWarningInfo("请检查是否安装微信", 1);
			}
		}
	}

	/**
	 * Hands a WeChat login answer (errCode, code) to this screen's page as wxLoginResult.
	 */
	protected void wxLoginResult(Intent intent){
		try {
			String code = intent.getStringExtra("code");
			JSONObject resultJson = new JSONObject();
			resultJson.put("errCode", intent.getIntExtra("errCode", 0));
			resultJson.put("code", TextUtils.isEmpty(code) ? "" : code);
			callPageFunc("wxLoginResult", resultJson.toString(), false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The one-key page's WeChat button: leaves that page and signs in with WeChat.
	 */
	public void doMyWxLogin(boolean bl){
		quitOneKeyLoginPage();
		startWxLogin();
	}

	public void initVerify(){
		// Only sets the IM logged-in flag; nothing else happens here.
		if(!TycApplication.isImLoggedIn){
			TycApplication.isImLoggedIn = true;
		}
	}

	/**
	 * Clears the flag and pushData before opening, so the pending page opens only once.
	 */
	private void showPushAct(){
		TycApplication.hasPushData = false;
		String pushData = TycApplication.pushData;
		if(pushData != null){
			TycApplication.pushData = null;
			openNewPageFunc(pushData);
		}
	}

	/**
	 * An empty string does nothing. Parse errors are printed and swallowed.
	 */
	public void openNewPageFunc(String jsonStr){
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject json = new JSONObject(jsonStr);
				openNewPageFunc(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * With isOutApp the URL goes to the system as ACTION_VIEW and the other keys are ignored.
	 * Otherwise MyH5Activity is opened. Defaults are showHeader true, pullDownEnabled and isOut
	 * false, btnMode and titleMode 0, and an empty title. receFlag is this activity's toString,
	 * the same value startWxLogin passes to login.
	 */
	private void openNewPageFunc(JSONObject json){
		if(json == null){
			return;
		}
		String urlStr = json.optString("url");
		boolean showHeaderBl = json.optBoolean("showHeader", true);
		boolean pullDownEnabled = json.optBoolean("pullDownEnabled", false);
		boolean isOut = json.optBoolean("isOut", false);
		boolean isOutApp = json.optBoolean("isOutApp", false);
		if(TextUtils.isEmpty(urlStr)){
			return;
		}
		if(isOutApp){
			Uri u = Uri.parse(urlStr);
			Intent intent=new Intent(Intent.ACTION_VIEW, u);
			startActivity(intent);
		}else{
			Intent i = new Intent(this, MyH5Activity.class);
			i.putExtra("url", urlStr);
			i.putExtra("showHeader", showHeaderBl);
			i.putExtra("receFlag", "" + this);
			i.putExtra("title", json.optString("title", ""));
			i.putExtra("pullDownEnabled", pullDownEnabled);
			i.putExtra("isOut", isOut);
			i.putExtra("btnMode", json.optInt("btnMode", 0));
			i.putExtra("titleMode", json.optInt("titleMode", 0));
			startActivity(i);
		}
	}

	/**
	 * Replaces the helper and its listener on each call that passes the guard. isShowPage and
	 * pageType are captured for the later token results.
	 */
	public void checkOneKeyLogin(boolean isShowPage, int pageType){
		if(TycApplication.isOneKeyConfigLoaded && TycApplication.openOneKeyLogin && !TextUtils.isEmpty(TycApplication.authSecretInfo)){
			// Runs only after upLoginInfoConfig has loaded the settings, the one-key flag is on
			// and authSecretInfo is not empty. Otherwise mPhoneNumberAuthHelper stays as it was.
			mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(this, new TokenResultListener(){
				@Override
				public void onTokenSuccess(String json) {
					try {
						TokenRet ret = TokenRet.fromJson(json);
						// Each code is compared on its own, so only the branch that matches
						// getCode runs.
						if ("600024".equals(ret.getCode())) {
							JSONObject result = new JSONObject();
							boolean pageShown = false;
							if(isShowPage){
								// The UI config is set before getLoginToken so the page opens with
								// it; 5000 is passed as the timeout. The page learns through
								// oneKeyLogin whether the page was shown.
								initOneKeyPage(pageType);
								mPhoneNumberAuthHelper.getLoginToken(getApplicationContext(), 5000);
								pageShown = true;
							}
							result.put("status", pageShown);
							callPageFunc("oneKeyLogin", result.toString(), true);
						}

						if("600001".equals(ret.getCode())){
							isOneKeyLoginPage = true;
						}

						if("600002".equals(ret.getCode())){
						}

						if ("600000".equals(ret.getCode())) {
							String token = ret.getToken();
							// The token and the pageType captured above go to the server exchange.
							oneKeyLogin(token, pageType);
						}

						if ("600011".equals(ret.getCode())) {
							hideLoginLoading();
							showWarningInfo("登录失败，请稍后再试", 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onTokenFailed(String json) {
					try {
						TokenRet ret = TokenRet.fromJson(json);
						// Either of these two codes sends oneKeyCancel to the page with an empty
						// argument.
						if ("700000".equals(ret.getCode()) || "700001".equals(ret.getCode())) {
							callPageFunc("oneKeyCancel", "", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The secret is set before the environment check is started.
			mPhoneNumberAuthHelper.setAuthSDKInfo(TycApplication.authSecretInfo);
			mPhoneNumberAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
			mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
		}
	}

	/**
	 * An empty token just closes the login page. Otherwise a new thread builds base +
	 * "bind/oneKeyLogin?type=1&accessToken=…&vncode=…&channel=…" plus the device params and sends
	 * it with SocketHttpRequester.get.
	 */
	private void oneKeyLogin(String token, int type){

		if(!TextUtils.isEmpty(token)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					StringBuilder sb = new StringBuilder();
					sb.append(ServerResoure.getBaseUrl());
					sb.append("bind/oneKeyLogin?type=");
					sb.append(type);
					sb.append("&accessToken=");
					sb.append(token);
					sb.append("&vncode=");
					sb.append(TycApplication.versionCode);
					sb.append("&channel=");
					sb.append(TycApplication.channel);
					String url = sb.toString();
					url += UserTagUtil.getDeviceParams();
					// Only type 2 adds bindUid, taken from loginUserId before the success branch
					// overwrites it.
					if(type == 2){
						url += "&bindUid=" + TycApplication.loginUserId;
					}
					// An empty response or unparsable JSON ends here with nothing else done.
					String result = SocketHttpRequester.get(url);
					if (!TextUtils.isEmpty(result)) {
						try {
							final JSONObject resultObj = new JSONObject(result);
							boolean status = resultObj.optBoolean("status");
							if (status) {
								// On success the login page is closed before prvSign and
								// loginUserId are overwritten from the answer's prvSign and uid.
								quitOneKeyLoginPage();
								TycApplication.prvSign = resultObj.optString("prvSign");
								TycApplication.loginUserId = resultObj.optString("uid");
								// Inside this new thread isMainLooper is false, so the
								// runOnUiThread branch is the one taken.
								if (isMainLooper()) {
									callPageFunc("oneKeyLoginResult", resultObj.toString(), true);
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											callPageFunc("oneKeyLoginResult", resultObj.toString(), true);
										}
									});
								}
							} else {
								//取消登录中状态
								hideLoginLoading();
								final String tip = resultObj.optString("msg");
								//弹窗提示用户，登录失败
								if (isMainLooper()) {
									// The server's msg is shown when present, otherwise the
									// default failure text.
									showWarningInfo(TextUtils.isEmpty(tip) ? "登录失败，请稍后再试" : tip, 0);
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showWarningInfo(!TextUtils.isEmpty(tip) ? tip : "登录失败，请稍后再试", 0);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}else{
			quitOneKeyLoginPage();
		}
	}

	/**
	 * Does nothing before checkOneKeyLogin has created the helper.
	 */
	public void hideLoginLoading(){
		if(mPhoneNumberAuthHelper != null) {
			mPhoneNumberAuthHelper.hideLoginLoading();
		}
	}

	/**
	 * Also removes the auth listener. Before checkOneKeyLogin has run it does nothing.
	 */
	public void quitOneKeyLoginPage(){
		if(mPhoneNumberAuthHelper != null) {
			mPhoneNumberAuthHelper.quitLoginPage();
			mPhoneNumberAuthHelper.setAuthListener(null);
		}
	}

	/**
	 * Earlier custom layouts and views are removed first, so repeated calls do not stack them.
	 * Page type 1 may add the WeChat layout and a title image, and page type 2 adds a title image
	 * and a line. For any other type getAuthUIConfig returns null and nothing is added.
	 */
	private void initOneKeyPage(int pageType){

		mPhoneNumberAuthHelper.removeAuthRegisterXmlConfig();
		mPhoneNumberAuthHelper.removeAuthRegisterViewConfig();

		AuthUIConfig config = getAuthUIConfig(pageType);
		mPhoneNumberAuthHelper.setAuthUIConfig(config);
		if(pageType == 1) {

			// The custom layout with its WeChat button and the title image are added only when
			// openWxLogin is on and wxAppId is not empty.
			if(TycApplication.openWxLogin && !TextUtils.isEmpty(TycApplication.wxAppId)) {
				AuthRegisterXmlConfig xmlConfig = new AuthRegisterXmlConfig.Builder()
						.setLayout(R.layout.custom_other_login, new AbstractPnsViewDelegate() {
							@Override
							public void onViewCreated(View view) {
								findViewById(R.id.wx_login).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										doMyWxLogin(true);
									}
								});
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.other_login).getLayoutParams();
								// 1040 design units, scaled to the screen width, as the top margin
								// of other_login.
								params.setMargins(0, getRealPx(1040), 0, 0);
							}
						})
						.build();
				mPhoneNumberAuthHelper.addAuthRegisterXmlConfig(xmlConfig);
				AuthRegisterViewConfig config1 = new AuthRegisterViewConfig.Builder()
						.setView(initImageView(1)).build();
				mPhoneNumberAuthHelper.addAuthRegistViewConfig("title_msg", config1);

			}
		}else if(pageType == 2){
			AuthRegisterViewConfig config1 = new AuthRegisterViewConfig.Builder()
					.setView(initImageView(2)).build();
			mPhoneNumberAuthHelper.addAuthRegistViewConfig("title_msg", config1);

			config1 = new AuthRegisterViewConfig.Builder()
					.setView(initImageView(3)).build();
			mPhoneNumberAuthHelper.addAuthRegistViewConfig("line_view", config1);
		}

	}

	/**
	 * Offsets are design units minus 66, converted by getRealDp, with statusBarHeight added. For
	 * example, with screenWidth 1080, 860 − 66 = 794 scales to 794 × 1080 / 750 = 1143 px before
	 * pxToDp. Type 2 places the number, button and switch text 100 units lower than type 1, uses a
	 * back icon and shorter button text, and shifts the number 140 units left.
	 */
	private AuthUIConfig getAuthUIConfig(int pageType) {
		AuthUIConfig config = null;
		if(pageType == 1) {
			config = new AuthUIConfig.Builder()
					.setLightColor(true)
					.setNavText("")
					.setNavColor(Color.WHITE)
					.setNavReturnImgPath("btn_onekey_close")
					.setNavReturnImgHeight(getRealDp(40))
					.setNavReturnImgWidth(getRealDp(40))
					.setNavReturnScaleType(ImageView.ScaleType.FIT_XY)
					.setWebNavColor(Color.WHITE)
					.setWebNavTextColor(Color.BLACK)
					.setWebViewStatusBarColor(Color.TRANSPARENT)
					//隐藏logo
					.setLogoHidden(true)
					//隐藏剩余文案
					.setSloganHidden(true)
					.setNumFieldOffsetY_B(getRealDp(860- 66) + TycApplication.statusBarHeight)
					.setLogBtnOffsetY_B(getRealDp(650 - 66) + TycApplication.statusBarHeight)
					.setLogBtnBackgroundPath("btn_bg_onekey")
					.setLogBtnText("本机号码一键登录")
					.setLogBtnWidth(getRealDp(630))
					.setSwitchAccText("其他手机号登录")
					.setSwitchAccTextSize(15)
					.setSwitchOffsetY_B(getRealDp(570 - 66) + TycApplication.statusBarHeight)
					.setSwitchAccTextColor(Color.rgb(102, 102, 102))
					.setAppPrivacyOne("《用户使用协议》", ServerResoure.getBaseUrl() + "home/protocol?isNoHeader=1")
					.setAppPrivacyColor(Color.rgb(102, 102, 102), Color.rgb(249, 63, 60))
					.setVendorPrivacyPrefix("《")
					.setVendorPrivacySuffix("》")
					.setCheckboxHidden(true)
					.setPrivacyTextSize(13)
					.setAuthPageActIn("in_activity", "out_activity")
					.setAuthPageActOut("in_activity", "out_activity")
					.create();
			Log.d("demo", "getAuthUIConfig: " + TycApplication.screenWidth);
		}else if(pageType == 2){
			config = new AuthUIConfig.Builder()
					.setLightColor(true)
					.setNavText("")
					.setNavColor(Color.WHITE)
					.setNavReturnImgPath("btn_onekey_back")
					.setNavReturnScaleType(ImageView.ScaleType.FIT_XY)
					.setNavReturnImgHeight(getRealDp(40))
					.setNavReturnImgWidth(getRealDp(20))
					.setWebNavColor(Color.WHITE)
					.setWebNavTextColor(Color.BLACK)
					.setWebViewStatusBarColor(Color.TRANSPARENT)
					//隐藏logo
					.setLogoHidden(true)
					//隐藏剩余文案
					.setSloganHidden(true)
					.setLogBtnBackgroundPath("btn_bg_onekey")
					.setLogBtnText("一键登录")
					.setLogBtnWidth(getRealDp(630))
					.setNumberFieldOffsetX(-getRealDp(140))
					.setNumFieldOffsetY_B(getRealDp(960 - 66) + TycApplication.statusBarHeight)
					.setLogBtnOffsetY_B(getRealDp(750 - 66) + TycApplication.statusBarHeight)
					.setSwitchAccText("其他手机号登录")
					.setSwitchAccTextSize(15)
					.setSwitchOffsetY_B(getRealDp(670 - 66) + TycApplication.statusBarHeight)
					.setSwitchAccTextColor(Color.rgb(102, 102, 102))
					.setAppPrivacyOne("《用户使用协议》", ServerResoure.getBaseUrl() + "home/protocol?isNoHeader=1")
					.setAppPrivacyColor(Color.rgb(102, 102, 102), Color.rgb(249, 63, 60))
					.setVendorPrivacyPrefix("《")
					.setVendorPrivacySuffix("》")
					.setCheckboxHidden(true)
					.setPrivacyTextSize(13)
					.setAuthPageActIn("in_activity", "out_activity")
					.setAuthPageActOut("in_activity", "out_activity")
					.create();
		}
		return config;
	}

	/**
	 * Sizes and margins are design units scaled to px, and each top margin has statusBarHeight
	 * subtracted. Types 1 and 3 are centred horizontally, and type 2 has a left margin of 60
	 * units. Any other type gets an empty ImageView.
	 */
	private View initImageView(int type){
		ImageView mView = new ImageView(this);
		if(type == 1) {
			mView.setImageResource(R.drawable.onekey_title_1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getRealPx(267), getRealPx(233));
			params.setMargins(0, getRealPx(176) - TycApplication.statusBarHeight, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			mView.setLayoutParams(params);
		}else if(type == 2){
			mView.setImageResource(R.drawable.onekey_title_2);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getRealPx(496), getRealPx(47));
			params.setMargins(getRealPx(60), getRealPx(180) - TycApplication.statusBarHeight, 0, 0);
			params.addRule(RelativeLayout.ALIGN_LEFT, -1);
			mView.setLayoutParams(params);
		}else if(type == 3){
			mView.setImageResource(R.drawable.onekey_line);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getRealPx(630), getRealPx(1));
			params.setMargins(0, getRealPx(500) - TycApplication.statusBarHeight, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			mView.setLayoutParams(params);
		}
		mView.setScaleType(ImageView.ScaleType.FIT_XY);
		return mView;
	}

	private View initSwitchView(){

		TextView mView = new TextView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 50);
		params.setMargins(0, getRealPx(200), 0, 0);
		params.addRule(RelativeLayout.ALIGN_LEFT, -1);

		mView.setText("其他手机号登录");
		mView.setTextColor(Color.BLACK);
		mView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		mView.setLayoutParams(params);
		return mView;
	}

	/**
	 * Scales a length from a 750-wide design to TycApplication.screenWidth. The multiply comes first
	 * so the integer division truncates only once: screenWidth 1080 and px 40 give 43200 / 750 = 57.
	 */
	private int getRealPx(int px){
		return TycApplication.screenWidth * px / 750;
	}

	/**
	 * Scales with getRealPx, then converts the pixels with TycApplication.pxToDp.
	 */
	private int getRealDp(int px){
		return TycApplication.pxToDp(this, getRealPx(px));
	}

	/**
	 * Unknown codes return with no callback. If access is already granted the listener is called
	 * at once and not stored. Otherwise it is stored and the system request is made. Only the
	 * first permission of the group is checked.
	 */
	public void checkPermissionGranted(final int requestCode, final PermissionListener mPermissionListener) {
		// 获取请求码对应的权限组.
		final String[] permissions = getPermissionsByRequestCode(requestCode);
		if (permissions == null || permissions.length <= 0) {
			return;
		}
		// 先判断有没有权限
		if (isGranted(permissions[0])) {
			if (mPermissionListener != null) {
				mPermissionListener.onSucceed();
			}
		} else {
			requestPermissionFunc(permissions, requestCode, mPermissionListener);
		}
	}

	/**
	 * These codes are used by requestPermissions, onRequestPermissionsResult, openSetting and
	 * onActivityResult alike.
	 */
	public static final int phoneRequestCode = 350;

	public static final int storageRequestCode = 351;

	public static final int cameraRequestCode = 352;

	private boolean isGranted(int requestCode){
		String[] permissions = getPermissionsByRequestCode(requestCode);
		if (permissions != null && permissions.length > 0) {
			return isGranted(permissions[0]);
		}
		return false;
	}

	/**
	 * Below API 23 permissions are granted at install, so this returns true.
	 */
	public boolean isGranted(String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns a new array each call; the camera group also asks for storage. Unknown codes return
	 * null.
	 */
	private String[] getPermissionsByRequestCode(int requestCode) {
		if(requestCode == phoneRequestCode){
			return new String[]{
					Manifest.permission.READ_PHONE_STATE,
			};
		}else if(requestCode == storageRequestCode){
			return new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};
		}else if(requestCode == cameraRequestCode){
			return new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};
		}
		return null;
	}

	/**
	 * requestCode is not used: whichever listener was stored last is notified.
	 */
	private void onSucceed(int requestCode){
		if(mPermissionListener != null){
			mPermissionListener.onSucceed();
		}
	}

	/**
	 * 请求权限.
	 *
	 * @param permissions     一组权限.
	 * @param mPermissionListener {@link  PermissionListener}.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermissionFunc(final String[] permissions, final int requestCode, final PermissionListener mPermissionListener) {
		// The listener is stored just before sending the request and replaces any earlier one.
		if (permissions != null && permissions.length > 0) {
			this.mPermissionListener = mPermissionListener;
			requestPermissions(permissions, requestCode);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For the three group codes any denial goes to onFailed. 11003 and 11004 come from
		// startQrCode, and on a grant it is called again so the next permission is asked for, or
		// the scanner opens.
		if(requestCode == phoneRequestCode || requestCode == storageRequestCode || requestCode == cameraRequestCode){
			if (!hasAllPermissionsGranted(grantResults)) {
				onFailed(permissions, requestCode);
			} else {
				onSucceed(requestCode);
			}
		}else if(requestCode == 11003 || requestCode == 11004){
			if(requestCode == 11003){
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startQrCode();
				}else{
					Toast.makeText(BaseActivity.this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
				}
			}else if(requestCode == 11004){
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startQrCode();
				}else{
					Toast.makeText(BaseActivity.this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 判断是否是授权成功.
	 *
	 * @param grantResults 对应授权.
	 * @return 如果都允许了，那么返回true，只要有一个拒绝，返回false。
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		// An empty or null result array counts as not granted.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 打开应用的设置页面，方便用户自己设置权限。
	 *
	 * @param requestCode 请求码.
	 */
	private void openSetting(int requestCode) {
		// The same requestCode is reused so that onActivityResult re-checks that group.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, requestCode);
	}


	/**
	 * 权限请求返回，有一个没允许，就会执行这个方法。
	 *
	 * @param permissions 拒绝的权限.
	 * @param requestCode        匹对码.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void onFailed(String[] permissions, final int requestCode) {
		// A phone-state denial returns silently and does not call the listener.
		if(requestCode == phoneRequestCode){
			return;
		}
		final String mMessage = getMessageByRequestCode(requestCode);
		if(TextUtils.isEmpty(mMessage)){
			return;
		}
		// The dialog cannot be cancelled by an outside touch. Open goes to the app settings, while
		// Cancel or Back calls onFiled.
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);
		alertDialog.setTitle("温馨提示");
		alertDialog.setMessage(mMessage);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("开启", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openSetting(requestCode);
			}
		});
		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				if (mPermissionListener != null) {
					mPermissionListener.onFiled();
				}
			}
		});
		alertDialog.show().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes every key. Back is acted on at ACTION_UP, so one press
				// dismisses the dialog once.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
					dialog.dismiss();
					if (mPermissionListener != null) {
						mPermissionListener.onFiled();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Returns "" for other codes, which makes onFailed return without a dialog.
	 */
	private String getMessageByRequestCode(int requestCode){
		String mStr = "";
		if(requestCode == storageRequestCode){
			mStr = "需要在系统 “权限” 中打开 “存储空间” 开关，才能设置头像";
		}else if(requestCode == cameraRequestCode){
			mStr = "需要在系统 “权限” 中打开 “相机” 开关，才能使用相机拍照";
		}
		return mStr;
	}

	/**
	 * onSucceed is called when the group is granted, and onFiled when the user declines the
	 * settings dialog.
	 */
	public interface PermissionListener {
		void onSucceed();
		void onFiled();
	}

	public void upLoginInfoConfig(String jsonStr){
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject mJson = new JSONObject(jsonStr);
				// The loaded flag is set before the fields are read. If openOneKeyLogin is
				// missing, getBoolean throws after authSecretInfo was stored, and wxAppId and
				// openWxLogin keep their old values.
				TycApplication.isOneKeyConfigLoaded = true;
				TycApplication.authSecretInfo = mJson.optString("alySecretInfo");
				TycApplication.openOneKeyLogin = mJson.getBoolean("openOneKeyLogin");
				TycApplication.wxAppId = mJson.optString("wxAppId");
				TycApplication.openWxLogin = mJson.getBoolean("openWxLogin");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for the camera first and then read storage, one request per call. The scanner opens
	 * with 11002 only once both are granted, and its result is read in onActivityResult.
	 */
	public void startQrCode(){
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA}, 11003);
		}else if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);
		}else{
			Intent intent = new Intent(BaseActivity.this, CaptureActivity.class);
			startActivityForResult(intent, 11002);
		}
	}
}
