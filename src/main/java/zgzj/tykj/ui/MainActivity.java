/*
 * MainActivity hosts a tabbed shell in which each footer tab is a fragment wrapping an H5View
 * page, and it bridges that page to native features. Pages call in through h5Delegate. Most of its
 * methods move onto the UI thread and then run payments, logins, shares, album or camera picks,
 * header updates and tab redirects. Results go back to the page as syncPageContent(...) JavaScript
 * calls on mH5View. Worker-thread results (Alipay, thumbnails, uploads) return through mHandler,
 * while WeixinApi and TencentApi results arrive as local broadcasts matched against this
 * activity's toString() flag. setTabSelection keeps mH5View, tabIndex and mCurrentFragment
 * pointing at the selected tab, so onCreate must bind the views in initViews before welcome()
 * selects the first tab.
 */
package zgzj.tykj.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cbc.ali.alipay.PayResult;
import cbc.ali.entity.FooterMenu;
import cbc.ali.entity.MsgInfo;
import cbc.ali.entity.UploadFile;
import cbc.ali.entity.UserLocation;
import cbc.ali.tencent.TencentApi;
import cbc.ali.tip.QgCodeDialog;
import cbc.ali.tip.TyTipWarning;
import cbc.ali.util.Constant;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.FormFile;
import cbc.ali.util.LogUtil;
import cbc.ali.util.MarketUtil;
import cbc.ali.util.MyUrlHelper;
import cbc.ali.util.PictureUtil;
import cbc.ali.util.ServerResoure;
import cbc.ali.util.SocketHttpRequester;
import cbc.ali.util.StringUtil;
import cbc.ali.util.UserUtil;
import cbc.ali.util.UtilTools;
import cbc.ali.weixin.WeixinApi;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.frame.FifthFragment;
import cn.elveza.frame.FourthFragment;
import cn.elveza.frame.HomeFragment;
import cn.elveza.frame.SecondFragment;
import cn.elveza.frame.ThirdFragment;
import cn.elveza.frame.TyBaseFragment;
import cn.elveza.view.H5View;

