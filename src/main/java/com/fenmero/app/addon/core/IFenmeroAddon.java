package com.fenmero.app.addon.core;

import android.app.Application;

/**
 * Base interface for all Fenmero Addons.
 * This interface is used to manage lifecycle events of implemented addons.
 *
 */
public interface IFenmeroAddon {

    /**
     * Called when the Application is created.
     *
     * @param application Application to register callbacks
     */
    void onCreate(Application application);

    /**
     * Called when the Application is destroyed.
     *
     * @param application Application to unregister callbacks
     */
    void onDestroy(Application application);

}
