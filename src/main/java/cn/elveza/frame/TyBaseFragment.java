/*
 * Runs one tab page of MainActivity: an H5View web page is picked by TycApplication.idType and
 * pageIndex, and a TyLoadingView overlay covers it until the page reports its data is loaded. Page
 * script calls the H5Interface methods; most pass the call to an H5InterfaceDelegate supplied by
 * the activity, and the rest work here, moving to the UI thread when the bridge calls from another
 * thread. Native answers go back by running syncPageContent(...) in the page. onAttach,
 * onCreateView and onActivityCreated must run in that order, because later methods rely on
 * mainActivity and mH5View. The flags isPageInit, isPageFinished and isPageDataFinished follow
 * each load and are reset on every new one.
 */
package cn.elveza.frame;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cbc.ali.entity.MsgInfo;
import cbc.ali.entity.UserLocation;
import cbc.ali.tip.QgH5Dialog;
import cbc.ali.tool.TyLoadingView;
import cbc.ali.util.CommandUtil;
import cbc.ali.util.Constant;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.FormFile;
import cbc.ali.util.LogUtil;
import cbc.ali.util.MyUrlHelper;
import cbc.ali.util.ServerResoure;
import cbc.ali.util.SocketHttpRequester;
import cbc.ali.util.StringUtil;
import cbc.ali.util.UserUtil;
import cbc.ali.util.UtilTools;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.view.H5View;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import zgzj.tykj.ui.MainActivity;
import zgzj.tykj.ui.PermissionActivity;

/**
 * tryReload is the TyLoadingDelegate callback that lets the loading overlay ask for the page to be
 * loaded again.
 */
public class TyBaseFragment extends Fragment implements TyLoadingView.TyLoadingDelegate{
	protected MainActivity mainActivity;
	protected H5View mH5View;	
	protected TyLoadingView myLoadingView;
	
	protected View contentLayout;
	/**
	 * Holds a redirect that arrived before mH5View existed; loadFirstPage reads it once and then
	 * clears it.
	 */
	protected String siteUrl;
	/**
	 * Tab index: combined with the id type to choose the default URL, and passed to the delegate
	 * so the activity knows which tab is calling.
	 */
	protected int pageIndex;
	/**
	 * Set to false only by resetPageContent, so checkPageCache reloads only a page that has been
	 * blanked.
	 */
	private boolean isPageInit;
	protected boolean isPageFinished;
	/**
	 * Set to true only when the page calls closePageLoading(true); each new load sets it back to
	 * false.
	 */
	protected boolean isPageDataFinished;	
	
	/**
	 * Held weakly so this fragment does not keep the delegate alive; when it is absent or has been
	 * collected, every forwarding bridge call does nothing.
	 */
	private WeakReference<H5InterfaceDelegate> mH5Delegate;
	/**
	 * Remembered so checkStatusStyle can apply it again each time the tab is shown.
	 */
	private boolean  statusFontLight;
	/**
	 * Name of the page function registered for the back key while an overlay is open; a non-empty
	 * value makes onResumeFunc show the activity mask.
	 */
	private String keybackDlFunc;
	/**
	 * Pending one-second error check that dealH5ReceivedError starts; clearMyTimer cancels it.
	 */
	private Timer mTimer=null;	
	
	/**
	 * A QgH5Dialog hands back a script, and this listener runs it in this tab's page.
	 */
	private QgH5Dialog.OnCompleteListener dialogListener = new QgH5Dialog.OnCompleteListener() {
		@Override
		public void onComplete(String javascript) {
			if(mH5View!=null){
				mH5View.loadJavascript(javascript);
			}
		}
	};
	