import com.alipay.sdk.app.PayTask;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Preference file opened in onCreate; initMenus reads its "menuFlag" entry when the menuFlag
	 * field is still -1.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	private TextView btn_right;

	private Map<String, FooterMenu> menuMap;

	/**
	 * When non-null, getTabIndexByUrl maps a URL equal to this menu's URL to index 5.
	 */
	private FooterMenu mDefineMenu;

	/**
	 * A value of -1 means unset, and initMenus then falls back to the stored preference. welcome()
	 * sets it to 0 before the home page is first built.
	 */
	private int menuFlag = -1;

	private Resources resources;

	private View main_menu_home;
	private View main_menu_second;
	private View main_menu_third;
	private View main_menu_fourth;
	private View main_menu_fifth;
	/**
	 * Overlay over the footer, toggled by showMask and hideMask whenever the page sets or clears
	 * its dialog back function.
	 */
	private View menu_mask;

	private ImageView menuHomeImageView;
	private ImageView menuSecondImageView;
	private ImageView menuThirdImageView;
	private ImageView menuFourthImageView;
	private ImageView menuFifthImageView;
	private TextView menuHomeText;
	private TextView menuSecondText;
	private TextView menuThirdText;
	private TextView menuFourthText;
	private TextView menuFifthText;

	/**
	 * Badge over the third footer tab showing msg.arg1 from handler case 14; mainTeamNoticeView
	 * shows msg.arg2 in the same way.
	 */
	private TextView mainNoticeView;
	private TextView mainTeamNoticeView;

	/**
	 * Remembers the background set on each badge, so width and background are reset only when a
	 * badge switches between the numeric and the "99+" style.
	 */
	private int currNoticeBgResId = 0;
	private int currTeamBgResId = 0;

	/**
	 * setTabSelection creates the first four fragments lazily on first selection; until then they
	 * are null, which is why every loop over them checks for null.
	 */
	public SecondFragment secondFragment;
	public HomeFragment homeFragment;
	public ThirdFragment thirdFragment;
	public FourthFragment fourthFragment;
	public FifthFragment fifthFragment;

	/**
	 * Fragment last chosen by setTabSelection; the Back key runs its pending JavaScript.
	 */
	TyBaseFragment mCurrentFragment;

	/**
	 * Target of every JavaScript callback. setTabSelection repoints it only for fragments that
	 * already exist; otherwise it changes through setH5View.
	 */
	private H5View mH5View;

	private String mFailingUrl;

	/**
	 * Message code that carries the Alipay result map from the pay thread back to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 2000;

	private TyTipWarning exitWarn;

	/**
	 * Set by showHomePage; until then toKeyEventBack ignores Back presses.
	 */
	private boolean isInitFinished;
	/**
	 * Guard that makes initMenus build the footer only once.
	 */
	private boolean isMenuInit;
	/**
	 * Guard that makes goHome call showHomePage only once.
	 */
	private boolean isGoHome;
	/**
	 * Latched true by showHomePage or by the first closePageLoading call that reports ok; later
	 * false reports do not reset it.
	 */
	private boolean isMainPageOk;

	/**
	 * Index of the selected tab, 0 to 4. It starts at 0, so the first setTabSelection(0, ...)
	 * counts as a reselection and skips hiding, which is harmless because no fragment exists yet.
	 */
	private int tabIndex;

	private String effectName;

	private SharedPreferences preferences;
	private boolean isFirstIn;

	/** 记录H5某个按键事件名称. */
	private String keybackFunc;

	/**
	 * Set by selectFromAlbum and selectFromCamera and read when the picker returns. When it is
	 * empty, upload and callbackPicPathInfo only send an empty callback to the page.
	 */
	private String uploadUrl;

	/**
	 * Taken from the launching intent. onNewIntent also copies it into TycApplication.idType,
	 * which is the value the menu code reads.
	 */
	private int idType;

	/**
	 * Built with the no-argument constructor on the thread that creates the activity, so its
	 * messages and posts run on the UI thread. Worker threads hand their results over through it.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings({ "deprecation", "unchecked" })
		public void handleMessage(Message msg) {
			// Codes: 10 shows a progress bar with msg.obj as text, 12 shows a cancelable one, 11
			// closes it, 14 updates the badges, 1002 builds the menus, SDK_PAY_FLAG handles
			// Alipay, and 301 and 302 report version-check results.
			switch (msg.what) {
			case 10:
				showProgressBar(msg.obj != null ? msg.obj.toString() : "");
				break;
			case 11:
				closeProgressBar();
				break;
			case 12:
				showProgressBar(msg.obj != null ? msg.obj.toString() : "", true);
				break;
			case 14:// 用户消息通知回调
				// Badge size follows a 375-wide design scaled to the screen. With screenWidth 750,
				// markSize is 32 px, the "99+" badge is 48 px wide and the top margin is 5 px.
				int markSize = TycApplication.screenWidth * 16 / 375;
				if (mainNoticeView != null) {
					RelativeLayout.LayoutParams mainNoticeViewLp = (RelativeLayout.LayoutParams) mainNoticeView
							.getLayoutParams();
					mainNoticeViewLp.height = markSize;
					mainNoticeViewLp.topMargin = TycApplication.screenWidth * 5 / 750;
					// arg1 is the count. Above 99 the wide "99+" badge is shown, from 1 to 99 the
					// number is shown, and 0 or below hides the badge.
					if (msg.arg1 > 0) {
						if (msg.arg1 > 99) {
							// The "99+" text never changes, so width, background and text are
							// written only when the badge first enters this style.
							if (currNoticeBgResId != R.drawable.im_notice_more) {
								currNoticeBgResId = R.drawable.im_notice_more;
								mainNoticeViewLp.width = markSize * 3 / 2;
								mainNoticeView
										.setBackgroundResource(R.drawable.im_notice_more);
								mainNoticeView.setText("99+");
							}
						} else {
							if (currNoticeBgResId != R.drawable.im_notice_num) {
								currNoticeBgResId = R.drawable.im_notice_num;
								mainNoticeViewLp.width = markSize;
								mainNoticeView
										.setBackgroundResource(R.drawable.im_notice_num);
							}
							// The number is rewritten on every message because the count can
							// change while the style stays the same.
							mainNoticeView.setText(String.valueOf(msg.arg1));
						}

						mainNoticeView.setLayoutParams(mainNoticeViewLp);
						mainNoticeView.setVisibility(View.VISIBLE);
					} else {
						mainNoticeView.setVisibility(View.GONE);
					}
				}

				if (mainTeamNoticeView != null) {
					RelativeLayout.LayoutParams mainTeamNoticeViewLp = (RelativeLayout.LayoutParams) mainTeamNoticeView
							.getLayoutParams();
					mainTeamNoticeViewLp.height = markSize;
					mainTeamNoticeViewLp.topMargin = TycApplication.screenWidth * 5 / 750;

					// arg2 drives the team badge with the same thresholds as arg1: above 99 shows
					// "99+", 1 to 99 shows the number, and 0 or below hides it.
					if (msg.arg2 > 0) {
						if (msg.arg2 > 99) {
							if (currTeamBgResId != R.drawable.im_notice_more) {
								currTeamBgResId = R.drawable.im_notice_more;
								mainTeamNoticeViewLp.width = markSize * 3 / 2;
								mainTeamNoticeView
										.setBackgroundResource(R.drawable.im_notice_more);
								mainTeamNoticeView.setText("99+");
							}
						} else {
							if (currTeamBgResId != R.drawable.im_notice_num) {
								currTeamBgResId = R.drawable.im_notice_num;
								mainTeamNoticeViewLp.width = markSize;
								mainTeamNoticeView
										.setBackgroundResource(R.drawable.im_notice_num);
							}

							mainTeamNoticeView
									.setText(String.valueOf(msg.arg2));
						}

						mainTeamNoticeView.setLayoutParams(mainTeamNoticeViewLp);
						mainTeamNoticeView.setVisibility(View.VISIBLE);
					} else {
						mainTeamNoticeView.setVisibility(View.GONE);
					}
				}

				break;
			case 1002:
				initMenus();
				break;
			case SDK_PAY_FLAG:
				closeProgressBar();
				// msg.obj is the Map returned by PayTask.payV2 in doMyAlipay.
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// Only a status of "9000" reaches the page. Any other status just closes the
				// progress bar and the page gets no callback.
				if (TextUtils.equals(resultStatus, "9000")) {
					JSONObject resultJson = new JSONObject();
					try {
						resultJson.put("result", 0);
						if (mH5View != null) {
							// The JSON goes inside single quotes, so the page receives the string
							// {"result":0}.
							mH5View.loadJavascript("syncPageContent('aliPayResult','" + resultJson.toString() + "')");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 301:
				closeProgressBar();
				// Code 301 arrives 1.5 s after a check that reported response 0; code 302 follows
				// a check that was not completed.
				showWarningInfo("您的版本已经是最新的,无需升级", 0);
				break;
			case 302:
				closeProgressBar();
				showWarningInfo("版本信息获取失败", 0);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registered on the application's LocalBroadcastManager in initReceiverAndTips and
	 * unregistered in onDestroy, so only broadcasts from inside the app reach it.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String receFlag = intent.getStringExtra("receFlag");

			// receFlag carries the toString() of the activity that started the request, so only
			// that instance reacts. The Weixin branches compare against the flag kept in
			// WeixinApi (TencentApi for QQ share results) instead of the intent.
			if (action.equalsIgnoreCase(Constant.ACTION_PAGECLOSE_RESULT)) {// 关闭界面结果
				if (!MainActivity.this.toString().equals(receFlag)) {
					return;
				}

				try {
					// The "method" extra is raw JavaScript, evaluated as-is on the current page.
					String callBack = intent.getStringExtra("method");
					if (mH5View != null && !TextUtils.isEmpty(callBack)) {
						mH5View.loadJavascript(callBack);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(Constant.ACTION_WEIXIN_LOGIN)) {// 微信登录结果
				if (!MainActivity.this.toString().equals(WeixinApi.getInstance().getReceFlag())) {
					return;
				}

				// The flag is cleared before the result is handed to wxLoginResult, so a new login
				// can start even if handling the result throws.
				MainActivity.this.isWxLogining = false;

				MainActivity.this.wxLoginResult(intent);
			} else if (action.equals(Constant.ACTION_THIRD_PAY_RESULT)) {// 第三方支付结果
				if (!MainActivity.this.toString().equals(WeixinApi.getInstance().getReceFlag())) {
					return;
				}

				MainActivity.this.isWxPaying = false;

				MainActivity.this.closeProgressBar();

				try {
					// A missing result reads as -1. Any non-zero result stops here after the
					// progress bar has closed, so the page is told only about result 0.
					int result = intent.getIntExtra("result", -1);
					if (result != 0) {
						return;
					}

					JSONObject resultJson = new JSONObject();
					resultJson.put("result", result);

					if (mH5View != null) {
						mH5View.loadJavascript("syncPageContent('wxPayResult','" + resultJson.toString() + "')");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(Constant.ACTION_WEIXIN_SHARE)) {// 微信分享结果
				// TencentApi sends its QQ share results under this action too, with type 2; those
				// belong to the screen whose flag TencentApi stored.
				String shareFlag = intent.getIntExtra("type", 1) == 2 ? TencentApi.getInstance().getReceFlag()
						: WeixinApi.getInstance().getReceFlag();
				if (!MainActivity.this.toString().equals(shareFlag)) {
					return;
				}

				try {
					// errCode defaults to 0 when the extra is absent, and a null or empty code is
					// sent as "", so both JSON keys are always present.
					int errCode = intent.getIntExtra("errCode", 0);
					String code = intent.getStringExtra("code");

					JSONObject resultJson = new JSONObject();
					resultJson.put("errCode", errCode);
					resultJson.put("code", TextUtils.isEmpty(code) ? "" : code);

					if (mH5View != null) {
						mH5View.loadJavascript("syncPageContent('wxShareResult','" + resultJson.toString() + "')");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	private FragmentManager fragmentManager;

	private Map<Integer, JSONObject> headerBtnMap;

	private TextView headerTitleText;

	/**
	 * Bridge that fragments get through getH5Delegate. Most methods run their work directly when
	 * isMainLooper() is true and otherwise post the same work with runOnUiThread, because callers
	 * may be on other threads and views may only be touched on the UI thread.
	 */
	private TyBaseFragment.H5InterfaceDelegate h5Delegate = new TyBaseFragment.H5InterfaceDelegate() {

		@Override
		public void showProgressBar(final String msg, final boolean hasCancel) {
			if (isMainLooper()) {
				MainActivity.this.showProgressBar(msg, hasCancel);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.showProgressBar(msg, hasCancel);
					}
				});
			}
		}

		@Override
		public void setPullDownEnabled(final boolean enabled, final int tabKey) {
			if (isMainLooper()) {
				TyBaseFragment fragment = getFragmentByIndex(tabKey);
				if (fragment != null) {
					fragment.setPullDownEnabled(enabled);
				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TyBaseFragment fragment = getFragmentByIndex(tabKey);
						if (fragment != null) {
							fragment.setPullDownEnabled(enabled);
						}
					}
				});
			}
		}

		@Override
		public void setRefreshing(final boolean refreshing, final int tabKey) {
			if (isMainLooper()) {
				TyBaseFragment fragment = getFragmentByIndex(tabKey);
				if (fragment != null) {
					// The fragment takes refreshing as an int, so true becomes 1 and false becomes
					// 0.
					fragment.setRefreshing(refreshing == true ? 1 : 0);
				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TyBaseFragment fragment = getFragmentByIndex(tabKey);
						if (fragment != null) {
							fragment.setRefreshing(refreshing == true ? 1 : 0);
						}
					}
				});
			}
		}

		@Override
		public void closePageLoading(final boolean ok, final int tabKey) {
			// Latch: once any page reports ok, later failures leave the flag true.
			if (!isMainPageOk) {
				isMainPageOk = ok;
			}

			if (isMainLooper()) {
				TyBaseFragment fragment = getFragmentByIndex(tabKey);
				if (fragment != null) {
					fragment.closePageLoading(ok);
				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TyBaseFragment fragment = getFragmentByIndex(tabKey);
						if (fragment != null) {
							fragment.closePageLoading(ok);
						}
					}
				});
			}
		}

		@Override
		public void closeProgressBar() {
			if (isMainLooper()) {
				MainActivity.this.closeProgressBar();
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.closeProgressBar();
					}
				});
			}
		}

		@Override
		public void wxLogin(final String appId) {
			if (isMainLooper()) {
				MainActivity.this.doMyWxLogin(appId);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.doMyWxLogin(appId);
					}
				});
			}
		}

		@Override
		public void wxInit(final String appId) {
			if (isMainLooper()) {
				WeixinApi.init(MainActivity.this, appId);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WeixinApi.init(MainActivity.this, appId);
					}
				});
			}
		}

		@Override
		public void wxPay(final String orderStr) {
			if (isMainLooper()) {
				MainActivity.this.doMyWxPay(orderStr);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.doMyWxPay(orderStr);
					}
				});
			}
		}

		@Override
		public void wxShare(final String shareParams) {
			if (isMainLooper()) {
				MainActivity.this.doMyWxShare(shareParams);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.doMyWxShare(shareParams);
					}
				});
			}
		}

		@Override
		public void aliPay(final String orderInfo) {
			if (isMainLooper()) {
				MainActivity.this.doMyAlipay(orderInfo);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.doMyAlipay(orderInfo);
					}
				});
			}
		}

		@Override
		public void doWxInit() {
			if (isMainLooper()) {
				WeixinApi.init(MainActivity.this, TycApplication.wxAppId);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WeixinApi.init(MainActivity.this, TycApplication.wxAppId);
					}
				});
			}
		}

		@Override
		public void doWxLogin() {
			if (isMainLooper()) {
				MainActivity.this.doMyWxLogin(TycApplication.wxAppId);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.doMyWxLogin(TycApplication.wxAppId);
					}
				});
			}
		}

		@Override
		public void showQrcode(final String content) {
			if (TextUtils.isEmpty(content)) {
				return;
			}

			if (isMainLooper()) {
				QgCodeDialog qrCodeDialog = new QgCodeDialog(MainActivity.this);
				qrCodeDialog.show(content);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						QgCodeDialog qrCodeDialog = new QgCodeDialog(MainActivity.this);
						qrCodeDialog.show(content);
					}
				});
			}
		}

		@Override
		public void clearKeybackFunc() {
			keybackFunc = null;
		}

		@Override
		public void showReportDialog() {
			mHandler.sendEmptyMessage(201);
		}

		@Override
		public void doMyDlsometh(final String param) {
			if (isMainLooper()) {
				MainActivity.this.doMyDlsometh(param);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.doMyDlsometh(param);
					}
				});
			}
		}

		@Override
		public void qqShare(String shareParams) {
			// Unlike the other delegate methods, this runs on the caller's thread without
			// switching to the UI thread.
			doMyQQShare(shareParams);
		}

		@Override
		public void updateHeaderBtn(int tabKey, String param) {
			// Once more than ten tab entries are stored, every later call is ignored, including
			// updates for a tab that already has an entry.
			if (headerBtnMap.size() > 10) {
				return;
			}

			try {
				if (TextUtils.isEmpty(param)) {
					return;
				}

				// param must be JSON with a non-empty "name"; "color" is optional, for example
				// {"name":"Save","color":"#333333"}. The entry is stored per tab and repainted at
				// once only for the selected tab; other tabs pick it up on their next
				// setTabSelection.
				JSONObject btnJson = new JSONObject(param);
				String btnName = btnJson.optString("name");
				if (TextUtils.isEmpty(btnName)) {
					return;
				}

				headerBtnMap.put(tabKey, btnJson);

				if (tabKey == tabIndex) {
					if (isMainLooper()) {
						updateRightBtn();
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								updateRightBtn();
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void updateHeaderTitle(final String title) {
			if (isMainLooper()) {
				headerTitleText.setText(title);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						headerTitleText.setText(title);
					}
				});
			}
		}

		@Override
		public void checkVersion(final String msg) {
			if (isMainLooper()) {
				MainActivity.this.checkVersionFunc(msg);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.checkVersionFunc(msg);
					}
				});
			}
		}

		@Override
		public void redirectToHome(String param) {
			// param has the shape {"url":..., "subIndex":..., "toUrl":...}. The url is mapped
			// through getTabIndexByUrl, so "home/message.htm" selects tab 2. If that tab is
			// already selected, nothing happens and toUrl is ignored.
			if (!TextUtils.isEmpty(param)) {
				try {
					JSONObject paramJson = new JSONObject(param);
					final int subIndex = paramJson.optInt("subIndex");
					String url = paramJson.optString("url");
					final String redirectUrl = paramJson.optString("toUrl");

					final int toTabIndex = getTabIndexByUrl(url);
					if (toTabIndex != tabIndex) {// 需要切换Tab
						if (isMainLooper()) {
							setTabSelection(toTabIndex, subIndex, redirectUrl);
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									setTabSelection(toTabIndex, subIndex, redirectUrl);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void setKeybackFunc(String param) {
			keybackFunc = param;
		}

		@Override
		public void openNewWin(final String param) {
			if (!TextUtils.isEmpty(param)) {
				if (isMainLooper()) {
					MainActivity.this.openNewPageFunc(param);
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							MainActivity.this.openNewPageFunc(param);
						}
					});
				}
			}

			// Runs even when param is empty and no page opens.
			LogUtil.checkDevice();
		}

		/**
		 * 获取效果图.
		 */
		@Override
		public String getEffectId() {
			// Returns "" rather than null when no effect id is set.
			if (!TextUtils.isEmpty(TycApplication.effectId)) {
				return TycApplication.effectId;
			}

			return "";
		}

		/**
		 * 获取App信息.
		 */
		@Override
		public String getAppInfo() {
			// The Build fields are added only when non-empty. The identifiers from TycApplication
			// are put directly, and org.json drops a key whose value is null, so a null identifier
			// is simply missing from the JSON.
			String product = Build.PRODUCT;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String manufacturer = Build.MANUFACTURER;
			String androidVersion = Build.VERSION.RELEASE;

			JSONObject appInfo = new JSONObject();
			try {
				appInfo.put("androidID", TycApplication.androidId);
				appInfo.put("imei", TycApplication.imei);
				appInfo.put("imsi", TycApplication.imsi);
				appInfo.put("utdid", TycApplication.utdid);

				if (!StringUtil.isEmpty(TycApplication.serial)) {
					appInfo.put("serial", TycApplication.serial);
				}
				if (!StringUtil.isEmpty(product)) {
					appInfo.put("product", product);
				}

				if (!StringUtil.isEmpty(model)) {
					appInfo.put("model", model);
				}
				if (!StringUtil.isEmpty(device)) {
					appInfo.put("device", device);
				}

				if (!StringUtil.isEmpty(manufacturer)) {
					appInfo.put("manufacturer", manufacturer);
				}
				if (!StringUtil.isEmpty(androidVersion)) {
					appInfo.put("androidVersion", androidVersion);
				}

				appInfo.put("channel", TycApplication.channel);

				appInfo.put("vnname", TycApplication.versionName);
				appInfo.put("vncode", TycApplication.versionCode);

				appInfo.put("devuid", TycApplication.devUid);
				appInfo.put("chluid", TycApplication.chlUid);

				appInfo.put("pkg", TycApplication.appPackageName);

				// idType is included only when positive.
				if (TycApplication.idType > 0) {
					appInfo.put("idType", TycApplication.idType);
				}

				UserLocation location = TycApplication.userLocation;
				if (location != null) {
					if (!StringUtil.isEmpty(location.getProvince())) {
						appInfo.put("client_province", location.getProvince());
					}
					if (!StringUtil.isEmpty(location.getCity())) {
						appInfo.put("client_city", location.getCity());
					}
					if (!StringUtil.isEmpty(location.getDistrict())) {
						appInfo.put("client_district", location.getDistrict());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return appInfo.toString();
		}

		@Override
		public void selectFromAlbum(String uploadUrl, int imgNum, boolean isUpload, final int upMode) {
			MainActivity.this.uploadUrl = uploadUrl;

			// Album request codes: 101 uploads a single image (imgNum is forced to 1), and 201 may
			// return several images. onActivityResult sends both codes to uploadAvatar.
			int requestCode = 0;
			if (isUpload) {
				requestCode = 101;
				imgNum = 1;
			} else {
				requestCode = 201;
			}

			if (isMainLooper()) {
				openAlbumFunc(requestCode, imgNum, upMode);
			} else {
				final int req = requestCode;
				final int picNum = imgNum;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						openAlbumFunc(req, picNum, upMode);
					}
				});
			}
		}

		@Override
		public void selectFromCamera(String uploadUrl, boolean isUpload, int upMode) {
			MainActivity.this.uploadUrl = uploadUrl;

			int requestCode = 0;
			if (isUpload) {
				requestCode = 102;
			} else {
				requestCode = 202;
			}

			// upMode 1 overrides isUpload and selects 203, which uploadAvatar treats as returning
			// the path only.
			if (upMode == 1) {
				requestCode = 203;
			}

			if (isMainLooper()) {
				openCameraFunc(requestCode);
			} else {
				final int req = requestCode;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						openCameraFunc(req);
					}
				});
			}
		}

		@Override
		public void setKeybackDlFunc(final String func) {
			if (isMainLooper()) {
				// Mask visibility follows whether a dialog back function is set: empty hides the
				// mask, anything else shows it.
				if (TextUtils.isEmpty(func)) {
					MainActivity.this.hideMask(true);
				} else {
					MainActivity.this.showMask(true);
				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (TextUtils.isEmpty(func)) {
							MainActivity.this.hideMask(true);
						} else {
							MainActivity.this.showMask(true);
						}
					}
				});
			}
		}
	};

	/**
	 * 回调路径信息.
	 * 
	 * @param uploadFiles
	 * @param isFile
	 */
	private void callbackPicPathInfo(final List<UploadFile> uploadFiles, final boolean isFile) {
		// An empty list or an empty uploadUrl makes the page receive an empty string instead of an
		// items object.
		if (uploadFiles == null || uploadFiles.size() == 0 || StringUtil.isEmpty(uploadUrl)) {
			mH5View.loadJavascript("syncPageContent('callback.selectPic','')");
			return;
		}

		// With isFile set, only the first file is thumbnailed, on a worker thread, and the result
		// is posted back through mHandler. Otherwise every file is serialised at once. In both
		// cases the page gets {"items":[...]} as an unquoted JavaScript object.
		if (isFile) {// 需要生成缩略图
			new Thread(new Runnable() {

				@Override
				public void run() {
					final UploadFile uploadFile = PictureUtil.getThumImgPath(uploadFiles.get(0).getFilePath());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// If thumbnailing fails, "''" makes the page receive an empty string
							// literal.
							String uploadData = "''";
							if (uploadFile != null) {
								JSONArray itemArr = new JSONArray();
								itemArr.put(uploadFile.toJson());

								JSONObject retJson = new JSONObject();
								try {
									retJson.put("items", itemArr);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								uploadData = retJson.toString();
							}

							// The post can land after the activity has finished, so the callback
							// is skipped in that case.
							if (!isFinished && mH5View != null) {
								mH5View.loadJavascript("syncPageContent('callback.selectPic'," + uploadData + ")");
							}
						}
					});
				}
			}).start();
		} else {
			JSONArray itemArr = new JSONArray();

			for (UploadFile uploadFile : uploadFiles) {
				itemArr.put(uploadFile.toJson());
			}

			JSONObject retJson = new JSONObject();
			try {
				retJson.put("items", itemArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!isFinished && mH5View != null) {
				mH5View.loadJavascript("syncPageContent('callback.selectPic'," + retJson.toString() + ")");
			}
		}
	}

	private void checkImAutoLogin() {
		String userInfo = UserUtil.getImUserInfo(TycApplication.getInstance());
		if (TextUtils.isEmpty(userInfo)) {
			return;
		}

		// The stored value must split on commas into exactly two non-empty parts, the IM user id
		// and its signature; anything else skips the login.
		String[] userInfoArr = userInfo.split(",");
		if (userInfoArr.length != 2) {
			return;
		}

		final String imUserId = userInfoArr[0];
		String userSig = userInfoArr[1];

		if (TextUtils.isEmpty(imUserId) || TextUtils.isEmpty(userSig)) {
			return;
		}

		TIMManager.getInstance().autoLogin(imUserId, new TIMCallBack() {

			@Override
			public void onSuccess() {
				Log.i("zgy", imUserId + " login succ " + Thread.currentThread());

				if (imUserId.equals("test2")) {
				}
			}

			@Override
			public void onError(int code, String desc) {
			}

		});
	}

	private void checkVersionFunc(final String msg) {
		showProgressBar(msg);

		// Outcomes: if the check completed with response 0, code 301 is sent after 1500 ms; if the
		// check did not complete, code 302 is sent; if it completed with any other response, only
		// code 11 is sent to close the progress bar.
		MarketUtil.checkVersion(true, false, new MarketUtil.OnCallbackListener() {

			@Override
			public void onCallback(boolean isChecked, int response) {
				if (isChecked && response == 0) {
					mHandler.sendEmptyMessageDelayed(301, 1500);
				} else if (!isChecked) {
					mHandler.sendEmptyMessage(302);
				} else {
					mHandler.sendEmptyMessage(11);
				}
			}
		});
	}

	/**
	 * Puts every tab into its unselected look and hides the right header button. setTabSelection
	 * then highlights one tab, and updateRightBtn may show the button again.
	 */
	private void clearCurrSelection() {
		int clearColor = resources.getColor(R.color.main_tab_unselected);
		menuHomeText.setTextColor(clearColor);
		menuSecondText.setTextColor(clearColor);
		menuThirdText.setTextColor(clearColor);
		menuFourthText.setTextColor(clearColor);
		menuFifthText.setTextColor(clearColor);

		resetMenuIcon();

		btn_right.setVisibility(View.GONE);
	}

	/**
	 * 剪切图片.
	 * 
	 * @param requestCode
	 * @param picPath
	 */
	private void cropPictureZoom(int requestCode, String picPath) {
		try {
			// Makes sure the picture cache directory exists before the crop screen runs. The
			// result comes back to onActivityResult under requestCode, which is 103 when called
			// from uploadAvatar.
			File dir = new File(Environment.getExternalStorageDirectory() + "/" + Constant.DIR_PIC_CACHE);
			if (!dir.exists()) {// 图片存放到文件夹
				dir.mkdirs();
			}

			Intent intent = new Intent(MainActivity.this, TyeClipPicActivity.class);
			intent.putExtra("photoTempPath", picPath);

			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 支付宝支付.
	 * 
	 * @param orderInfo
	 */
	private void doMyAlipay(final String orderInfo) {
		// A cancelable progress bar is shown unless one is already visible. It is closed by
		// SDK_PAY_FLAG in mHandler.
		if (!isProgressBarVisible) {
			showProgressBar("", true);
		}

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// payV2 blocks until the payment ends, so it runs on its own thread, and the
				// result map goes back to the UI thread as an SDK_PAY_FLAG message.
				PayTask alipay = new PayTask(MainActivity.this);
				Map<String, String> payResultMap = alipay.payV2(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = payResultMap;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void doMyQQShare(String shareParams) {
		if (!TextUtils.isEmpty(shareParams)) {
			// this.toString() is the flag that mReceiver later compares, so only this instance
			// handles the share result.
			TencentApi.getInstance().share(MainActivity.this, this.toString(), shareParams);
		}
	}

	/**
	 * 微信登录.
	 * 
	 * @param appId
	 */
	private void doMyWxLogin(String appId) {
		// isWxLogining blocks a second login while this call runs.
		if (isWxLogining) {
			return;
		}

		isWxLogining = true;

		startWxLogin();

		isWxLogining = false;
	}

	private void doMyWxPay(String orderInfo) {
		// When pay returns false the user is warned at once. When it returns true, the progress
		// bar stays until ACTION_THIRD_PAY_RESULT arrives and mReceiver closes it.
		if (!WeixinApi.getInstance().pay(orderInfo, this.toString())) {
			isWxPaying = false;

			closeProgressBar();

			showWarningInfo("请检查是否安装微信", 1);
		} else {
			isWxPaying = true;

			if (!isProgressBarVisible) {
				showProgressBar("", true);
			}
		}
	}

	private void doMyWxShare(String shareParams) {
		if (!TextUtils.isEmpty(shareParams)) {
			int result = WeixinApi.getInstance().share(MainActivity.this, this.toString(), shareParams);
			// share returning 0 counts as failure and gives the same warning as pay; isWxPaying is
			// also cleared.
			if (result == 0) {
				isWxPaying = false;

				closeProgressBar();

				showWarningInfo("请检查是否安装微信", 1);
			}
		}
	}

	/**
	 * 根据tab key获取 fragment对象.
	 * 
	 * @param tabKey
	 * @return
	 */
	private TyBaseFragment getFragmentByIndex(int tabKey) {
		// Maps tab keys 0 to 4 to their fragments. Any other key, or a tab not yet created, gives
		// null, and every delegate caller checks for that.
		switch (tabKey) {
		case 0:
			return homeFragment;
		case 1:
			return secondFragment;
		case 2:
			return thirdFragment;
		case 3:
			return fourthFragment;
		case 4:
			return fifthFragment;
		}

		return null;
	}

	/**
	 * 根据菜单icons.
	 * 
	 * @param currTabIndex
	 * @return
	 */
	private int getMenuIconByTabIndex(int currTabIndex) {
		// Returns the selected-state icon. idType 2 and 3 use their own second-tab icons, and
		// idType 1 or below uses the default set, so idType 3 on tab 1 gives menu_agent_second2.
		// Tab 4 reuses tab 3's icon, and an idType above 3 returns 0.
		int imageId = 0;
		if (TycApplication.idType > 1) {
			switch (TycApplication.idType) {
			case 2:
				if (currTabIndex == 0) {
					imageId = R.drawable.menu_home2;
				} else if (currTabIndex == 1) {
					imageId = R.drawable.menu_rece_second2;
				} else if (currTabIndex == 2) {
					imageId = R.drawable.menu_message2;
				} else if (currTabIndex == 3 || currTabIndex == 4) {
					imageId = R.drawable.menu_my2;
				}
				break;
			case 3:
				if (currTabIndex == 0) {
					imageId = R.drawable.menu_home2;
				} else if (currTabIndex == 1) {
					imageId = R.drawable.menu_agent_second2;
				} else if (currTabIndex == 2) {
					imageId = R.drawable.menu_message2;
				} else if (currTabIndex == 3 || currTabIndex == 4) {
					imageId = R.drawable.menu_my2;
				}
				break;
			}
		} else {
			if (currTabIndex == 0) {
				imageId = R.drawable.menu_home2;
			} else if (currTabIndex == 1) {
				imageId = R.drawable.menu_order2;
			} else if (currTabIndex == 2) {
				imageId = R.drawable.menu_message2;
			} else if (currTabIndex == 3 || currTabIndex == 4) {
				imageId = R.drawable.menu_my2;
			}
		}

		return imageId;
	}

	/**
	 * 取得TAB Index by url.
	 * 
	 * @param url
	 * @return
	 */
	private int getTabIndexByUrl(String url) {
		// Exact string matches only: the three order, hall and team pages map to 1, the message
		// page to 2, the three "my" pages to 3, and mDefineMenu's URL to 5. An empty or unknown
		// URL falls back to 0, the home tab.
		if (!TextUtils.isEmpty(url)) {
			if (url.equals("home/generalOrder.htm") || url.equals("recehome/orderHall.htm")
					|| url.equals("agenthome/myTeam.htm")) {
				return 1;
			} else if (url.equals("home/message.htm")) {
				return 2;
			} else if (url.equals("home/my.htm") || url.equals("recehome/my.htm") || url.equals("agenthome/my.htm")) {
				return 3;
			} else if (mDefineMenu != null && url.equals(mDefineMenu.getMenuUrl())) {
				return 5;
			}
		}

		return 0;
	}

	private void goHome() {
		if (isGoHome) {
			return;
		}

		// The flag is checked again inside the class lock, so two racing callers still run
		// showHomePage only once.
		synchronized (MainActivity.class) {
			if (isGoHome) {
				return;
			}

			isGoHome = true;
			showHomePage();
		}
	}

	/**
	 * 隐藏Fragment.
	 * 
	 * @param fragmentTransaction
	 */
	private void hideFragments(FragmentTransaction fragmentTransaction, boolean currFragment) {
		// On reselection nothing is hidden, so the same fragment stays on screen.
		if (currFragment) {
			return;
		}

		// The isHidden checks keep already hidden fragments out of the transaction.
		if (homeFragment != null && !homeFragment.isHidden()) {
			fragmentTransaction.hide(homeFragment);
		}

		if (secondFragment != null && !secondFragment.isHidden()) {
			fragmentTransaction.hide(secondFragment);
		}

		if (thirdFragment != null && !thirdFragment.isHidden()) {
			fragmentTransaction.hide(thirdFragment);
		}

		if (fourthFragment != null && !fourthFragment.isHidden()) {
			fragmentTransaction.hide(fourthFragment);
		}

		if (fifthFragment != null && !fifthFragment.isHidden()) {
			fragmentTransaction.hide(fifthFragment);
		}
	}

	private void initMenus() {
		if (isMenuInit) {
			return;
		}

		synchronized (MainActivity.class) {
			if (!isMenuInit) {
				isMenuInit = true;

				int currMenuFlag = menuFlag;
				if (currMenuFlag == -1) {
					currMenuFlag = preferences.getInt("menuFlag", -1);
				}

				if (currMenuFlag < 0) {
					if (StringUtil.parseInt(TycApplication.channel) >= 1000001) {
					}
				}

				// The footer shows four tabs; the fifth item stays hidden.
				main_menu_home.setVisibility(View.VISIBLE);
				main_menu_second.setVisibility(View.VISIBLE);
				main_menu_third.setVisibility(View.VISIBLE);
				main_menu_fourth.setVisibility(View.VISIBLE);
				main_menu_fifth.setVisibility(View.GONE);

				setTabSelection(0, 0, null);
			}
		}
	}

	private void initReceiverAndTips() {
		// The warning is built once and reused by toKeyEventBack for its two-press exit.
		if (exitWarn == null) {
			exitWarn = new TyTipWarning(this, 1);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_PAGECLOSE_RESULT);
		intentFilter.addAction(Constant.ACTION_WEIXIN_LOGIN);
		intentFilter.addAction(Constant.ACTION_THIRD_PAY_RESULT);
		intentFilter.addAction(Constant.ACTION_WEIXIN_SHARE);
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(mReceiver, intentFilter);
	}

	private void initViews() {
		// Every size is a pixel value on a 375-wide design scaled to screenWidth; with screenWidth
		// 750 the header and footer are 96 px tall and the side padding is 30 px.
		int headerFooterHeight = 48 * TycApplication.screenWidth / 375;

		View mainHeaderView = findViewById(R.id.main_header);
		ViewGroup.LayoutParams mainHeaderViewLp = mainHeaderView.getLayoutParams();
		mainHeaderViewLp.height = headerFooterHeight;
		mainHeaderView.setLayoutParams(mainHeaderViewLp);

		int horizonMargin = 15 * TycApplication.screenWidth / 375;
		btn_right = (TextView) mainHeaderView.findViewById(R.id.btn_right);
		btn_right.setMinWidth(headerFooterHeight);
		btn_right.setMaxWidth(TycApplication.screenWidth / 3);
		btn_right.setPadding(horizonMargin, 0, horizonMargin, 0);
		btn_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * TycApplication.screenWidth / 375);

		View mainFooterView = findViewById(R.id.main_footer);
		ViewGroup.LayoutParams footerLp = mainFooterView.getLayoutParams();
		footerLp.height = headerFooterHeight;
		mainFooterView.setLayoutParams(footerLp);

		menu_mask = findViewById(R.id.menu_mask);

		headerTitleText = (TextView) findViewById(R.id.main_header_title);
		headerTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * TycApplication.screenWidth / 375);

		main_menu_home = findViewById(R.id.main_menu_home);
		main_menu_second = findViewById(R.id.main_menu_second);
		main_menu_third = findViewById(R.id.main_menu_third);
		main_menu_fourth = findViewById(R.id.main_menu_fourth);
		main_menu_fifth = findViewById(R.id.main_menu_fifth);

		menuHomeImageView = (ImageView) findViewById(R.id.menu_image_home);
		menuSecondImageView = (ImageView) findViewById(R.id.menu_image_second);
		menuThirdImageView = (ImageView) findViewById(R.id.menu_image_third);
		menuFourthImageView = (ImageView) findViewById(R.id.menu_image_fourth);
		menuFifthImageView = (ImageView) findViewById(R.id.menu_image_fifth);

		menuHomeText = (TextView) findViewById(R.id.menu_text_home);
		menuSecondText = (TextView) findViewById(R.id.menu_text_second);
		menuThirdText = (TextView) findViewById(R.id.menu_text_third);
		menuFourthText = (TextView) findViewById(R.id.menu_text_fourth);
		menuFifthText = (TextView) findViewById(R.id.menu_text_fifth);

		int menuMargin = 4 * TycApplication.screenWidth / 375;
		int ImageH = 22 * TycApplication.screenWidth / 375;

		ImageView[] menuImgViewArr = new ImageView[] { menuHomeImageView, menuSecondImageView, menuThirdImageView,
				menuFourthImageView, menuFifthImageView };
		for (ImageView menuImgView : menuImgViewArr) {
			LinearLayout.LayoutParams menuImgViewLp = (LinearLayout.LayoutParams) menuImgView.getLayoutParams();
			menuImgViewLp.height = ImageH;
			// With screenWidth 750, menuMargin is 8, so icons get a 6 px bottom margin and labels
			// 10 px.
			menuImgViewLp.bottomMargin = menuMargin - 2;
			menuImgView.setLayoutParams(menuImgViewLp);
		}

		int menuTextSize = 11 * TycApplication.screenWidth / 375;
		// menuSecondText is not in this array, so its size and margin stay as set by the layout.
		TextView[] menuTextViewArr = new TextView[] { menuHomeText, menuThirdText, menuFourthText, menuFifthText };
		for (TextView menuTextView : menuTextViewArr) {
			menuTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);

			LinearLayout.LayoutParams menuTextViewLp = (LinearLayout.LayoutParams) menuTextView.getLayoutParams();
			menuTextViewLp.bottomMargin = menuMargin + 2;
			menuTextView.setLayoutParams(menuTextViewLp);
		}

		mainNoticeView = (TextView) findViewById(R.id.main_message_notice);
		RelativeLayout.LayoutParams mainNoticeViewLp = (RelativeLayout.LayoutParams) mainNoticeView.getLayoutParams();

		int markSize = 16 * TycApplication.screenWidth / 375;
		mainNoticeViewLp.height = markSize;
		mainNoticeViewLp.width = markSize;
		mainNoticeViewLp.topMargin = 5 * TycApplication.screenWidth / 750;

		mainNoticeView.setLayoutParams(mainNoticeViewLp);
		mainNoticeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);

		// Shifts both badges to the right of the icon's centre. With screenWidth 750, ImageH 44
		// and markSize 32 give 44 - 6 - 10 = 28 px.
		int greedDotFixedX = ImageH - (ImageH - markSize) / 2 - markSize / 3;
		mainNoticeView.setTranslationX(greedDotFixedX);

		mainTeamNoticeView = (TextView) findViewById(R.id.main_team_notice);
		RelativeLayout.LayoutParams mainTeamNoticeViewLp = (RelativeLayout.LayoutParams) mainTeamNoticeView
				.getLayoutParams();

		mainTeamNoticeViewLp.width = mainTeamNoticeViewLp.height = markSize;
		mainTeamNoticeViewLp.topMargin = 5 * TycApplication.screenWidth / 750;

		mainTeamNoticeView.setLayoutParams(mainTeamNoticeViewLp);
		mainTeamNoticeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);
		mainTeamNoticeView.setTranslationX(greedDotFixedX);

		// Sets the labels for the current idType; on user switch onNewIntent calls it again.
		resetMenuText();
	}

	/**
	 * H5 tab 切换事件.
	 * 
	 * @param notRefresh
	 */
	private void onTabClickFunc(boolean notRefresh, int subIndex) {
		if (mH5View != null) {
			// notRefresh is true when the tab is reselected. A first click on tab 0 runs
			// syncPageContent('onTabClick',false,0).
			mH5View.loadJavascript("syncPageContent('onTabClick'," + (notRefresh ? "true" : "false") + "," + subIndex
					+ ")");

			LogUtil.checkNewsNum();
		}
	}

	/**
	 * 打开相册功能.
	 * 
	 * @param req
	 * @param imgNum
	 */
	private void openAlbumFunc(final int req, final int imgNum, final int upMode) {

		// Nothing happens when the storage permission is refused. When it is granted, the album
		// result returns to onActivityResult under req, with upMode passed through.
		checkPermissionGranted(storageRequestCode, new PermissionListener() {

			@Override
			public void onSucceed() {
				Intent intent = new Intent(MainActivity.this, JhAlbumActivity.class);
				intent.putExtra("imgNum", imgNum);
				intent.putExtra("requestCode", req);
				intent.putExtra("upMode", upMode);

				startActivityForResult(intent, req);
			}

			@Override
			public void onFiled() {

			}
		});
	}

	/**
	 * 打开照相功能.
	 * 
	 * @param req
	 */
	private void openCameraFunc(final int req) {
		checkPermissionGranted(cameraRequestCode, new PermissionListener() {

			@Override
			public void onSucceed() {
				try {
					// The photo is saved under TycApplication.avatarFileName, which uploadAvatar
					// later reads from the camera cache directory. A failure shows a toast instead
					// of reaching the page.
					MyUrlHelper.showImgFromCapture(MainActivity.this, req, TycApplication.avatarFileName);
				} catch (Exception e) {
					MyUrlHelper.ToastMessage(getApplicationContext(), "相机无法调用");
				}
			}

			@Override
			public void onFiled() {

			}
		});
	}

	/**
	 * 打开新页面事件.
	 * 
	 * @param param
	 */
	private void openLocalPage(String param) {
		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject paramJson = new JSONObject(param);
				String actUrl = paramJson.optString("url");
				// Any URL that does not start with "http" is resolved through
				// ServerResoure.getUrl; URLs starting with "https" also pass through unchanged.
				if (!actUrl.startsWith("http")) {
					actUrl = ServerResoure.getUrl(actUrl);
				}

				if (mH5View != null) {
					mH5View.loadUrl(actUrl, paramJson.optBoolean("pullDownEnabled", false));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// keybackFunc is cleared whenever param is non-empty, even if parsing failed.
			keybackFunc = null;
		}
	}

	/**
	 * 重置Menu icons.
	 */
	private void resetMenuIcon() {
		// Sets the unselected icons. An idType above 3 returns before any icon is set, which
		// leaves the previous icons in place.
		if (TycApplication.idType > 1) {
			switch (TycApplication.idType) {
			case 2:
				menuHomeImageView.setImageResource(R.drawable.menu_home1);
				menuSecondImageView.setImageResource(R.drawable.menu_rece_second1);
				break;
			case 3:
				menuHomeImageView.setImageResource(R.drawable.menu_home1);
				menuSecondImageView.setImageResource(R.drawable.menu_agent_second1);
				break;
			default:
				return;
			}
		} else {
			menuHomeImageView.setImageResource(R.drawable.menu_home1);
			menuSecondImageView.setImageResource(R.drawable.menu_order1);
		}

		menuThirdImageView.setImageResource(R.drawable.menu_message1);
		menuFourthImageView.setImageResource(R.drawable.menu_my1);
	}

	/**
	 * 重置Menu text.
	 */
	private void resetMenuText() {
		// An idType above 3 leaves the labels unchanged.
		if (TycApplication.idType > 1) {
			switch (TycApplication.idType) {
			case 2:
				menuHomeText.setText(R.string.rece_menu_text_home);
				menuSecondText.setText(R.string.rece_menu_text_second);
				menuThirdText.setText(R.string.rece_menu_text_third);
				menuFourthText.setText(R.string.rece_menu_text_fourth);
				break;
			case 3:
				menuHomeText.setText(R.string.agent_menu_text_home);
				menuSecondText.setText(R.string.agent_menu_text_second);
				menuThirdText.setText(R.string.agent_menu_text_third);
				menuFourthText.setText(R.string.agent_menu_text_fourth);
				break;
			}
		} else {
			menuHomeText.setText(R.string.menu_text_home);
			menuSecondText.setText(R.string.menu_text_second);
			menuThirdText.setText(R.string.menu_text_third);
			menuFourthText.setText(R.string.menu_text_fourth);
		}
	}

	/**
	 * footer menu 设置选择.
	 * 
	 * @param index
	 *            底部菜单索引
	 */
	private void setTabSelection(int index, int subIndex, String redirectUrl) {
		// subIndex is handed to the page through onTabClickFunc; this.tabIndex records which tab
		// is selected. A new fragment gets redirectUrl before it is added. An existing one gets a
		// redirect, or a cache check when redirectUrl is empty. Index 4, and 5 from
		// getTabIndexByUrl, match no case, so only the selection is cleared and the header button
		// refreshed.
		clearCurrSelection();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		boolean currFragment = false;

		// On reselection, currFragment is true: hiding is skipped, and both checkPageCache and
		// onTabClickFunc are told that the tab was already selected.
		if (this.tabIndex == index) {
			currFragment = true;
		}

		hideFragments(fragmentTransaction, currFragment);

		this.tabIndex = index;

		int iconId = getMenuIconByTabIndex(index);

		switch (index) {
		case 0:
			headerTitleText.setText(R.string.menu_text_home);
			menuHomeImageView.setImageResource(iconId);
			menuHomeText.setTextColor(resources.getColor(R.color.main_tab_selected));

			// A newly created fragment gets redirectUrl before it is added. mH5View and
			// onTabClickFunc are not touched for it here, so JavaScript callbacks keep targeting
			// the previous page until setH5View is called.
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				homeFragment.redirectPageUrl(redirectUrl);
				fragmentTransaction.add(R.id.content, homeFragment);
			} else {
				fragmentTransaction.show(homeFragment);

				if (TextUtils.isEmpty(redirectUrl)) {
					homeFragment.checkPageCache(currFragment);
				} else {
					homeFragment.redirectPageUrl(redirectUrl);
				}

				mH5View = homeFragment.getH5View();

				onTabClickFunc(currFragment, subIndex);
			}

			mCurrentFragment = homeFragment;
			break;
		case 1:
			headerTitleText.setText(R.string.menu_text_second);
			menuSecondImageView.setImageResource(iconId);
			menuSecondText.setTextColor(resources.getColor(R.color.main_tab_selected));

			if (secondFragment == null) {
				secondFragment = new SecondFragment();
				secondFragment.redirectPageUrl(redirectUrl);
				fragmentTransaction.add(R.id.content, secondFragment);
			} else {
				fragmentTransaction.show(secondFragment);

				if (TextUtils.isEmpty(redirectUrl)) {
					secondFragment.checkPageCache(currFragment);
				} else {
					secondFragment.redirectPageUrl(redirectUrl);
				}

				mH5View = secondFragment.getH5View();

				onTabClickFunc(currFragment, subIndex);
			}

			mCurrentFragment = secondFragment;
			break;
		case 2:
			headerTitleText.setText(R.string.menu_text_third);

			menuThirdImageView.setImageResource(iconId);
			menuThirdText.setTextColor(resources.getColor(R.color.main_tab_selected));

			if (thirdFragment == null) {
				thirdFragment = new ThirdFragment();
				thirdFragment.redirectPageUrl(redirectUrl);
				fragmentTransaction.add(R.id.content, thirdFragment);
			} else {
				fragmentTransaction.show(thirdFragment);

				if (TextUtils.isEmpty(redirectUrl)) {
					thirdFragment.checkPageCache(currFragment);
				} else {
					thirdFragment.redirectPageUrl(redirectUrl);
				}

				mH5View = thirdFragment.getH5View();

				onTabClickFunc(currFragment, subIndex);
			}

			mCurrentFragment = thirdFragment;
			break;
		case 3:
			headerTitleText.setText(R.string.menu_text_fourth);

			menuFourthImageView.setImageResource(iconId);
			menuFourthText.setTextColor(resources.getColor(R.color.main_tab_selected));

			if (fourthFragment == null) {
				fourthFragment = new FourthFragment();
				fourthFragment.redirectPageUrl(redirectUrl);
				fragmentTransaction.add(R.id.content, fourthFragment);
			} else {
				fragmentTransaction.show(fourthFragment);

				if (TextUtils.isEmpty(redirectUrl)) {
					fourthFragment.checkPageCache(currFragment);
				} else {
					fourthFragment.redirectPageUrl(redirectUrl);
				}

				mH5View = fourthFragment.getH5View();

				onTabClickFunc(currFragment, subIndex);
			}

			mCurrentFragment = fourthFragment;
			break;
		}

		// Runs after tabIndex is updated, so the header button shows the new tab's entry from
		// headerBtnMap.
		updateRightBtn();

		// commitAllowingStateLoss lets a switch triggered from onNewIntent or a callback go
		// through even after the state has been saved, instead of throwing.
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 显示首页.
	 */
	private void showHomePage() {
		// initMenus selects the home tab first. callPageFunc then sends "onShow" only if mH5View
		// is already set; otherwise it sends nothing.
		initMenus();

		isInitFinished = true;
		TycApplication.isHomePageShown = true;
		isMainPageOk = true;

		callPageFunc("onShow", "", false);
	}

	/**
	 * 起始页.
	 */
	private void subWelCome() {
		showHomePage();
	}

	/**
	 * 切换menu功能.
	 */
	private void switchMenuFunc(String url, int subIndex, String redirectUrl) {
		// Unknown URLs select tab 0, so a redirect never leaves the current selection empty.
		setTabSelection(getTabIndexByUrl(url), subIndex, redirectUrl);
	}

	/**
	 * 返回键处理.
	 */
	private void toKeyEventBack() {
		// Back is swallowed until the home page has been shown, because onKeyDown always returns
		// true for this key. Priority runs as follows: first the fragment's pending dialog
		// function, cleared before it runs; then the page's keybackFunc, cleared after; then the
		// exit prompt. A second press while the exit warning shows quits; otherwise the warning
		// is shown.
		if (!isInitFinished) {
			return;
		}

		if (mCurrentFragment != null) {
			String keyDlback = mCurrentFragment.getKeybackDlFunc();
			if (!TextUtils.isEmpty(keyDlback)) {
				mCurrentFragment.clearKeybackDlFunc();
				mCurrentFragment.loadJavascript(keyDlback);
				return;
			}

			if (!TextUtils.isEmpty(keybackFunc)) {
				mCurrentFragment.loadJavascript(keybackFunc);
				keybackFunc = null;
				return;
			}
		}

		if (exitWarn != null) {
			if (exitWarn.isShow()) {
				exitWarn.cancelExitAppTimer();
				// Second press while the warning shows: its timer is cancelled and the app exits.
				ExitAppUtils.getInstance().exit(0);
			} else {
				exitWarn.setWarningInfo("再按一次退出程序", 0);
			}
		}
	}

	/**
	 * 更新右按钮显示.
	 */
	private void updateRightBtn() {
		// The entry for tabIndex supplies the text and an optional color, which must be a string
		// that Color.parseColor accepts, such as "#333333". A missing entry or an empty name hides
		// the button.
		JSONObject headerJson = headerBtnMap.get(tabIndex);
		String rightTitle = "";
		String rightcolor = "";
		if (headerJson != null) {
			rightTitle = headerJson.optString("name");
			rightcolor = headerJson.optString("color");
		}

		if (TextUtils.isEmpty(rightTitle)) {
			btn_right.setVisibility(View.GONE);
		} else {
			if (TextUtils.isEmpty(rightcolor)) {
				btn_right.setTextColor(resources.getColor(R.color.font_all_black));
			} else {
				btn_right.setTextColor(Color.parseColor(rightcolor));
			}

			btn_right.setText(rightTitle);
			btn_right.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 上传.
	 * 
	 * @param uploadFiles
	 * @param thumbUpload
	 */
	private void upload(final List<UploadFile> uploadFiles, final boolean thumbUpload) {
		if (uploadFiles == null || uploadFiles.size() == 0 || StringUtil.isEmpty(uploadUrl)) {
			mH5View.loadJavascript("syncPageContent('callback.uploadPic','')");
			return;
		}

		// The cancelable progress bar stays until the posted result below closes it.
		showProgressBar("上传中...", true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<FormFile> FormFiles = new Vector<FormFile>();

				for (UploadFile uploadFile : uploadFiles) {
					UploadFile pic = uploadFile;
					// With thumbUpload, each file is replaced by its thumbnail, and a file whose
					// thumbnail fails is skipped rather than uploaded.
					if (thumbUpload) {
						pic = PictureUtil.getThumImgPath(uploadFile.getFilePath());
						if (pic == null) {
							continue;
						}
					}

					// Each file becomes a form part named "img[]" with type image/jpeg.
					FormFile part = new FormFile(new File(pic.getFilePath()), "img[]", "image/jpeg");

					FormFiles.add(part);
				}

				String response = "";
				try {
					// If the post throws, response stays empty and the page receives "''".
					response = SocketHttpRequester.post(uploadUrl, null, FormFiles);
				} catch (Exception e) {
					e.printStackTrace();
				}

				final String responseMsg = response;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.closeProgressBar();

						if (!isFinished && mH5View != null) {
							String uploadData = "''";
							if (!TextUtils.isEmpty(responseMsg)) {
								try {
									// The response must parse as a JSON object. Only then are the
									// uploaded files deleted from disk; a response that is not
									// JSON keeps the files and the page receives "''".
									JSONObject retJson = new JSONObject(responseMsg);
									uploadData = retJson.toString();

									for (FormFile formFile : FormFiles) {
										formFile.getFile().delete();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							mH5View.loadJavascript("syncPageContent('callback.uploadPic'," + uploadData + ")");
						}
					}
				});
			}
		}).start();
	}

	private void uploadAvatar(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or camera stops here and the page gets no callback at all.
		if (resultCode == Activity.RESULT_CANCELED)
			return;

		List<UploadFile> fileList = null;

		// Dispatch: 101 with result 2 uploads the picked file; 102 (or any result code 102) goes
		// to cropping as 103; 103 with result 2 uploads the cropped file; 201 reads a list; 202,
		// 203 or a result code 202 reads the camera file. 201 with result 202 is therefore handled
		// as a camera capture.
		if (requestCode == 101 && resultCode == 2) {
			String uploadStr = data.getStringExtra("uploadFile");

			if (!TextUtils.isEmpty(uploadStr)) {
				fileList = new ArrayList<UploadFile>();
				UploadFile uploadFile = UploadFile.parseJsonStr(uploadStr);
				if (uploadFile != null) {
					fileList.add(uploadFile);
				}
			}
		} else if (requestCode == 102 || resultCode == 102) {
			String path = UtilTools.getShareCacheDir(Constant.DIR_CAMERA) + File.separator
					+ TycApplication.avatarFileName;

			// Cropping continues in a second round trip: the crop screen answers with request 103.
			cropPictureZoom(103, path);
			return;
		} else if (requestCode == 103) {
			if (resultCode != 2)
				return;

			String uploadStr = data.getStringExtra("uploadFile");

			if (!TextUtils.isEmpty(uploadStr)) {
				fileList = new ArrayList<UploadFile>();
				UploadFile uploadFile = UploadFile.parseJsonStr(uploadStr);
				if (uploadFile != null) {
					fileList.add(uploadFile);
				}
			}
		} else if (requestCode == 201 && resultCode != 202) {
			if (data == null) {
				return;
			}

			int upMode = data.getIntExtra("upMode", 0);

			String uploadStr = data.getStringExtra("uploadFiles");

			if (!TextUtils.isEmpty(uploadStr)) {
				fileList = new ArrayList<UploadFile>();
				try {
					JSONArray uploadFileArr = new JSONArray(uploadStr);
					for (int index = 0; index < uploadFileArr.length(); index++) {
						UploadFile uploadFile = UploadFile.parseJsonObject(uploadFileArr.getJSONObject(index));
						if (uploadFile != null) {
							fileList.add(uploadFile);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// upMode 1 returns the picked paths to the page without uploading.
			if (upMode == 1) {
				callbackPicPathInfo(fileList, false);
				return;
			}
		} else if (requestCode == 202 || resultCode == 202 || requestCode == 203) {
			int upMode = 0;
			if (data != null) {
				upMode = data.getIntExtra("upMode", 0);
			}

			// 203 comes from selectFromCamera with upMode 1, so only the path goes back, as a
			// thumbnail.
			if (requestCode == 203) {
				upMode = 1;
			}

			String path = UtilTools.getShareCacheDir(Constant.DIR_CAMERA) + File.separator
					+ TycApplication.avatarFileName;
			if (!TextUtils.isEmpty(path)) {
				fileList = new ArrayList<UploadFile>();
				fileList.add(new UploadFile(path));
			}

			if (upMode == 1) {// 仅仅回调文件
				callbackPicPathInfo(fileList, true);
				return;
			}

			// Camera uploads always send the thumbnail.
			upload(fileList, true);
			return;
		} else {
			return;
		}

		// Reached by 101, 103 and by 201 with upMode other than 1; these upload the files as they
		// are.
		upload(fileList, false);
	}

	/**
	 * 欢迎页面.
	 */
	private void welcome() {
		// Setting menuFlag first keeps initMenus from reading the stored preference.
		menuFlag = 0;
		subWelCome();
	}

	@Override
	public void callPageFunc(String method, String params, boolean containParam) {
		super.callPageFunc(method, params, containParam);

		if (mH5View != null && !StringUtil.isEmpty(method)) {
			if (StringUtil.isEmpty(params))
				params = "";

			// Three forms: with containParam and params, the params go in as raw JavaScript, as in
			// syncPageContent('m',{"a":1}); with containParam and empty params, null is sent;
			// otherwise params are quoted, so ("onShow","",false) becomes
			// syncPageContent('onShow','').
			if (containParam) {
				if (!TextUtils.isEmpty(params)) {
					mH5View.loadJavascript("syncPageContent('" + method + "'," + params + ")");
				} else {
					mH5View.loadJavascript("syncPageContent('" + method + "',null)");
				}
			} else {
				mH5View.loadJavascript("syncPageContent('" + method + "','" + params + "')");
			}
		}
	}

	/**
	 * footer menu 点击事件.
	 * 
	 * @param view
	 */
	public void doFooterMenuClick(View view) {
		if (isFinishing()) {
			return;
		}

		int id = view.getId();

		switch (id) {
		case R.id.main_menu_fifth:// 5
			// The fifth item maps to tab 4, for which setTabSelection only clears the selection
			// and refreshes the header button.
			setTabSelection(4, 0, null);
			break;
		case R.id.main_menu_fourth:// 4
			setTabSelection(3, 0, null);
			break;
		case R.id.main_menu_home:// 1
			setTabSelection(0, 0, null);
			break;
		case R.id.main_menu_second:// 2
			setTabSelection(1, 0, null);
			break;
		case R.id.main_menu_third:// 3
			setTabSelection(2, 0, null);
			break;
		}

		LogUtil.checkDevice();
	}

	public void doMyRightClick(View view) {
		if (mH5View != null) {
			// Tells the current page that the right header button was tapped; the button's text
			// and color come from updateHeaderBtn.
			mH5View.loadJavascript("syncPageContent('onRightBtnTap')");
		}
	}

	public void exit() {
		if (mH5View != null) {
			// Releases only the current tab's H5View.
			mH5View.recycle();
		}
	}

	@Override
	public void finish() {
		super.finish();
		mHandler.removeMessages(2);
	}

	public TyBaseFragment.H5InterfaceDelegate getH5Delegate() {
		return h5Delegate;
	}

	public void hideMask(boolean animation) {
		// If the mask is already gone, nothing happens. With animation, the mask stays visible
		// until shareout_0 ends.
		if (menu_mask.getVisibility() == View.GONE)
			return;

		menu_mask.clearAnimation();

		if (animation) {
			Animation menuAnim = AnimationUtils.loadAnimation(this, R.anim.shareout_0);
			menuAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menu_mask.setVisibility(View.GONE);
				}
			});
			menu_mask.setAnimation(menuAnim);
		} else {
			menu_mask.setVisibility(View.GONE);
		}
	}

	@Override
	public void netStateChanged() {
		super.netStateChanged();

		if (mH5View != null) {
			// Only the current page is told about the network change.
			mH5View.netStateChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the picker, camera and crop codes used by this class go to uploadAvatar.
		if (requestCode == 101 || requestCode == 102 || requestCode == 103 || requestCode == 201 || requestCode == 202
				|| requestCode == 203) {
			uploadAvatar(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ExitAppUtils.mainActivity = this;

		// If the app is not ready, the activity exits before any view is bound, so nothing below
		// runs.
		if (!TycApplication.isAppReady) {
			ExitAppUtils.getInstance().exit(0x63);
			return;
		}

		setContentView(R.layout.main_activity);

		// 保持沉浸式
		fullScreenMyPage(false, true);

		Intent intent = getIntent();
		if (intent != null) {
			idType = intent.getIntExtra("idType", 0);

			// The default is true here but false in onNewIntent, so a fresh launch checks the news
			// count unless the intent says otherwise.
			boolean isSwitch = intent.getBooleanExtra("isSwitch", true);
			if (isSwitch) {
				LogUtil.checkNewsNum();
			}
		}

		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		fragmentManager = getFragmentManager();
		resources = getResources();
		// headerBtnMap has to exist before welcome(), because tab selection reads it through
		// updateRightBtn.
		headerBtnMap = new HashMap<Integer, JSONObject>();

		initViews();

		initReceiverAndTips();
		welcome();
		checkLocPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Destroying the main screen ends the whole app through ExitAppUtils.
		ExitAppUtils.getInstance().exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toKeyEventBack();
			// Returning true consumes every Back press, so the activity never closes through the
			// default handling; only toKeyEventBack can exit.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			boolean isSwitchUser = intent.getBooleanExtra("isSwitch", false);
			if (isSwitchUser) {
				// On a user switch the new idType goes to both the field and TycApplication before
				// any page is reset, because resetMenuText and setTabSelection read
				// TycApplication.idType.
				TycApplication.idType = idType = intent.getIntExtra("idType", idType);

				if (homeFragment != null) {
					homeFragment.resetPageContent(0);
				}

				if (secondFragment != null) {
					secondFragment.resetPageContent(0);
				}

				if (thirdFragment != null) {
					thirdFragment.resetPageContent(0);
				}

				if (fourthFragment != null) {
					fourthFragment.resetPageContent(0);
				}

				if (fifthFragment != null) {
					fifthFragment.resetPageContent(0);
				}

				keybackFunc = null;

				hideMask(false);

				resetMenuText();

				// Only idType 3 keeps the team badge; for other types it is hidden until the next
				// count update.
				if (idType != 3 && mainTeamNoticeView != null) {
					mainTeamNoticeView.setVisibility(View.GONE);
				}

				// Reselecting home also runs clearCurrSelection, which loads the icons for the new
				// idType.
				setTabSelection(0, 0, null);
			} else {
				boolean redirect = intent.getBooleanExtra("isRedirect", false);
				String data = intent.getStringExtra("data");
				// data uses the same {"url","subIndex","toUrl"} shape as redirectToHome, but here
				// the switch also happens when the target tab is already selected.
				if (redirect && !TextUtils.isEmpty(data)) {
					try {
						JSONObject ds = new JSONObject(data);
						int subIndex = ds.optInt("subIndex");

						String url = ds.optString("url");
						String toUrl = ds.optString("toUrl");

						switchMenuFunc(url, subIndex, toUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no logged-in user, both badges are hidden whatever counts they last showed.
		if (mainNoticeView != null && TextUtils.isEmpty(TycApplication.loginUserId)) {
			mainNoticeView.setVisibility(View.GONE);
			if (mainTeamNoticeView != null) {
				mainTeamNoticeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets every existing page the same way a user switch does, but keeps the selected tab.
	 */
	public void resetLoading() {
		if (homeFragment != null) {
			homeFragment.resetPageContent(0);
		}

		if (secondFragment != null) {
			secondFragment.resetPageContent(0);
		}

		if (thirdFragment != null) {
			thirdFragment.resetPageContent(0);
		}

		if (fourthFragment != null) {
			fourthFragment.resetPageContent(0);
		}

		if (fifthFragment != null) {
			fifthFragment.resetPageContent(0);
		}

		keybackFunc = null;

		hideMask(false);
	}

	public void setH5View(H5View h5View) {
		mH5View = h5View;
	}

	public void showMask(boolean animation) {
		if (menu_mask.getVisibility() == View.VISIBLE)
			return;

		menu_mask.clearAnimation();

		if (animation) {
			// The mask is made visible before sharein_0 starts, so the animation plays on a
			// visible view.
			Animation menuAnim = AnimationUtils.loadAnimation(this, R.anim.sharein_0);
			menuAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menu_mask.setVisibility(View.VISIBLE);
				}
			});

			menu_mask.setVisibility(View.VISIBLE);
			menu_mask.setAnimation(menuAnim);
		} else {
			menu_mask.setVisibility(View.VISIBLE);
		}
	}

	public void updateUserNotice(MsgInfo msgInfo) {
		if (mainNoticeView != null) {
			// The update goes through mHandler code 14, so it may be called from any thread. A
			// null msgInfo clears both badges. For idType 3 the second badge shows team counts;
			// for any other idType it shows order counts.
			Message msg = new Message();
			msg.what = 14;

			if (msgInfo != null) {
				msg.arg1 = msgInfo.getImNums();

				if (TycApplication.idType == 3) {// 代理商
					msg.arg2 = msgInfo.getTeamNums();// 我的团队
				} else {
					msg.arg2 = msgInfo.getOrderNums();// 订单
				}
			} else {
				msg.arg1 = 0;
				msg.arg2 = 0;
			}

			mHandler.sendMessage(msg);
		}
	}
}
