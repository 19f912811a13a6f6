/*
 * Drives MainActivity through its tabs, header, back key, broadcasts and the script bridge objects
 * the pages see, then checks the urls loaded and the scripts sent back to pages. Bridge objects
 * are taken from each WebView via the helpers in AppTestBase, and settle() lets requests to the
 * local backend finish before asserting. A bridge call that starts MainActivity again is handed
 * over with deliver(), as a new intent to the existing screen.
 */
package zgzj.tykj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cbc.ali.util.LogUtil;
import cbc.ali.util.UserUtil;

import club.zaltenor.gbdate.AppTestBase;
import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.frame.TyBaseFragment;

import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestBase {
	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper runs the fragment switch and other posted work before the test looks
	 * at the result.
	 */
	private static void tap(MainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void tabsLoadTheirPagesAndTellThePageOfATap() {
		MainActivity main = launchMain(1);
		assertTrue(lastUrl(main.homeFragment).startsWith(backend.baseUrl() + "home/index.htm?vncode="));
		assertEquals(string(R.string.menu_text_home), text(main, R.id.main_header_title));

		// Switching to the second tab loads its own page and hides the home fragment.
		tap(main, R.id.main_menu_second);
		assertTrue(lastUrl(main.secondFragment).startsWith(backend.baseUrl() + "home/generalOrder.htm?"));
		assertEquals(string(R.string.menu_text_second), text(main, R.id.main_header_title));
		assertTrue(main.homeFragment.isHidden());

		// The first tap switches back and tells the page false,0; the second tap on the tab
		// already shown sends true,0, which must be the last script.
		tap(main, R.id.main_menu_home);
		tap(main, R.id.main_menu_home);
		List<String> scripts = scripts(main.homeFragment);
		assertTrue(scripts.contains("syncPageContent('onTabClick',false,0)"));
		assertEquals("a second tap on the shown tab", "syncPageContent('onTabClick',true,0)", scripts.get(scripts.size() - 1));
	}

	@Test
	public void aFailedLoadShowsTheFailureViewAndReloadTriesAgain() {
		MainActivity main = launchMain(1);
		WebView web = web(main.homeFragment);
		View page = main.homeFragment.getView();
		TycApplication.networkType = 0;
		// Reports a load error for the current url as the WebViewClient would receive it, with
		// networkType 0. Waiting 1300 ms lets the failure view appear.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", lastUrl(main.homeFragment));
		settle(1300);

		assertEquals(View.VISIBLE, page.findViewById(R.id.myFailView).getVisibility());
		assertEquals(string(R.string.net_exception_slow), ((TextView) page.findViewById(R.id.myFailText)).getText().toString());

		// The reload button calls WebView.reload exactly once, hides the failure view, and
		// afterwards the one-key settings are marked loaded.
		page.findViewById(R.id.myReloadBtn).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(View.GONE, page.findViewById(R.id.myFailView).getVisibility());
		settle(500);
		assertTrue("the reload fetches the one-key settings", TycApplication.isOneKeyConfigLoaded);
	}

	@Test
	public void thePageSetsTheHeaderButtonAndHearsItsTap() throws Exception {
		MainActivity main = launchMain(1);
		final TyBaseFragment.H5Interface page = bridge(main.homeFragment);
		// The title update is called from a separate thread, as the WebView's bridge thread would
		// call it. join plus settle lets the posted UI work run.
		Thread javaBridge = new Thread(new Runnable() {
			@Override
			public void run() {
				page.updateHeaderTitle("订单详情");
			}
		});
		javaBridge.start();
		javaBridge.join();
		settle(100);
		TextView title = (TextView) main.findViewById(R.id.main_header_title);
		assertEquals("订单详情", title.getText().toString());

		// The color "#ff0000" is parsed with full alpha, giving 0xffff0000.
		bridge(main.homeFragment).updateHeaderBtn("{\"name\":\"编辑\",\"color\":\"#ff0000\"}");
		TextView button = (TextView) main.findViewById(R.id.btn_right);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("编辑", button.getText().toString());
		assertEquals(0xffff0000, button.getCurrentTextColor());

		// Tapping the button sends onRightBtnTap with no argument.
		button.performClick();
		assertEquals("syncPageContent('onRightBtnTap')", lastJs(main.homeFragment));

		// Switching tabs hides the page-set button and restores that tab's default title.
		tap(main, R.id.main_menu_second);
		assertEquals("another tab has no button", View.GONE, button.getVisibility());
		assertEquals("a tab sets its own title", main.getString(R.string.menu_text_second), title.getText().toString());
	}

	@Test
	public void badgesShowTheSignedInUsersCounts() {
		MainActivity main = launchMain(1);
		TextView message = (TextView) main.findViewById(R.id.main_message_notice);
		TextView team = (TextView) main.findViewById(R.id.main_team_notice);

		// The backend answers this user with more than 99 messages and no orders. The badge shows
		// "99+" at 48 px, one and a half times the 32 px single-count width; screenWidth 750 is
		// the design width, so these sizes are unscaled.
		UserUtil.setUser(main, "10003,c3d4e5f6a1b2", "", "");
		bridge(main.homeFragment).checkNewsNum();
		settle(500);
		assertEquals("99+", message.getText().toString());
		assertEquals("a 99+ badge is half as wide again", 48, message.getLayoutParams().width);
		assertEquals("no orders for this user", View.GONE, team.getVisibility());

		// For user 10001 the badge shows 3 at 32 px, and the orders badge shows 5.
		UserUtil.setUser(main, "10001,a1b2c3d4e5f6", "", "");
		bridge(main.homeFragment).checkNewsNum();
		settle(500);
		assertEquals("3", message.getText().toString());
		assertEquals(32, message.getLayoutParams().width);
		assertEquals("5", team.getText().toString());

		// With no signed-in user, onResume hides both badges.
		UserUtil.clearUserInfo(main);
		main.onResume();
		assertEquals(View.GONE, message.getVisibility());
		assertEquals(View.GONE, team.getVisibility());
	}

	@Test
	public void backRunsThePagesBackFunctionsThenWarnsThenExits() {
		MainActivity main = launchMain(1);
		// Back first runs the layer function, then the page's back function; each call replaces
		// lastJs.
		bridge(main.homeFragment).setKeybackDlFunc("closeLayer()");
		bridge(main.homeFragment).setKeybackFunc("goBack()");

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("closeLayer()", lastJs(main.homeFragment));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("goBack()", lastJs(main.homeFragment));

		// With no page functions left, the third press only warns and the fourth finishes and
		// kills the process.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** What a page started, handed to the main screen as Android does for a singleTask screen. */
	private static void deliver(ActivityController<MainActivity> controller, Intent started) {
		// Only an intent aimed at MainActivity may be delivered, through newIntent on the existing
		// screen.
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		controller.newIntent(started);
		settle(100);
	}

	@Test
	public void thePageSwitchesTheUserTypeToThatTypesPagesAndMenu() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("idType", 1));
		// Set by hand because launchMain, which normally sets it, is not used here.
		TycApplication.idType = 1;
		MainActivity main = controller.setup().get();
		settle(100);

		// Switching to type 2 restarts the main screen. Once delivered, home loads recehome and
		// the second menu label changes; type 3 does the same with agenthome, where the second tab
		// opens myTeam.
		bridge(main.homeFragment).switchIdType(2);
		deliver(controller, shadowOf(main).getNextStartedActivity());
		assertTrue(lastUrl(main.homeFragment).startsWith(backend.baseUrl() + "recehome/index.htm?"));
		assertEquals(string(R.string.rece_menu_text_second), text(main, R.id.menu_text_second));

		bridge(main.homeFragment).switchIdType(3);
		deliver(controller, shadowOf(main).getNextStartedActivity());
		assertTrue(lastUrl(main.homeFragment).startsWith(backend.baseUrl() + "agenthome/index.htm?"));
		assertEquals(string(R.string.agent_menu_text_second), text(main, R.id.menu_text_second));
		tap(main, R.id.main_menu_second);
		assertTrue(lastUrl(main.secondFragment).startsWith(backend.baseUrl() + "agenthome/myTeam.htm?"));
	}

	@Test
	public void aWindowsRedirectOpensItsTabOnTheGivenPage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("idType", 1));
		MainActivity main = controller.setup().get();
		settle(100);
		// openNewWin starts MyH5Activity, and the window is built from exactly that started
		// intent.
		bridge(main.homeFragment).openNewWin("{\"url\":\"home/detail.htm\"}");
		MyH5Activity window = Robolectric.buildActivity(MyH5Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// The window finishes. Its redirect opens the third tab at toUrl, with the common query
		// joined by "&" after box=2.
		page(window).redirectToHome("{\"url\":\"home/message.htm\",\"toUrl\":\"home/message.htm?box=2\"}");
		assertTrue(window.isFinishing());
		deliver(controller, shadowOf(window).getNextStartedActivity());
		assertTrue(lastUrl(main.thirdFragment).startsWith(backend.baseUrl() + "home/message.htm?box=2&vncode="));

		// A tab's own redirect switches to the fourth tab in place; it needs no new intent, only
		// settle.
		bridge(main.thirdFragment).redirectToHome("{\"url\":\"home/my.htm\"}");
		settle(100);
		assertTrue(lastUrl(main.fourthFragment).startsWith(backend.baseUrl() + "home/my.htm?"));
		assertEquals(string(R.string.menu_text_fourth), text(main, R.id.main_header_title));

		// subIndex 3 reaches the home page as onTabClick false,3.
		bridge(main.fourthFragment).redirectToHome("{\"url\":\"home/index.htm\",\"type\":9,\"subIndex\":3}");
		assertEquals("the page hears the sub-index", "syncPageContent('onTabClick',false,3)", lastJs(main.homeFragment));
	}

	@Test
	public void smallBridgeCallsReachTheShell() throws Exception {
		MainActivity main = launchMain(1);
		TyBaseFragment.H5Interface page = bridge(main.homeFragment);
		page.copyToClipboard("INVITE-42");
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		JSONObject info = new JSONObject(page.getAppInfo());
		assertEquals(main.getPackageName(), info.getString("pkg"));
		assertEquals(1, info.getInt("idType"));
		// With nothing set, the effect id is empty and the page is reported as "show".
		assertEquals("", page.getEffectId());
		assertEquals("show", page.checkPageResume());

		// callPhone starts an intent with tel: data. sendSms parses JSON into smsto: data, with
		// the content in sms_body.
		page.callPhone("10086");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals("tel:10086", dial.getDataString());
		page.sendSms("{\"tel\":\"10086\",\"content\":\"hi\"}");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));

		page.setPullDownEnabled(true);
		assertTrue(main.homeFragment.getH5View().isEnabled());
		page.setRefreshing(true);
		assertTrue(main.homeFragment.getH5View().isRefreshing());

		page.showProgressBar("稍等", false);
		assertTrue(main.isProgressBarVisible);
		page.closeProgressBar();
		assertFalse(main.isProgressBarVisible);

		page.closePageLoading(true);
		assertTrue(main.homeFragment.getH5View().isPageDataFinished);
	}

	@Test
	public void aNetworkChangeReloadsAPageWhoseDataNeverArrived() {
		MainActivity main = launchMain(1);
		WebView web = web(main.homeFragment);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi becomes the active network, so the receiver stores type 4. The home page, whose
		// data has not arrived yet, is reloaded once.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(100);
		assertEquals(4, TycApplication.networkType);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// Once the page reports its data finished, a further connectivity change does not reload
		// it, and the count stays at 1.
		bridge(main.homeFragment).closePageLoading(true);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(100);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void theDeviceIsRegisteredOnceAndThePageGetsItsIds() {
		MainActivity main = launchMain(1);
		int before = backend.received("pvuv/check_device.do").size();
		// Device registration is attempted only once isInitialized is true.
		TycApplication.isInitialized = true;
		LogUtil.checkDevice();
		settle(500);

		int devuid = TycApplication.devUid;
		assertTrue(devuid > 0 && TycApplication.chlUid > 0);
		assertEquals(devuid, main.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).getInt("devuid", 0));
		// The first registration sends devuid "0". The returned ids are kept in memory and in the
		// DeviceInfo preferences, and the page's last script passes them through syncDeviceInfo.
		assertEquals("0", backend.received("pvuv/check_device.do").get(before).form.get("devuid"));
		List<String> scripts = scripts(main.homeFragment);
		String told = scripts.get(scripts.size() - 1);
		assertTrue(told, told.startsWith("syncPageContent('syncDeviceInfo','{") && told.contains("\"devuid\":" + devuid));

		int requests = backend.received("pvuv/check_device.do").size();
		// A device that already has a devuid sends no second registration request.
		LogUtil.checkDevice();
		settle(200);
		assertEquals("a registered device is not sent again", requests, backend.received("pvuv/check_device.do").size());
	}
}
