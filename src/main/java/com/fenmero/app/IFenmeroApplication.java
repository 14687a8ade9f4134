/*
 * Services other code asks of the application: icon ids, the splash timeout and shown flag, and
 * registration of activity lifecycle listeners.
 */
package com.fenmero.app;

public interface IFenmeroApplication {

    int getStatusBarIconId();

    int getLauncherIconId();

    long getSplashScreenTimeout();

    void addActivityLifecycleListener(ActivityLifecycleListener listener);

    void removeActivityLifecycleListener(ActivityLifecycleListener listener);

    boolean isSplashScreenShown();

    void setSplashScreenShown(boolean shown);

}
