/*
 * Stand-in for the Android device that runs the app: the README's start command. It starts the
 * backend stand-in, launches the app's launcher activity (StartActivity) under Robolectric, does
 * what the system does between screens (starts the activity a screen asks for, lets time pass)
 * and what a first user does (agrees to the privacy dialog when it shows, taps each tab), and
 * prints what the main screen shows and what the backend received. It is not a test: surefire
 * runs it only when named (mvn test -Dtest=AppHost).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import backend.Request;

import club.zaltenor.gbdate.R;

import cn.elveza.frame.TyBaseFragment;
import cn.elveza.view.H5View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zgzj.tykj.ui.MainActivity;
import zgzj.tykj.ui.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private static void pass(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		String base = RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
		BackendServer backend = BackendServer.start(Uri.parse(base).getPort());
		try {
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			pass(300);
			Dialog privacy = ShadowDialog.getLatestDialog();
			if (privacy != null && privacy.isShowing()) {
				System.out.println("privacy dialog shown: agreeing");
				privacy.getWindow().getDecorView().findViewWithTag("btn_right").performClick();
			}
			pass(1600);
			Intent next = shadowOf(start).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(StartActivity.class.getName())) {
				next = null;
			}
			View guideButton = start.findViewById(R.id.guide_button);
			if (next == null && guideButton != null && guideButton.getVisibility() == View.VISIBLE) {
				System.out.println("first-launch guide shown: tapping its button");
				guideButton.performClick();
				next = shadowOf(start).getNextStartedActivity();
			}
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			pass(300);
			int[] tabs = { R.id.main_menu_home, R.id.main_menu_second, R.id.main_menu_third, R.id.main_menu_fourth };
			int[] texts = { R.id.menu_text_home, R.id.menu_text_second, R.id.menu_text_third, R.id.menu_text_fourth };
			TyBaseFragment[] fragments = new TyBaseFragment[tabs.length];
			for (int i = tabs.length - 1; i >= 0; i--) {
				main.findViewById(tabs[i]).performClick();
				pass(100);
			}
			fragments[0] = main.homeFragment;
			fragments[1] = main.secondFragment;
			fragments[2] = main.thirdFragment;
			fragments[3] = main.fourthFragment;
			System.out.println("main screen header: " + text(main, R.id.main_header_title));
			for (int i = 0; i < tabs.length; i++) {
				H5View page = fragments[i].getH5View();
				System.out.println("tab " + i + " '" + text(main, texts[i]) + "' asked for "
						+ shadowOf(page.getWebView()).getLastLoadedUrl());
			}
			System.out.println("backend received:");
			for (Request request : backend.received()) {
				System.out.println("  " + request);
			}
		} finally {
			backend.stop();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
