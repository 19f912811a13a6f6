package cbc.ali.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import cbc.ali.entity.MsgInfo;

import club.zaltenor.gbdate.TycApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import zgzj.tykj.ui.BaseActivity;
import zgzj.tykj.ui.MainActivity;

/**
 * Keeps the app's screens: the main screen, the one last resumed and every open one (AppInitializer
 * registers it for the app's activity lifecycle before any screen exists), so page calls reach the
 * screen in front and exit can close them all.
 */
public class ExitAppUtils implements Application.ActivityLifecycleCallbacks {
	public static MainActivity mainActivity;
	private static ExitAppUtils instance;
	private static WeakReference<BaseActivity> currentActivity;
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized ExitAppUtils getInstance() {
		if (instance == null) {
			instance = new ExitAppUtils();
		}
		return instance;
	}

	public static void onResume(BaseActivity activity) {
		currentActivity = new WeakReference<BaseActivity>(activity);
	}

	/**
	 * The screen last resumed, or null once it is gone.
	 */
	public BaseActivity getCurrentActivity() {
		return currentActivity == null ? null : currentActivity.get();
	}

	public synchronized void addActivity(Activity activity) {
		for (WeakReference<Activity> ref : activities) {
			if (ref.get() == activity) {
				return;
			}
		}
		activities.add(new WeakReference<Activity>(activity));
	}

	public synchronized void delActivity(Activity activity) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity item = activities.get(i).get();
			if (item == null || item == activity) {
				activities.remove(i);
			}
		}
	}

	/**
	 * Runs the page function on the main thread in the screen in front, or in the main screen when
	 * the one in front is finishing or gone.
	 */
	public void callPageFunc(final String method, final String params, final boolean containParam) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callPageFunc(method, params, containParam);
				}
			});
			return;
		}
		BaseActivity target = getCurrentActivity();
		if (target == null || target.isFinishing()) {
			target = mainActivity;
		}
		if (target != null) {
			target.callPageFunc(method, params, containParam);
		}
	}

	public void updateUserNotice(MsgInfo msgInfo) {
		if (mainActivity != null) {
			mainActivity.updateUserNotice(msgInfo);
		}
	}

	/**
	 * Finishes every screen, releases the app and kills the process, as Android ends an app;
	 * the exit code is only logged, since a killed process reports no code of its own.
	 */
	public void exit(int code) {
		Log.i("ExitAppUtils", "exit " + code);
		List<Activity> open = new ArrayList<Activity>();
		synchronized (this) {
			for (WeakReference<Activity> ref : activities) {
				if (ref.get() != null) {
					open.add(ref.get());
				}
			}
			activities.clear();
		}
		if (mainActivity != null) {
			open.add(mainActivity);
			mainActivity = null;
		}
		for (Activity activity : open) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		currentActivity = null;
		if (TycApplication.getInstance() != null) {
			TycApplication.getInstance().releaseResources(true);
		}
		Process.killProcess(Process.myPid());
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		addActivity(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		delActivity(activity);
	}
}