	private H5View.H5ViewListener h5ViewListener = new H5View.H5ViewListener() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// A finished load does not hide the overlay, because loadResultFunc acts only on
			// false. The page has to call closePageLoading itself.
			loadResult(true);
		}
		
		@Override
		public void shouldOverrideUrlLoading(WebView view, String url) {
			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
			// Errors are not handled at once but after a one-second wait.
			dealH5ReceivedError();
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is anything other than
		// MainActivity.
		mainActivity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		contentLayout = inflater.inflate(R.layout.home_layout, container, false);
		mH5View = (H5View) contentLayout.findViewById(R.id.myH5View);
		View loadingPage = contentLayout.findViewById(R.id.myLoadingPage);
		// The overlay is shown before any URL loads, so the page is covered until closePageLoading
		// is called.
		myLoadingView = new TyLoadingView(loadingPage, this);
		myLoadingView.show();
		// Marks the page as initialised, so checkPageCache does not reload it again right after
		// creation.
		isPageInit=true;
		return contentLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
		// The delegate is read once, here; if the activity returns null, bridge calls that need it
		// stay inert for this fragment's life.
		H5InterfaceDelegate h5Delegate=mainActivity.getH5Delegate();
		if(h5Delegate!=null){
			mH5Delegate=new WeakReference<H5InterfaceDelegate>(h5Delegate);
		}
		// The bridge and listener are attached before loadFirstPage, so the first page can call
		// native methods and report load results.
		mH5View.setJsInterface(new H5Interface());
		mH5View.setH5ViewListener(h5ViewListener);
		mainActivity.setH5View(mH5View);
		checkStatusStyle();
		loadFirstPage();
	}
	
	/**
	 * 加载Tab首页: a redirect given before the view existed, else the tab's page for the user type
	 */
	private void loadFirstPage(){
		// Example: redirectPageUrl("a.html") called before onCreateView stores siteUrl="a.html",
		// so that page loads here instead of the default for the id type.
		String url=TextUtils.isEmpty(siteUrl)?MyUrlHelper.getUrlByIdType(TycApplication.idType,pageIndex):siteUrl;
		// Cleared so that a later view recreation loads the tab's default page and does not repeat
		// the redirect.
		siteUrl=null;
		mH5View.loadUrl(ServerResoure.getUrl(url),false);
	}
	
	public void netStateChanged(){
		
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Show and hide tab switching does not pause the fragment, so the page is told here, and
		// checkStatusStyle applies this tab's status-bar style again.
		if(hidden){
			onPauseFunc();
		}else{
			onResumeFunc();
			checkStatusStyle();
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Hidden tabs were already told onPause through onHiddenChanged; this check keeps the page
		// from getting the notice twice.
		if(!isHidden()){
			onPauseFunc();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!isHidden()){
			onResumeFunc();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(myLoadingView!=null){
			myLoadingView.destroy();
		}
	}
	
	/**
	 * 检查页面是否处于初始状态
	 */
	public void checkPageCache(boolean animate) {
		// Reloads the default URL only after resetPageContent has cleared isPageInit, using the
		// current TycApplication.idType; otherwise it does nothing.
		if(!isPageInit && mH5View!=null) {
			isPageInit=true;
			isPageDataFinished=false;
			isPageFinished=false;
			if(myLoadingView!=null){
				myLoadingView.show();
			}
			String url=MyUrlHelper.getUrlByIdType(TycApplication.idType,pageIndex);
			mH5View.loadUrl(ServerResoure.getUrl(url),false);
		}
	}
	
	public void redirectPageUrl(String url){
		// An empty URL is ignored. With no view yet, the URL is stored in siteUrl for
		// loadFirstPage.
		if(TextUtils.isEmpty(url)){
			return;
		}
		
		if(mH5View!=null){
			// Resets the load flags and shows the overlay, so the new page must report
			// closePageLoading again.
			isPageInit=true;
			isPageDataFinished=false;
			isPageFinished=false;
			if(myLoadingView!=null){
				myLoadingView.show();
			}
			mH5View.loadUrl(ServerResoure.getUrl(url),false);
		}else{
			siteUrl=url;
		}
	}
	
	public void resetPageContent(int idType){
		if(mH5View!=null){
			// Blanks the page and clears the back-overlay function name. The real page loads only
			// on the next checkPageCache call.
			isPageInit=false;
			keybackDlFunc=null;
			mH5View.loadUrl("about:blank", false);
		}
	}
	
	/**
	 * 关闭加载页-菊花动画
	 * 参数：loadedData，表示是否加载成功。
	 */
	public void closePageLoading(boolean loadedData) {
		// Cancels any pending error check, so it cannot close the overlay after this call.
		clearMyTimer();
		if (myLoadingView!=null) {
			myLoadingView.close(loadedData);
		}
	}
	
	/**
	 * 重新加载页面
	 */
	@Override
	public void tryReload() {
		if(mH5View!=null){
			mH5View.reload();
		}
	}
	
	/**
	 * 执行javascript
	 */
	public void loadJavascript(String javascript) {
		if(mH5View==null||TextUtils.isEmpty(javascript)){
			return;
		}
		mH5View.loadJavascript(javascript);
	}
	
	public void setPullDownEnabled(boolean state){
		if(mH5View!=null){
			mH5View.setPullDownEnabled(state);
		}
	}
	
	public void setRefreshing(final int state){
		if(mH5View!=null){
			mH5View.setRefreshing(state);
		}
	}
	
	public void clearKeybackDlFunc(){
		this.keybackDlFunc=null;
	}
	
	public String getKeybackDlFunc(){
		return keybackDlFunc;
	}
	
	public H5View getH5View(){
		return mH5View;
	}
	
	private void onPauseFunc(){
		if(mH5View!=null){
			// Tells the page it lost visibility through the shared syncPageContent entry point.
			mH5View.loadJavascript("syncPageContent('onPause')");
		}	
	}
	
	private void onResumeFunc(){
		if(mH5View!=null){
			if(mainActivity!=null){
				// The activity mask follows keybackDlFunc: no registered overlay handler hides it,
				// and a registered one shows it.
				if(TextUtils.isEmpty(keybackDlFunc)){
					mainActivity.hideMask(false);
				}else{
					mainActivity.showMask(false);				
				}
			}
			mH5View.loadJavascript("syncPageContent('onResume')");
		}	
	}
	
	private void checkStatusStyle(){
		if(mainActivity!=null){
			mainActivity.setStatusBarStyle(statusFontLight);
		}
	}
	
	/**
	 * Can be reached from the Timer thread, so the work is sent to the UI thread when needed. With
	 * no activity it returns without doing anything.
	 */
	private void loadResult(final boolean state){
		if(mainActivity==null){
			return;
		}
		if(isMainLooper()){
			loadResultFunc(state);
		}else{
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadResultFunc(state);
				}
			});
		}
	}
	
	private void loadResultFunc(boolean state){
		isPageFinished=state;
		// Stops any pull-to-refresh spinner whatever the load result.
		setRefreshing(0);
		// Only a failed load with no data reported closes the overlay, and it passes false.
		// Example: error, then one second, then loadResult(false), then closePageLoading(false).
		if(!isPageFinished){
			if(!isPageDataFinished){
				closePageLoading(isPageDataFinished);
			}
		}
	}
	
	/** pass the user's location back to H5 */
	private void callbakUserLoc(){
		// With no stored location, the page gets an empty string and
		// TycApplication.locationRequested is set. Otherwise it gets the location JSON, placed
		// inside single quotes in the script.
		if(mH5View!=null){
			String param="";
			UserLocation userLoc = TycApplication.userLocation;
			if(userLoc!=null){
				JSONObject json=userLoc.toJson();
				if(json!=null){
					param=json.toString();
				}
			}else{
				TycApplication.locationRequested=true;
			}
			mH5View.loadJavascript("syncPageContent('callback.getUserLoc','"+param+"')");
		}
	}
	
	private boolean isMainLooper(){
		return (Looper.myLooper() == Looper.getMainLooper());
	}
	
	private void dealH5ReceivedError(){
		// Each error restarts the one-second wait. If the page reports its data within that
		// second, the task returns without touching the overlay.
		clearMyTimer();
		mTimer=new Timer();
		TimerTask task=new TimerTask() {
			@Override
			public void run() {
				clearMyTimer();
				if(isPageDataFinished){
					return;
				}
				loadResult(false);
			}
		};
		mTimer.schedule(task, 1000);
	}
	
	/**
	 * Also runs on the Timer's own thread from inside the task. The fields are cleared so a later
	 * call sees no timer.
	 */
	private void clearMyTimer(){
		try {
			if(mTimer!=null){
				mTimer.cancel();
				mTimer.purge();
				mTimer=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private H5InterfaceDelegate checkDelegate(){
		if(mH5Delegate!=null){
			return mH5Delegate.get();
		}
		return null;
	}
	
	/**
	 * Host-side handler for bridge calls. Methods that take pageIndex let the host tell tabs
	 * apart.
	 */
	public interface H5InterfaceDelegate{
		public void closePageLoading(boolean loadedData,int pageIndex);
		public void setPullDownEnabled(boolean state,int pageIndex);
		public void setRefreshing(boolean state,int pageIndex);
		public void setKeybackDlFunc(String functionName);		
		public void clearKeybackFunc();
		public void setKeybackFunc(String functionName);

		public void wxPay(String param);//微信支付
		public void aliPay(String param);//支付宝支付
		public void showProgressBar(String msg, boolean canClose);
		public void closeProgressBar();
		public void checkVersion(String param);//检查版本
		public void selectFromCamera(String uploadUrl,boolean isUpload,int upMode);//拍照
		public void selectFromAlbum(String uploadUrl,int imgNum,boolean isUpload,int upMode);//调用相册
		public void openNewWin(String param);
		public void showReportDialog();
		public void showQrcode(String param);
		public void wxInit(String param);
		public void wxLogin(String param);//微信登录
		public void updateHeaderTitle(String param);//更新标题
		public void updateHeaderBtn(int pageIndex,String param);//更新按钮
		public void redirectToHome(String param);//返回首页
		public void doMyDlsometh(String param);
		public String getAppInfo();
		public String getEffectId();		
		public void doWxInit();
		public void doWxLogin();
		public void wxShare(String param);// 微信分享
		public void qqShare(String param); // 手Q分享
	}
	
	/**
	 * The WebView calls these methods on a bridge thread, not the UI thread. That is why view and
	 * dialog work is moved through runOnUiThread.
	 */
	public class H5Interface{		
		@JavascriptInterface
		public void updateHeaderTitle(String param) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.updateHeaderTitle(param);
			}
		}
		
		@JavascriptInterface
		public void updateHeaderBtn(String param) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.updateHeaderBtn(pageIndex, param);
			}
		}
		
		@JavascriptInterface
		public void showDialog(final String html) {
			// Same dialog path as showBottomDialog, with a fixed animType.
			final int animType = 2;
			if(isMainLooper()){
				showDialogFunc(html, animType);
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, animType);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void showBottomDialog(final String html,final int animType) {
			if(isMainLooper()){
				showDialogFunc(html, animType);
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, animType);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void showUrlDialog(final String url,final int animType) {
			if(isMainLooper()){
				showUrlDialogFunc(url, animType);
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUrlDialogFunc(url, animType);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void showCustomDialog(final String html) {
			final int animType = 0;
			if(isMainLooper()){
				showDialogFunc(html, animType);
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, animType);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void login(final String params) {
			// Empty input is ignored, and JSON that does not parse is dropped without any message.
			if(TextUtils.isEmpty(params)){
				return;
			}
			try {
				final JSONObject json = new JSONObject(params);
				if(isMainLooper()){
					LogUtil.login(json);
				}else{
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtil.login(json);
						}
					});
				}
			} catch (Exception e) {
				
			}
		}
		
		@JavascriptInterface
		public void logout() {
			if(isMainLooper()){
				LogUtil.logout();
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtil.logout();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void clearKeybackFunc() {// 清除安卓后退功能
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.clearKeybackFunc();
			}

		}
		
		@JavascriptInterface
		public void setKeybackFunc(String functionName) {// 注册安卓后退功能:setKeybackFunc
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.setKeybackFunc(functionName);
			}
		}

		@JavascriptInterface
		public void setKeybackDlFunc(String functionName) {// 注册安卓后退盖层功能
			// The name is stored even while hidden, so the mask state is right when the tab is
			// shown. It is passed to the delegate only while this tab is visible.
			keybackDlFunc=functionName;
			if(isHidden()){
				return;
			}
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.setKeybackDlFunc(functionName);
			}
		}
		
		@JavascriptInterface
		public void copyToClipboard(final String content) {
			if(isMainLooper()){
				copyToClipboardFunc(content);
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						copyToClipboardFunc(content);
					}
				});
			}
		}
		
		@JavascriptInterface
		public int getLocPermissionStatus() {//获取定位权限
			// Runs on the bridge thread and returns the activity's answer to the page directly.
			return mainActivity.getLocPermissionStatusFunc();
		}
		
		@JavascriptInterface
		public void openNewWin(String param) {//打开新窗口
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.openNewWin(param);
			}
		}
		
		@JavascriptInterface
		public void openLocal(final String param) {//打开本地H5
			if(!TextUtils.isEmpty(param)){
				if(isMainLooper()){
					openLocalPage(param);
				}else{
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openLocalPage(param);
						}
					});
				}
			}
		}
		
		@JavascriptInterface
		public void checkLocPermission() {//请求获取定位权限
			if(isMainLooper()){
				checkLocPermissionFunc();
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkLocPermissionFunc();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void getUserLoc() {//获取经纬度
			if(isMainLooper()){
				callbakUserLoc();
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callbakUserLoc();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void callPhone(String phoneNumber) {//立即拨打
			callPhoneFunc(phoneNumber);
		}
		
		@JavascriptInterface
		public void sendTimMessage(String message) {
			mainActivity.sendTimMessageFunc(message);
		}
		
		@JavascriptInterface
		public void setChatRoomId(int talkRoomId) {
			// A room id of 0 means not in a chat room.
			mainActivity.isChatRoom = talkRoomId != 0;
			mainActivity.chatRoomId = talkRoomId;
		}
		
		@JavascriptInterface
		public void updateUserNotice(int imCount) {//更新未读信息数量
			MsgInfo msgInfoBean = new MsgInfo();
			msgInfoBean.setImNums(imCount);
			// The count is wrapped in a MsgInfo and handed to the ExitAppUtils singleton.
			ExitAppUtils.getInstance().updateUserNotice(msgInfoBean);
		}
		
		@JavascriptInterface
		public void setIsShowNotify(boolean state) {
			setIsShownotifyFunc(state);
		}
		
		@JavascriptInterface
		public void sendSms(String param) {
			sendSmsFunc(param);
		}
		
		@JavascriptInterface
		public void switchIdType(int idtype){
			// The main screen (singleTask) takes this in onNewIntent and reloads the tabs for idtype.
			Intent intent = new Intent(mainActivity, MainActivity.class);
			intent.putExtra("isSwitch", true);
			intent.putExtra("idType", idtype);
			mainActivity.startActivity(intent);
		}
		
		@JavascriptInterface
		public void scanQrcode() {//扫描二维码
			if(isMainLooper()){
				mainActivity.startQrCode();
			}else{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainActivity.startQrCode();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void chooseFromCamera(String uploadUrl) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.selectFromCamera(uploadUrl, false,1);
			}
		}
		
		@JavascriptInterface
		public void chooseFromAlbum(String uploadUrl,int imgNum) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.selectFromAlbum(uploadUrl, imgNum, false,1);
			}
		}
		
		@JavascriptInterface
		public void doMyDlsometh(String param) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.doMyDlsometh(param);
			}
		}
		
		@JavascriptInterface
		public void startZfbCertify(String certifyUrl) {
			if(TextUtils.isEmpty(certifyUrl)){
				return;
			}
			try {
				Intent intent = new Intent();
				// Started from the application context, not an activity, so it needs
				// FLAG_ACTIVITY_NEW_TASK. A failure to start is logged only.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(certifyUrl);
				intent.setData(content_url);
				TycApplication.getInstance().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public void showQrcode(String content) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.showQrcode(content);
			}
		}
		
		@JavascriptInterface
		public void setPullDownEnabled(boolean state) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.setPullDownEnabled(state,pageIndex);
			}
		}
		
		@JavascriptInterface
		public void setRefreshing(boolean state) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.setRefreshing(state,pageIndex);
			}
		}		
		
		@JavascriptInterface
		public String checkPageResume() {
			// Lets the page ask whether its tab is visible right now.
			if(isHidden()){
				return "hide";
			}else{
				return "show";
			}
		}
		
		@JavascriptInterface
		public void closePageLoading(boolean loadedData) {
			// Once data has loaded, further reports are ignored. Example: a call with false passes
			// false to the delegate, a later call with true sets both flags and passes true, and
			// every call after that returns early.
			if(isPageDataFinished){
				return;
			}
			if(loadedData){
				isPageDataFinished=true;
				// The H5View keeps its own copy of the flag.
				mH5View.isPageDataFinished=true;
			}
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.closePageLoading(isPageDataFinished,pageIndex);
			}
		}
		
		@JavascriptInterface
		public void wxInit(String appId) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.wxInit(appId);
			}
		}
		
		@JavascriptInterface
		public void wxLogin(String functionName) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.wxLogin(functionName);
			}
		}
		
		@JavascriptInterface
		public String getEffectId() {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				return h5Delegate.getEffectId();
			}
			return "";
		}
		
		@JavascriptInterface
		public String getAppInfo() {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				return h5Delegate.getAppInfo();
			}
			return "";
		}
		
		@JavascriptInterface
		public void doWxLogin() {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				// Uses the id stored in TycApplication, not a value from the page.
				h5Delegate.wxLogin(TycApplication.wxAppId);
			}
		}
		
		@JavascriptInterface
		public void doWxInit() {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.wxInit(TycApplication.wxAppId);
			}
		}
		
		@JavascriptInterface
		public void setStatusBarStyle(boolean fontLight) {// 设置安卓状态栏字体颜色
			statusFontLight = fontLight;
			// Unlike most UI calls here, this one goes to the activity straight from the bridge
			// thread.
			mainActivity.setStatusBarStyle(statusFontLight);
		}
		
		@JavascriptInterface
		public void showProgressBar(String msg, boolean canClose) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.showProgressBar(msg, canClose);
			}
		}
		
		@JavascriptInterface
		public void closeProgressBar() {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.closeProgressBar();
			}
		}
		
		@JavascriptInterface
		public void checkVersion(String appInfo) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.checkVersion(appInfo);
			}
		}
		
		@JavascriptInterface
		public void aliPay(String payParams) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.aliPay(payParams);
			}
		}
		
		@JavascriptInterface
		public void wxPay(String payParams) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.wxPay(payParams);
			}
		}
		
		@JavascriptInterface
		public void wxShare(String shareParams) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.wxShare(shareParams);
			}
		}
		
		@JavascriptInterface
		public void qqShare(String shareParams) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.qqShare(shareParams);
			}
		}
		
		@JavascriptInterface
		public void redirectToHome(String params) {
			H5InterfaceDelegate h5Delegate=checkDelegate();
			if(h5Delegate!=null){
				h5Delegate.redirectToHome(params);
			}
		}
		
		@JavascriptInterface
		public void checkNewsNum() {// 检查新闻数量
			LogUtil.checkNewsNum();
		}
		
		@JavascriptInterface
		public void uploadPic(final String param) {//上传图片
			uploadPicFunc(param);
		}
	}
	
	private void showDialogFunc(String htmlStr,int animType){
		// A new QgH5Dialog is made for each call, and its result script goes back through
		// dialogListener.
		if(TextUtils.isEmpty(htmlStr)){
			return;
		}
		QgH5Dialog mH5Dialog = new QgH5Dialog(mainActivity, dialogListener);
		mH5Dialog.show(htmlStr, animType);
	}
	
	private void showUrlDialogFunc(String urlStr,int animType){
		if(TextUtils.isEmpty(urlStr)){
			return;
		}
		QgH5Dialog mH5Dialog = new QgH5Dialog(mainActivity, dialogListener);
		mH5Dialog.showUrl(urlStr, animType);
	}
	
	private void dismissDialogFunc(){
		
	}
	
	private void callPhoneFunc(String phoneNumber){
		// ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
		if(!TextUtils.isEmpty(phoneNumber)){
			Intent dial = new Intent("android.intent.action.DIAL");
            dial.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(dial);
		}
	}
	
	/**
	 * 处理短信内容
	 * @param param	
	 */
	private void sendSmsFunc(String param){
		// Expects JSON with "tel" and "content"; a missing key becomes an empty string. Bad JSON,
		// or no app to take the intent, is logged only.
		if(!TextUtils.isEmpty(param)){
			try {
				JSONObject json=new JSONObject(param);
				String tel=json.optString("tel");
				String content=json.optString("content");
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SENDTO);							
				sendIntent.setData(Uri.parse("smsto:"+tel));
				sendIntent.putExtra("sms_body", content);
				startActivity(sendIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setIsShownotifyFunc(boolean state){
		UserUtil.setImNotify(TycApplication.getInstance(), state);
	}
	
	/**
	 * 复制到剪切板
	 */
	private void copyToClipboardFunc(String content) {
		// Empty content is not copied.
		if (!StringUtil.isEmpty(content)) {
			CommandUtil.copyToClipboard(content);
		}
	}
	
	private void uploadPicFunc(final String param){
		// Expects JSON with "uploadUrl", "filePath" and an optional "fileId". Nothing is sent
		// unless both the URL and the path are present.
		if(TextUtils.isEmpty(param)){
			return;
		}
		try {
			JSONObject json=new JSONObject(param);
			final String uploadUrl=json.optString("uploadUrl");
			final String filePath=json.optString("filePath");
			final String fileId=json.optString("fileId");
			if(TextUtils.isEmpty(uploadUrl)
					|| TextUtils.isEmpty(filePath)){
				return;
			}
			// Only a picture that the album, camera or crop saved in the picture cache is sent
			// (and deleted after a good answer).
			if(!new File(filePath).getCanonicalPath().startsWith(
					new File(UtilTools.getCacheDir(Constant.DIR_PIC_CACHE)).getCanonicalPath() + File.separator)){
				return;
			}
			// The upload is a blocking network call, so it runs on its own thread and not on the
			// UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<FormFile> files = new Vector<FormFile>();
					FormFile formFile=new FormFile(new File(filePath), "img[]", "image/jpeg");
					files.add(formFile);
					String response="";
					try {
						// A failed request leaves response empty, so the page gets an empty
						// answer.
						response = SocketHttpRequester.post(uploadUrl, null,files);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String responseText=response;
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mH5View!=null){
								// The default is a script string literal, because the value is
								// placed into the call without quotes. A parsed response goes in
								// as a JSON object.
								String content="''";
								if(!TextUtils.isEmpty(responseText)){
									try {
										JSONObject resultsJson = new JSONObject(responseText);
										// Adds fileId so the page can match the answer to its
										// request. The files are deleted only after the response
										// parses as JSON.
										resultsJson.put("fileId", fileId);
										content=resultsJson.toString();
										for(FormFile item:files){
											item.getFile().delete();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								mH5View.loadJavascript("syncPageContent('callback.uploadPic',"+content+")");
							}
						}
					});
				}
			}).start();
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}
	
	private void openLocalPage(String param){
		try {
			// Expects JSON with "url" and an optional "hideLoading". Bad JSON is logged, and the
			// back-overlay name is still cleared below.
			JSONObject json=new JSONObject(param);
			String url=json.optString("url");
			boolean hideLoading=json.optBoolean("hideLoading",false);
			if(!TextUtils.isEmpty(url)&&mH5View!=null){
				if (myLoadingView != null && !hideLoading){
					myLoadingView.show();
				}
				isPageDataFinished = false;
				// A URL that does not start with "http" is treated as relative and resolved
				// through ServerResoure; an absolute one loads as given.
				if(!url.startsWith("http")){
					url = ServerResoure.getUrl(url);
				}
				mH5View.loadUrl(url,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		keybackDlFunc=null;
	}
	
	private void checkLocPermissionFunc(){
		// The permission screen opens only when the activity reports that location permission is
		// missing.
		if (!mainActivity.checkLocPermission()) {
			Intent intent = new Intent(mainActivity, PermissionActivity.class);
			intent.putExtra("requestCode", PermissionActivity.locationRequestCode);
			startActivity(intent);
		}
	}
}
