package com.fenmero.app.addon.idfa;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for IDFA addon
 */
@FenmeroAddon
public interface IIDFA extends IFenmeroAddon {

    /**
     * Name ID of addon
     */
    String NAME = "AdvertisingIdSupport";

}
