package com.fenmero.app.addon.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class for AddonManager to register/hold specific addons.
 * DO NOT CREATE AN INSTANCE OF THIS CLASS.
 *
 */
final class AddonClass {

    /**
     * MAP of classes
     */
    static final Map<String, Class<? extends IFenmeroAddon>> registry = new HashMap<>();

}
