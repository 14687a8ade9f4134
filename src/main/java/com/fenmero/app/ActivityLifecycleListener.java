/*
 * Callbacks fired when the whole app moves between background and foreground.
 */
package com.fenmero.app;

import android.app.Activity;

public interface ActivityLifecycleListener {

    void onBackground(Activity activity);

    void onForeground(Activity activity);

}
