package club.zaltenor.gbdate;

import android.app.Application;

import cbc.ali.util.ExitAppUtils;

/**
 * Runs first in TycApplication.initApp: starts following the app's screens (ExitAppUtils) and
 * marks the process ready, which MainActivity checks before it builds its screen.
 */
public class AppInitializer {
    private static AppInitializer instance;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(ExitAppUtils.getInstance());
        TycApplication.isAppReady = true;
    }
}
