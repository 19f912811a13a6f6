/*
 * Drives the launcher screen under Robolectric through its launch paths: the privacy dialog on a
 * market channel, the guide pages on a first run, the backend's welcome image, the one-key login
 * settings, and a push payload that opens a page once the main screen shows. Each test sets
 * TycApplication.channel before building the activity, because the channel decides whether the
 * privacy question is asked. Tests that must skip the guide set the isGuide flag in first_pref to
 * false beforehand. Wherever the next screen matters, the started intent is read from the shadow
 * and replayed into a real MainActivity.
 */
package zgzj.tykj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cbc.ali.tool.ChildViewPager;

import club.zaltenor.gbdate.AppTestBase;
import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.view.H5View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class StartActivityTest extends AppTestBase {
	/**
	 * With this channel the privacy dialog is already up when setup() returns, and nothing moves
	 * on until one of its buttons is tapped.
	 */
	private StartActivity startOnMarketChannel() {
		TycApplication.channel = "1001001";
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** A first launch on a channel that asks no privacy question, left to run past the splash. */
	private StartActivity startPastTheSplash(Intent intent) {
		TycApplication.channel = "8";
		StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		// The guide and main-screen assertions come after this wait, so the splash must be over
		// within 1600 ms.
		settle(1600);
		return start;
	}

	/**
	 * Finds the button by its view tag in the newest dialog: btn_right agrees and btn_left
	 * declines. If no dialog was shown, getLatestDialog gives null and this fails with a
	 * NullPointerException.
	 */
	private static void tapPrivacyButton(String tag) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	@Test
	public void agreeingLeadsToTheMainScreenWithTheDefaultHomePage() {
		// Marks the guide as already seen, so agreeing goes straight to MainActivity instead of to
		// the guide pages.
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("isGuide", false).commit();
		StartActivity start = startOnMarketChannel();
		tapPrivacyButton("btn_right");
		settle(1600);

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// idType 1 is the value that the home-page check below relies on; the default of 0 would
		// fail this assertion.
		assertEquals(1, next.getIntExtra("idType", 0));
		assertTrue(start.isFinishing());

		// Building MainActivity from the captured intent checks both the hand-off extras and what
		// the main screen does with them.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		H5View home = (H5View) main.homeFragment.getView().findViewById(R.id.myH5View);
		String url = shadowOf(home.getWebView()).getLastLoadedUrl();
		// Only the base URL and page path are fixed, and the query string may vary; the URL is the
		// failure message, so a mismatch prints it.
		assertTrue(url, url.startsWith(backend.baseUrl() + "home/index.htm?"));
	}

	@Test
	public void decliningOnAMarketChannelEndsTheApp() {
		StartActivity start = startOnMarketChannel();
		tapPrivacyButton("btn_left");

		// Declining both finishes the screen and kills the process, while the splash image is
		// still visible.
		assertTrue(start.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(View.VISIBLE, start.findViewById(R.id.img_welcome).getVisibility());
	}

	@Test
	public void theGuideShowsThreePagesOnceAndItsButtonOpensTheMainScreen() {
		StartActivity start = startPastTheSplash(null);
		assertTrue(TycApplication.guideShowing);
		ChildViewPager pager = (ChildViewPager) start.findViewById(R.id.guideViewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) start.findViewById(R.id.guidePointGroup)).getChildCount());
		// While the guide is up, no other activity has been started.
		assertNull(shadowOf(start).getNextStartedActivity());

		start.findViewById(R.id.guide_button).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertFalse(TycApplication.guideShowing);

		// Resets the started flag to look like a new launch; the second run must skip the guide
		// and go straight to MainActivity, so seeing the guide once is kept across launches.
		TycApplication.isStarted = false;
		StartActivity again = startPastTheSplash(null);
		assertFalse(TycApplication.guideShowing);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSwipePastTheLastGuidePageOpensTheMainScreen() {
		StartActivity start = startPastTheSplash(null);
		ChildViewPager pager = (ChildViewPager) start.findViewById(R.id.guideViewPager);
		// On the last of the three pages (index 2), a drag distance of -300 is set by hand and the
		// idle state is delivered directly, as after a real swipe; the screen treats this as a
		// swipe past the end.
		pager.setCurrentItem(2);
		pager.distanceX = -300;
		start.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theBackendsWelcomeImageReplacesTheSplashImage() {
		TycApplication.channel = "8";
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle(800);
		ImageView welcome = (ImageView) start.findViewById(R.id.img_welcome);
		Bitmap shown = ((BitmapDrawable) welcome.getDrawable()).getBitmap();
		Bitmap served = BitmapFactory.decodeFile("stubs/server/data/files/welcome.png");
		// The image is compared by width and height with the file the backend serves, not pixel by
		// pixel.
		assertEquals(served.getWidth(), shown.getWidth());
		assertEquals(served.getHeight(), shown.getHeight());
		// The welcome check is requested exactly once per launch.
		assertEquals(1, backend.received("iploc/checkWelcome").size());
	}

	@Test
	public void theOneKeyLoginSettingsAreFetchedOnceTheUserAllows() {
		StartActivity start = startOnMarketChannel();
		// Even after 300 ms, nothing may be fetched before the user agrees.
		settle(300);
		assertFalse(TycApplication.isOneKeyConfigLoaded);

		tapPrivacyButton("btn_right");
		settle(500);
		assertTrue(TycApplication.isOneKeyConfigLoaded);
		assertEquals("local-carrier-secret", TycApplication.authSecretInfo);
		assertTrue(TycApplication.openOneKeyLogin);
		assertEquals("wx0000000000000001", TycApplication.wxAppId);
	}

	@Test
	public void aMessagesPageOpensOnceTheHomePageShows() {
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("isGuide", false).commit();
		// The push payload is JSON in the pushData extra; its url and showHeader must reach
		// MyH5Activity unchanged.
		Intent push = new Intent().putExtra("pushData", "{\"url\":\"home/letter.htm\",\"showHeader\":false}");
		StartActivity splash = startPastTheSplash(push);
		Intent next = shadowOf(splash).getNextStartedActivity();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// MainActivity starts the page by itself during setup, with no further call from the test.
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(MyH5Activity.class.getName(), page.getComponent().getClassName());
		assertEquals("home/letter.htm", page.getStringExtra("url"));
		assertFalse(page.getBooleanExtra("showHeader", true));

		// A pause and resume must not reopen the page, so the payload is used only once.
		main.onPause();
		main.onResume();
		assertNull("opened only once", shadowOf(main).getNextStartedActivity());
	}
}
