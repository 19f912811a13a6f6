package cn.elveza.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cbc.ali.util.MyUrlHelper;
import cbc.ali.util.NetworkUtils;
import cbc.ali.util.ServerResoure;

import club.zaltenor.gbdate.TycApplication;

/**
 * The page view of every screen: a WebView with JavaScript on, inside a pull-down refresh that
 * reloads the page when enabled. Pages reach the shell through one JavaScript interface name.
 */
public class H5View extends SwipeRefreshLayout {
	/** The name under which every page finds the shell's interface object. */
	public static final String JS_INTERFACE_NAME = "appJsInterface";

	/** Set once the page reported its data loaded; netStateChanged reloads pages without it. */
	public boolean isPageDataFinished;

	private WebView mWebView;
	private H5ViewListener mListener;

	public interface H5ViewListener {
		void onProgressChanged(WebView view, int newProgress);

		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		void shouldOverrideUrlLoading(WebView view, String url);

		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	public H5View(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public H5View(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWebView = new WebView(context);
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mListener != null) {
					mListener.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) {
					mListener.onPageFinished(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (MyUrlHelper.isAllowUrl(url)) {
					if (mListener != null) {
						mListener.shouldOverrideUrlLoading(view, url);
					}
					return false;
				}
				// Other schemes (tel:, app links) go to the app that handles them.
				try {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mListener != null) {
					mListener.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mListener != null) {
					mListener.onProgressChanged(view, newProgress);
				}
			}
		});
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		setEnabled(false);
	}

	public WebView getWebView() {
		return mWebView;
	}

	public void setH5ViewListener(H5ViewListener listener) {
		mListener = listener;
	}

	@SuppressLint("JavascriptInterface")
	public void setJsInterface(Object jsInterface) {
		mWebView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
	}

	/**
	 * Loads the page when its URL is allowed (MyUrlHelper.isAllowUrl); other URLs are ignored.
	 */
	public void loadUrl(String url, boolean pullDownEnabled) {
		if (url == null || !MyUrlHelper.isAllowUrl(url)) {
			return;
		}
		isPageDataFinished = false;
		setPullDownEnabled(pullDownEnabled);
		mWebView.loadUrl(url);
	}

	public void loadData(String html) {
		isPageDataFinished = false;
		mWebView.loadDataWithBaseURL(ServerResoure.getBaseUrl(), html, "text/html", "utf-8", null);
	}

	/**
	 * Runs the script in the page, on the main thread.
	 */
	public void loadJavascript(final String javascript) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					loadJavascript(javascript);
				}
			});
			return;
		}
		if (mWebView != null) {
			mWebView.evaluateJavascript(javascript, null);
		}
	}

	public void reload() {
		if (mWebView != null) {
			isPageDataFinished = false;
			mWebView.reload();
		}
	}

	/**
	 * Reloads a page whose data never finished once there is a network again.
	 */
	public void netStateChanged() {
		if (!isPageDataFinished && TycApplication.networkType != NetworkUtils.NETWORK_NONE) {
			reload();
		}
	}

	public void setPullDownEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	/**
	 * 1 shows the refresh spinner, 0 hides it.
	 */
	public void setRefreshing(int state) {
		setRefreshing(state == 1);
	}

	/**
	 * Frees the WebView; the view loads nothing after this.
	 */
	public void recycle() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
			removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}
}
