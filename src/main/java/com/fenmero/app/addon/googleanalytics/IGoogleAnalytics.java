package com.fenmero.app.addon.googleanalytics;

import android.content.Context;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for Google Analytics addon
 */
@FenmeroAddon
public interface IGoogleAnalytics extends IFenmeroAddon {

    /**
     * Name ID of addon
     */
    String NAME = "googleanalytics";

    /**
     * Creates a new tracker instance to send tracking data to Google Analytics server.
     *
     * @param context      context
     * @param key          api-key
     * @param resourceName Resource name
     * @return Tracker instance
     */
    IGATracker newTracker(Context context, String key, int resourceName);

}
