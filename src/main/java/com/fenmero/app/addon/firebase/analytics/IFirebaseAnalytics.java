package com.fenmero.app.addon.firebase.analytics;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for Firebase Analytics addon
 */
@FenmeroAddon
public interface IFirebaseAnalytics extends IFenmeroAddon {

    /**
     * Name ID of addon
     */
    String NAME = "firebaseanalytics";

}
