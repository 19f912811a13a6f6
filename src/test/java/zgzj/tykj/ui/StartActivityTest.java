package zgzj.tykj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;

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
	private StartActivity startOnMarketChannel() {
		TycApplication.channel = "1001001";
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private static void tapPrivacyButton(String tag) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	@Test
	public void agreeingLeadsToTheMainScreenWithTheDefaultHomePage() {
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("isGuide", false).commit();
		StartActivity start = startOnMarketChannel();
		tapPrivacyButton("btn_right");
		settle(1600);

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("idType", 0));
		assertTrue(start.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		H5View home = (H5View) main.homeFragment.getView().findViewById(R.id.myH5View);
		String url = shadowOf(home.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(backend.baseUrl() + "home/index.htm?"));
	}

	@Test
	public void decliningOnAMarketChannelEndsTheApp() {
		StartActivity start = startOnMarketChannel();
		tapPrivacyButton("btn_left");

		assertTrue(start.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(View.VISIBLE, start.findViewById(R.id.img_welcome).getVisibility());
	}
}
