/*
 * Shows one web page in its own window, with a header whose title and visibility come from the
 * starting intent. A relative url is first turned into a full server address. The page is loaded
 * into an H5View, which exposes an H5Interface object to the page's script. Most bridge calls are
 * moved to the UI thread before they touch views, the activity or login state. A WeChat login
 * receiver is registered in onCreate and must be unregistered in onDestroy. Both the back key and
 * the header's back button go through doMyBack, so a back function the page registered is used
 * once before the window can close.
 */
package zgzj.tykj.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cbc.ali.util.Constant;
import cbc.ali.util.LogUtil;
import cbc.ali.util.ServerResoure;
import cbc.ali.weixin.WeixinApi;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.view.H5View;

import org.json.JSONObject;

/**
 * A window for one page, opened by openNewPageFunc. The page can close it and hand a callback to
 * the page that opened it (receFlag), and it reaches the one-key login calls of BaseActivity.
 */
public class MyH5Activity extends BaseActivity {
	private H5View mH5View;
	/**
	 * Comes from the opener's intent and is sent back unchanged in the close broadcast that
	 * closePage sends, along with the method to run.
	 */
	private String receFlag;
	/** 页面注册的返回键函数 */
	private String keybackFunc;

	/** WeChat login answers (the one-key page's WeChat button) for this window's own request. */
	private final BroadcastReceiver wxLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The WeChat answer broadcast reaches every registered receiver, so an answer is
			// handled only when the flag kept by WeixinApi equals this window's toString();
			// answers to other screens' requests are dropped.
			if (!MyH5Activity.this.toString().equals(WeixinApi.getInstance().getReceFlag())) {
				return;
			}
			wxLoginResult(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_h5_activity);
		Intent intent = getIntent();
		receFlag = intent.getStringExtra("receFlag");
		// showHeader defaults to true, so the header is hidden only when the opener explicitly
		// passes false.
		if (!intent.getBooleanExtra("showHeader", true)) {
			findViewById(R.id.h5_header).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.h5_title)).setText(intent.getStringExtra("title"));
		mH5View = (H5View) findViewById(R.id.myH5View);
		mH5View.setJsInterface(new H5Interface());
		String url = intent.getStringExtra("url");
		// Only a url that does not start with "http" is resolved, for example "home/detail.htm"
		// becomes the server base plus that path and the common query; absolute http or https urls
		// and an empty url are loaded as given.
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			url = ServerResoure.getUrl(url);
		}
		mH5View.loadUrl(url, intent.getBooleanExtra("pullDownEnabled", false));
		// The receiver is held by the application-wide LocalBroadcastManager, which outlives this
		// window; the unregister in onDestroy is what releases it.
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(wxLoginReceiver,
				new IntentFilter(Constant.ACTION_WEIXIN_LOGIN));
	}

	@Override
	public void callPageFunc(String method, String params, boolean containParam) {
		// Nothing is sent before the view exists or when no page method is named.
		if (mH5View == null || TextUtils.isEmpty(method)) {
			return;
		}
		// With containParam, params goes in as a raw script expression, or null when it is empty:
		// "onTabClick" and "{\"a\":1}" give syncPageContent('onTabClick',{"a":1}). Without it,
		// params is quoted as a string, and null becomes '': params "x" gives
		// syncPageContent('onTabClick','x').
		String arg = containParam ? (TextUtils.isEmpty(params) ? "null" : params) : "'" + (params == null ? "" : params) + "'";
		mH5View.loadJavascript("syncPageContent('" + method + "'," + arg + ")");
	}

	@Override
	public void netStateChanged() {
		// Forwarded to the page view; TyNetStateReceiver calls this on the front screen after a
		// connectivity change.
		mH5View.netStateChanged();
	}

	/**
	 * The page's back function runs when it registered one; otherwise the window closes.
	 */
	public void doMyBack(View view) {
		if (TextUtils.isEmpty(keybackFunc)) {
			finish();
		} else {
			// The function is cleared before it runs, so it is used only once. The page must call
			// setKeybackFunc again, or the next back closes the window.
			String func = keybackFunc;
			keybackFunc = null;
			mH5View.loadJavascript(func);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, so the default back handling never finishes the window on
		// its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doMyBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before the page view is recycled and the activity is torn
		// down.
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(wxLoginReceiver);
		mH5View.recycle();
		super.onDestroy();
	}

	public class H5Interface {
		/**
		 * Closes the window; method runs in the page that opened it.
		 */
		@JavascriptInterface
		public void closePage(final String method) {
			// The close broadcast goes out before finish(), while receFlag and method are still at
			// hand for the opener.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Constant.ACTION_PAGECLOSE_RESULT);
					intent.putExtra("receFlag", receFlag);
					intent.putExtra("method", method);
					LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
					finish();
				}
			});
		}

		/**
		 * Hands params (url, toUrl, subIndex) to the main screen as a redirect, as the tab bridge's
		 * redirectToHome does, and closes the window.
		 */
		@JavascriptInterface
		public void redirectToHome(final String params) {
			// params is handed over unparsed; MainActivity reads it from "data" once it sees
			// isRedirect, and this window then finishes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(MyH5Activity.this, MainActivity.class);
					intent.putExtra("isRedirect", true);
					intent.putExtra("data", params);
					startActivity(intent);
					finish();
				}
			});
		}

		@JavascriptInterface
		public void setKeybackFunc(String functionName) {
			// Stored without a thread hop and read later on the UI thread by doMyBack.
			keybackFunc = functionName;
		}

		@JavascriptInterface
		public void checkOneKeyLogin(final boolean isShowPage, final int pageType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyH5Activity.this.checkOneKeyLogin(isShowPage, pageType);
				}
			});
		}

		@JavascriptInterface
		public void upLoginInfoConfig(String json) {
			// Unlike its neighbours, this is forwarded directly on the bridge thread.
			MyH5Activity.this.upLoginInfoConfig(json);
		}

		@JavascriptInterface
		public void hideLoginLoading() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyH5Activity.this.hideLoginLoading();
				}
			});
		}

		@JavascriptInterface
		public void quitOneKeyLoginPage() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyH5Activity.this.quitOneKeyLoginPage();
				}
			});
		}

		@JavascriptInterface
		public void login(String params) {
			// Empty params are ignored. Text that is not a JSON object is logged and dropped, so
			// LogUtil.login is never reached with it.
			if (TextUtils.isEmpty(params)) {
				return;
			}
			try {
				// The JSON is parsed on the bridge thread, and only the login itself runs on the
				// UI thread.
				final JSONObject json = new JSONObject(params);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtil.login(json);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void logout() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.logout();
				}
			});
		}
	}
}
