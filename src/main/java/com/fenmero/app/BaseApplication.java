/*
 * Application object that loads the native library when the class loads, then on create migrates
 * legacy settings, registers the activity lifecycle observer and, on API 24 and above, a
 * connectivity receiver. It then initializes the contents, addon and API managers in that order,
 * and onTerminate shuts down the API and addon managers and unregisters the observer. It also
 * implements IFenmeroApplication: icon ids are looked up by resource name, the splash timeout
 * comes from build config, listener calls pass to the observer, and the splash-shown flag lives
 * only in memory.
 */
package com.fenmero.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.api.core.ApiManager;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.receivers.ConnectivityChangeReceiver;

import java.util.Iterator;

public class BaseApplication extends LivepassApplication implements IFenmeroApplication {

    private static final String TAG = "Fenmero_" + BaseApplication.class.getSimpleName();

    static {
        // Load native library
        try {
            // A load failure is caught so the app still starts; native methods would then throw
            // UnsatisfiedLinkError when called.
            System.loadLibrary("fenmero");
        } catch (SecurityException | UnsatisfiedLinkError e) {

        }
    }

    private final ActivityLifecycleObserver activityLifecycleObserver = new ActivityLifecycleObserver();
    private AddonManager addonManager;
    private boolean splashScreenShown = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Finds this process's name by matching its pid among running processes; it stays empty if
        // none matches.
        String processName = "";
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (null != manager) {
            int pid = android.os.Process.myPid();
            Iterator<ActivityManager.RunningAppProcessInfo> i = manager.getRunningAppProcesses().iterator();
            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();
                if (pid == info.pid) {
                    processName = info.processName;
                    break;
                }
            }
        }

        // Runs before any manager is initialized.
        BaseAppPreferences.getInstance().migrateUserSettings(this);

        // Registered in Application.onCreate, before any activity starts, so the first activity's
        // onStart is counted.
        registerActivityLifecycleCallbacks(activityLifecycleObserver);
        // Since API 24 the system no longer delivers CONNECTIVITY_ACTION to receivers declared in
        // the manifest, so it has to be registered at runtime.
        if (Build.VERSION.SDK_INT >= 24) {
            registerReceiver(new ConnectivityChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        ContentsManager.getInstance().init(this);

        addonManager = AddonManager.getInstance();
        addonManager.initialize(this);

        ApiManager.getInstance().onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        ApiManager.getInstance().onApplicationTerminate(this);
        // addonManager was set in onCreate. Android calls onTerminate only on emulated processes,
        // never on production devices.
        addonManager.terminate(this);
        unregisterActivityLifecycleCallbacks(activityLifecycleObserver);

    }

    // IFenmeroApplication

    @Override
    public int getStatusBarIconId() {
        // getIdentifier returns 0 when no mipmap has this name.
        return getResources().getIdentifier("ic_status_bar", "mipmap", getPackageName());
    }

    @Override
    public int getLauncherIconId() {
        return getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
    }

    @Override
    public long getSplashScreenTimeout() {
        return FenmeroBuildConfig.SPLASH_SCREEN_TIMEOUT_MSEC;
    }

    @Override
    public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        activityLifecycleObserver.addListener(listener);
    }

    @Override
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
        activityLifecycleObserver.removeListener(listener);
    }

    @Override
    public void setSplashScreenShown(boolean shown) {
        // Held only in memory, so it resets to false when the process restarts.
        splashScreenShown = shown;
    }

    @Override
    public boolean isSplashScreenShown() {
        return splashScreenShown;
    }
}
