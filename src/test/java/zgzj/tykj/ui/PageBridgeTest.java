/*
 * Robolectric tests that drive the home page's script bridge and check what each call leads to:
 * dialogs, new windows, QR codes, location fixes, permission screens and app updates. Each test
 * launches MainActivity, calls the bridge of its home fragment, and plays the part of the screens,
 * services and dialogs the call starts. It does this by rebuilding started intents as activities
 * or services, clicking dialog buttons and feeding results back. Answers are checked on the
 * scripts the home page is told to run and on the requests the test backend received.
 */
package zgzj.tykj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Request;

import cbc.ali.tip.QgH5Dialog;
import cbc.ali.util.Constant;
import cbc.ali.util.MarketUtil;
import cbc.ali.util.UserUtil;
import cbc.ali.util.UtilTools;

import club.zaltenor.gbdate.AppTestBase;
import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.frame.TyBaseFragment;
import cn.elveza.view.H5View;

import com.google.zxing.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zgzj.tykj.service.TyeOutterService;

public class PageBridgeTest extends AppTestBase {
	private static String last(List<String> scripts) {
		// The newest script is at the end; an empty list throws IndexOutOfBoundsException, so
		// callers use this only after a script is expected.
		return scripts.get(scripts.size() - 1);
	}

	/** Calls the page interface of a dialog's page, as its page would. */
	private static void callDialogPage(Dialog dialog, String method, Object... args) throws Exception {
		// The dialog's page is found by view id, and its script interface is taken from the shadow
		// web view under the name H5View registers it with.
		H5View page = (H5View) dialog.findViewById(R.id.myPopH5View);
		Object js = shadowOf(page.getWebView()).getJavascriptInterface(H5View.JS_INTERFACE_NAME);
		// Every declared method with the given name is invoked reflectively with the same
		// arguments; if none matches, nothing is called. setAccessible lets this reach an
		// interface class that is not public.
		for (Method m : js.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(js, args);
			}
		}
		// The dialog's reaction is checked right after this returns, so the wait belongs to the
		// helper rather than to each caller.
		settle(600);
	}

	@Test
	public void pageDialogsShowTheirPageAndHandTheirAnswerBack() throws Exception {
		MainActivity main = launchMain(1);
		TyBaseFragment home = main.homeFragment;

		// HTML content is loaded as data into the dialog's web view, not as a URL.
		bridge(home).showCustomDialog("<p>choose</p>");
		Dialog html = ShadowDialog.getLatestDialog();
		H5View htmlPage = (H5View) html.findViewById(R.id.myPopH5View);
		assertEquals("<p>choose</p>", shadowOf(htmlPage.getWebView()).getLastLoadDataWithBaseURL().data);
		// Passing a script back closes the dialog and runs that script on the page that opened it.
		callDialogPage(html, "callParentJsFunc", "syncPageContent('picked','2')");
		assertFalse(html.isShowing());
		assertEquals("syncPageContent('picked','2')", last(scripts(home)));

		// A relative path gets the backend's base URL in front and a query string after it, hence
		// the check on the "?" prefix.
		bridge(home).showUrlDialog("home/pick.htm", 2);
		Dialog url = ShadowDialog.getLatestDialog();
		String loaded = shadowOf(((H5View) url.findViewById(R.id.myPopH5View)).getWebView()).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith(backend.baseUrl() + "home/pick.htm?"));
		// Dismissing from inside the page also tells the opener, which receives the dialog.dismiss
		// callback.
		callDialogPage(url, "dismissDialog");
		assertFalse(url.isShowing());
		assertEquals("syncPageContent('dialog.dismiss')", last(scripts(home)));

		// The same dialog object is shown twice so that the second dismissal is checked on a
		// dialog that was already closed once.
		QgH5Dialog again = new QgH5Dialog(main, null);
		again.show("<p>one</p>", 0);
		callDialogPage(ShadowDialog.getLatestDialog(), "dismissDialog");
		again.show("<p>two</p>", 0);
		Dialog second = ShadowDialog.getLatestDialog();
		callDialogPage(second, "dismissDialog");
		assertFalse("a dialog shown again closes again", second.isShowing());
	}

	@Test
	public void aNewWindowHandsItsCallbackToThePageThatOpenedIt() {
		MainActivity main = launchMain(1);
		// The window's title comes from the JSON options and is checked on the h5_title view
		// below.
		bridge(main.homeFragment).openNewWin("{\"url\":\"home/detail.htm\",\"title\":\"详情\"}");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The intent the main screen started is built into the real window, so the window sees the
		// same extras the bridge put in.
		MyH5Activity window = Robolectric.buildActivity(MyH5Activity.class, intent).setup().get();
		H5View page = (H5View) window.findViewById(R.id.myH5View);
		assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().startsWith(backend.baseUrl() + "home/detail.htm?"));
		assertEquals("详情", ((TextView) window.findViewById(R.id.h5_title)).getText().toString());

		MyH5Activity.H5Interface js = (MyH5Activity.H5Interface) shadowOf(page.getWebView()).getJavascriptInterface(H5View.JS_INTERFACE_NAME);
		// Closing the page hands its script to the page that opened the window; idling the main
		// looper lets the posted work run before the checks.
		js.closePage("syncPageContent('refresh')");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(window.isFinishing());
		assertEquals("syncPageContent('refresh')", last(scripts(main.homeFragment)));

		// A window whose receFlag names another screen: its closing script must not reach the home
		// page, so the last script stays the earlier refresh.
		MyH5Activity other = Robolectric.buildActivity(MyH5Activity.class,
				new Intent().putExtra("url", "home/other.htm").putExtra("receFlag", "another screen")).setup().get();
		H5View otherPage = (H5View) other.findViewById(R.id.myH5View);
		((MyH5Activity.H5Interface) shadowOf(otherPage.getWebView()).getJavascriptInterface(H5View.JS_INTERFACE_NAME))
				.closePage("syncPageContent('notMine')");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("syncPageContent('refresh')", last(scripts(main.homeFragment)));
	}

	@Test
	public void windowsOpenOutsideAppsAndLocalPagesAndGoBackThroughThePage() {
		MainActivity main = launchMain(1);
		// With isOutApp set, the URL goes to an ACTION_VIEW intent unchanged, without the backend
		// prefix used for pages.
		bridge(main.homeFragment).openNewWin("{\"url\":\"https://example.org/a\",\"isOutApp\":true}");
		Intent out = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://example.org/a", out.getDataString());

		// openLocal loads in the same fragment, with the base URL and a query added.
		bridge(main.homeFragment).openLocal("{\"url\":\"home/other.htm\"}");
		assertTrue(lastUrl(main.homeFragment).startsWith(backend.baseUrl() + "home/other.htm?"));

		MyH5Activity window = Robolectric.buildActivity(MyH5Activity.class, new Intent().putExtra("url", "home/a.htm")).setup().get();
		H5View page = (H5View) window.findViewById(R.id.myH5View);
		((MyH5Activity.H5Interface) shadowOf(page.getWebView()).getJavascriptInterface(H5View.JS_INTERFACE_NAME)).setKeybackFunc("back()");
		window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("back()", shadowOf(page.getWebView()).getLastEvaluatedJavascript());
		assertFalse(window.isFinishing());
		window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(window.isFinishing());
	}

	@Test
	public void qrCodesShowAndScansComeBackToThePage() {
		Application app = RuntimeEnvironment.getApplication();
		// Camera and storage permissions are granted before launch so that the scan starts the
		// capture screen directly.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity main = launchMain(1);

		bridge(main.homeFragment).showQrcode("invite:42");
		ImageView code = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.code_img);
		// The QR bitmap's width follows the screen width; 600 is what 0.8 of the test screen's
		// width comes to.
		assertEquals("sized to 0.8 of the screen width", 600, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());

		bridge(main.homeFragment).scanQrcode();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		((EditText) scanner.findViewById(android.R.id.edit)).setText("hello");
		scanner.findViewById(android.R.id.button1).performClick();
		// The scanner's result code and intent are delivered to the main screen as Android would
		// once the scanner finishes.
		shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("syncPageContent('callback.qrcode','hello')", last(scripts(main.homeFragment)));
	}

	@Test
	public void locationFixesReachThePageAndTheBackend() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions, an enabled GPS provider and a signed-in user are all set before launch,
		// because the location sync sends the user's sign along with the fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		UserUtil.setUser(app, "10001,a1b2c3d4e5f6", "", "");
		MainActivity main = launchMain(1);
		// Location updates are only requested once the app services are initialised and location
		// is restarted.
		TycApplication.getInstance().initAppServices();
		TycApplication.getInstance().restartLocation();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.5);
		fix.setTime(System.currentTimeMillis());
		// A single fix at latitude 30.25 and longitude 120.5 goes both to the page as a locResult
		// JSON and to the backend's syncUserLoc endpoint.
		shadowOf(lm).simulateLocation(fix);
		settle(400);

		assertTrue(last(scripts(main.homeFragment)).startsWith("syncPageContent('locResult','{"));
		List<Request> synced = backend.received("pvuv/syncUserLoc.do");
		assertEquals("30.25", synced.get(synced.size() - 1).param("lat"));
		assertEquals("10001,a1b2c3d4e5f6", synced.get(synced.size() - 1).param("prv_sign"));

		// Asking again gives the last fix to the page, with the longitude as a JSON number.
		bridge(main.homeFragment).getUserLoc();
		assertTrue(last(scripts(main.homeFragment)).contains("\"lng\":120.5"));
		// With both location permissions granted and GPS on, the status is 3; the next test gets 1
		// with GPS on but no permission.
		assertEquals(3, bridge(main.homeFragment).getLocPermissionStatus());
	}

	@Test
	public void withoutLocationPermissionThePageOpensThePermissionScreen() {
		MainActivity main = launchMain(1);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(1, bridge(main.homeFragment).getLocPermissionStatus());
		// Without permission the bridge starts PermissionActivity rather than asking from the main
		// screen.
		bridge(main.homeFragment).checkLocPermission();
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

		PermissionActivity denied = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
		String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		int[] no = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// Denying both location permissions shows a card whose right button leads to the app's
		// settings screen.
		denied.onRequestPermissionsResult(PermissionActivity.locationRequestCode, location, no);
		Dialog card = ShadowDialog.getLatestDialog();
		card.getWindow().getDecorView().findViewWithTag("btn_right").performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(denied).getNextStartedActivityForResult().intent.getAction());
		// After the settings screen is started, no second card is shown over it, and the screen
		// stays open waiting for the result.
		assertEquals("the settings screen is not covered by the dialog again", card, ShadowDialog.getLatestDialog());
		assertFalse(denied.isFinishing());
		// A second denial shows the card again; cancelling it finishes the screen and shows
		// nothing new.
		denied.onRequestPermissionsResult(PermissionActivity.locationRequestCode, location, no);
		card = ShadowDialog.getLatestDialog();
		card.getWindow().getDecorView().findViewById(R.id.pop_cancel).performClick();
		assertTrue(denied.isFinishing());
		assertEquals("closed for good", card, ShadowDialog.getLatestDialog());

		// Only coarse location is granted, yet a fresh PermissionActivity from the same intent
		// finishes at once, since GPS is on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
		assertTrue("granted with GPS on: location restarts and the screen closes", permission.isFinishing());
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
		MainActivity main = launchMain(1);
		// The backend offers a newer version, so a dialog with that title appears; its right
		// button starts the download service.
		bridge(main.homeFragment).checkVersion("检查中");
		settle(500);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本", ((TextView) offer.getWindow().getDecorView().findViewWithTag("title")).getText().toString());
		offer.getWindow().getDecorView().findViewWithTag("btn_right").performClick();

		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		String url = download.getStringExtra("url");
		assertEquals(backend.baseUrl() + "files/app.apk", url);
		// The download service is run by hand from the started intent, and the APK lands in the
		// shared APK cache under the name derived from its URL.
		Robolectric.buildService(TyeOutterService.class, download).create().startCommand(0, 1);
		settle(800);
		File apk = new File(UtilTools.getShareCacheDir(Constant.DIR_APK), MarketUtil.getTydApkName(url));
		assertTrue(apk.isFile());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), install.getComponent().getClassName());
		// Once saved, the APK's path is handed to PermissionActivity, which must get install
		// permission before the installer opens.
		assertEquals(apk.getAbsolutePath(), install.getStringExtra("apkFilePath"));

		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, install).setup().get();
		// Install permission is denied first, so the right button opens the unknown-sources
		// settings for a result and the screen waits.
		permission.onRequestPermissionsResult(PermissionActivity.installRequestCode,
				new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[] {PackageManager.PERMISSION_DENIED});
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btn_right").performClick();
		ShadowActivity.IntentForResult settings = shadowOf(permission).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		assertFalse("waits for the settings screen", permission.isFinishing());
		// The grant is set before the settings result arrives, so the result handler finds
		// installs allowed and starts the installer with the APK MIME type.
		shadowOf(permission.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(permission).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(permission.isFinishing());

		int fetched = backend.received("files/app.apk").size();
		// A second start command for the same URL must not fetch the file again: the backend's
		// request count stays the same, and the cached APK goes straight to the permission screen.
		Robolectric.buildService(TyeOutterService.class, download).create().startCommand(0, 2);
		settle(500);
		assertEquals("a downloaded APK is used again", fetched, backend.received("files/app.apk").size());
		assertEquals(PermissionActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// A download asked for by the page goes to the same service with the same URL, but not in
		// silent mode.
		bridge(main.homeFragment).doMyDlsometh("{\"url\":\"" + url + "\",\"name\":\"app\",\"id\":7}");
		Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TyeOutterService.class.getName(), other.getComponent().getClassName());
		assertEquals(url, other.getStringExtra("url"));
		assertFalse(other.getBooleanExtra("isSlient", false));
	}

	@Test
	public void theLatestVersionIsReportedAsSuch() {
		MainActivity main = launchMain(1);
		// Raising the app's own version code to 100 makes the backend's version count as not
		// newer, so a toast is shown instead of an offer.
		TycApplication.versionCode = 100;
		bridge(main.homeFragment).checkVersion("检查中");
		settle(2000);
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewWithTag("text");
		assertEquals("您的版本已经是最新的,无需升级", text.getText().toString());
		// The progress bar shown while checking must be hidden again once the answer arrives.
		assertFalse(main.isProgressBarVisible);
	}
}
