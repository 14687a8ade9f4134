/*
 * Builds one instance of each class in AddonClass.registry, keys it by the lower-cased registry
 * name, and drives the lifecycle of those instances. initialize constructs every class first and
 * then calls onCreate on each stored addon. terminate calls onDestroy on each addon and empties
 * the map. getAddon therefore returns null before initialize, after terminate, or for a class that
 * failed to construct.
 */
package com.fenmero.app.addon.core;

import android.app.Application;
import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

/**
 * Manage re/installed Fenmero Addons.
 * To get this instance, call {@link #getInstance()}.
 *
 */
public final class AddonManager {

    private static final String TAG = "Fenmero_" + AddonManager.class.getSimpleName();

    /**
     * Thread-safe singleton.
     */
    private static final class InstanceHolder {
        private static final AddonManager INSTANCE = new AddonManager();

        private InstanceHolder() {
        }
    }

    /**
     * Thread safe, MAP to hold addon class instances
     */
    private final Map<String, IFenmeroAddon> addons = Collections.synchronizedMap(new ArrayMap<>());

    private WeakReference<Application> applicationRef;

    private AddonManager() {
    }

    /**
     * The holder class is loaded on the first call, so the manager is created lazily.
     */
    public static AddonManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public IFenmeroAddon getAddon(String name) {
        // Lookup is case-insensitive: a registry key "Biometrics" is stored as "biometrics", so
        // getAddon("BIOMETRICS") finds it. A null name throws NullPointerException.
        return addons.get(name.toLowerCase());
    }

    public void initialize(Application application) {
        applicationRef = new WeakReference<>(application);
        // Iterating a synchronizedMap's views requires holding its lock. Holding the lock across
        // both loops also makes getAddon, which locks the same map, wait until setup finishes.
        synchronized (addons) {
            for (Map.Entry<String, Class<? extends IFenmeroAddon>> entry : AddonClass.registry.entrySet()) {
                final Class<? extends IFenmeroAddon> clazz = entry.getValue();
                if (clazz == null) continue;
                try {
                    // Keys that differ only in case collapse to one entry, and the later put wins.
                    // A class without a public no-argument constructor, or whose constructor
                    // throws, is skipped silently.
                    final IFenmeroAddon addon = clazz.getConstructor().newInstance();
                    addons.put(entry.getKey().toLowerCase(), addon);
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                        | InvocationTargetException ignored) {
                }
            }
            // onCreate runs only after every addon is constructed, so an addon can already be
            // found through getAddon during its own onCreate.
            for (IFenmeroAddon addon : addons.values()) {
                if (addon != null) addon.onCreate(application);
            }
        }
    }

    /**
     * Destroys all instances of addons and removes them.
     *
     * @param application Application
     */
    public void terminate(Application application) {
        synchronized (addons) {
            for (IFenmeroAddon addon : addons.values()) {
                if (addon != null) addon.onDestroy(application);
            }
            addons.clear();
        }
        applicationRef = null;
    }

}
