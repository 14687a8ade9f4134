package com.fenmero.app.addon.googleplayservices;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for Google Play Services addon
 */
@FenmeroAddon
public interface IGooglePlayServices extends IFenmeroAddon {

    /**
     * Name ID of addon
     */
    String NAME = "googlePlayService";

}
