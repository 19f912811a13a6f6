package club.zaltenor.gbdate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;

import cbc.ali.util.ExitAppUtils;

import cn.elveza.frame.TyBaseFragment;
import cn.elveza.view.H5View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

import zgzj.tykj.ui.MainActivity;
import zgzj.tykj.ui.MyH5Activity;

/**
 * Runs each test against the backend stand-in at the app's server_base_url, with the app's
 * process-wide state as a fresh process has it (the test JVM keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static BackendServer server;

	protected BackendServer backend;

	@Before
	public void startProcess() throws Exception {
		synchronized (AppTestBase.class) {
			if (server == null) {
				String base = RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
				server = BackendServer.start(Uri.parse(base).getPort());
			}
		}
		backend = server;
		TycApplication.isStarted = false;
		TycApplication.guideShowing = false;
		TycApplication.idType = 0;
		TycApplication.isOneKeyConfigLoaded = false;
		ExitAppUtils.mainActivity = null;
	}

	/**
	 * The main screen as the splash opens it for a user type, on a 750 px wide screen (the
	 * design width the sizes are scaled from).
	 */
	protected static MainActivity launchMain(int idType) {
		TycApplication.idType = idType;
		TycApplication.screenWidth = 750;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("idType", idType);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	protected static WebView web(TyBaseFragment fragment) {
		return fragment.getH5View().getWebView();
	}

	protected static String lastUrl(TyBaseFragment fragment) {
		return shadowOf(web(fragment)).getLastLoadedUrl();
	}

	protected static String lastJs(TyBaseFragment fragment) {
		return shadowOf(web(fragment)).getLastEvaluatedJavascript();
	}

	/** Every script the page was given, oldest first. */
	protected static List<String> scripts(WebView web) {
		return ((RecordingWebView) Shadow.extract(web)).scripts;
	}

	protected static List<String> scripts(TyBaseFragment fragment) {
		return scripts(web(fragment));
	}

	/** The object the tab's page calls, as the page finds it. */
	protected static TyBaseFragment.H5Interface bridge(TyBaseFragment fragment) {
		return (TyBaseFragment.H5Interface) shadowOf(web(fragment)).getJavascriptInterface(H5View.JS_INTERFACE_NAME);
	}

	protected static WebView pageView(MyH5Activity window) {
		return ((H5View) window.findViewById(R.id.myH5View)).getWebView();
	}

	/** The object a window's page calls, as the page finds it. */
	protected static MyH5Activity.H5Interface page(MyH5Activity window) {
		return (MyH5Activity.H5Interface) shadowOf(pageView(window)).getJavascriptInterface(H5View.JS_INTERFACE_NAME);
	}

	/** Lets background requests finish and runs what they posted to the main thread. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
