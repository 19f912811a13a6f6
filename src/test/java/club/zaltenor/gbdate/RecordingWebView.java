package club.zaltenor.gbdate;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script a page was given, not only the last (robolectric.properties names it). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public final List<String> scripts = new ArrayList<String>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		super.evaluateJavascript(script, callback);
	}
}
