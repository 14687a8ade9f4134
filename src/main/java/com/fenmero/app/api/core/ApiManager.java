/*
 * Acts as a process-wide registry that creates API objects and fans app and activity events out to
 * listeners. API classes are looked up by name in ApiClass.apiInfoMap and built reflectively
 * through a constructor taking a Context. onApplicationCreate clears the activity listener lists
 * and hands this manager to each entry's create listener, and onApplicationTerminate calls each
 * terminate listener; the initialized flag lets each take effect once per cycle. Each dispatch
 * method calls the listeners of one list in insertion order on the caller's thread.
 */
package com.fenmero.app.api.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.ui.views.AppWebView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ApiManager {

    private static final String TAG = "Fenmero_" + ApiManager.class.getSimpleName();
    /**
     * Each activity callback type has its own list; the synchronized wrappers make each single
     * list call atomic, and clearListeners also holds lock while emptying all seven together.
     */
    private final List<ActivityOnNewIntent> newIntentListeners = Collections.synchronizedList(new ArrayList());
    private final List<ActivityOnStart> startListeners = Collections.synchronizedList(new ArrayList());
    private final List<ActivityOnResume> resumeListeners = Collections.synchronizedList(new ArrayList());
    private final List<ActivityOnPause> pauseListeners = Collections.synchronizedList(new ArrayList());
    private final List<ActivityOnStop> stopListeners = Collections.synchronizedList(new ArrayList());
    private final List<ActivityOnRestart> restartListeners = Collections.synchronizedList(new ArrayList());
    private final List<ActivityOnDestroy> destroyListeners = Collections.synchronizedList(new ArrayList());
    private final Object lock = new Object();
    /**
     * True between a successful onApplicationCreate and the following onApplicationTerminate.
     */
    private boolean initialized = false;
    private final ArrayList<WebViewEventListener> webViewEventListeners = new ArrayList<>();

    private ApiManager() {
    }

    /**
     * The holder class is initialized on first call, so the single instance is created lazily and
     * exactly once under the JVM's class-initialization rules.
     */
    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns null when the name is absent or maps to a null entry.
     */
    private Class<? extends ApiBase> findApiClass(final String apiName) {
        final ApiClassInfo apiInfo = ApiClass.apiInfoMap.get(apiName);
        if (null != apiInfo) {
            return apiInfo.apiClass;
        }
        return null;
    }

    private void clearListeners() {
        synchronized (lock) {
            newIntentListeners.clear();
            startListeners.clear();
            resumeListeners.clear();
            pauseListeners.clear();
            stopListeners.clear();
            restartListeners.clear();
            destroyListeners.clear();
        }
    }

    /**
     * Builds the API through its public constructor taking a Context, then sets the connector and
     * the app id in that order; any of the listed reflective failures during construction is
     * swallowed and yields null.
     */
    final ApiBase createApi(final Context context, final Class<? extends ApiBase> clazz, final ApiConnector connector, final String appId) {
        ApiBase api = null;
        try {
            api = clazz.getConstructor(Context.class).newInstance(context);
            api.setConnector(connector);
            api.setAppId(appId);
        } catch (final SecurityException e) {
        } catch (final NoSuchMethodException e) {
        } catch (final InstantiationException e) {
        } catch (final IllegalAccessException e) {
        } catch (final IllegalArgumentException e) {
        } catch (final InvocationTargetException e) {
        } catch (final ExceptionInInitializerError e) {
        }
        return api;
    }

    /**
     * Null when apiName has no registered class; otherwise the result of createApi, itself null on
     * failure.
     */
    final ApiBase createApiByName(final Context context, final String apiName, final ApiConnector connector, final String appId) {
        final Class<? extends ApiBase> apiClass = findApiClass(apiName);
        if (null != apiClass) {
            return createApi(context, apiClass, connector, appId);
        }
        return null;
    }

    /**
     * Listeners run in registration order; an exception from one stops the rest.
     */
    public void dispatchDestroy(final Activity activity) {
        for (final ActivityOnDestroy listener : destroyListeners) {
            listener.onDestroy(activity);
        }
    }

    public void dispatchNewIntent(final Activity activity, final Intent intent) {
        for (final ActivityOnNewIntent listener : newIntentListeners) {
            listener.onNewIntent(activity, intent);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice per event, and remove drops
     * only the first copy.
     */
    public void addWebViewEventListener(final WebViewEventListener listener) {
        webViewEventListeners.add(listener);
    }

    public void dispatchWebViewEvent(final AppWebView webView) {
        for (final WebViewEventListener listener : webViewEventListeners) {
            listener.onWebViewEvent(webView);
        }
    }

    /**
     * Returns false and does nothing if already initialized, so a repeat call cannot re-clear the
     * lists or rerun create listeners. Listeners get the application context, not the passed
     * context.
     */
    public boolean onApplicationCreate(final Context context) {
        if (initialized) {
            return false;
        }
        // Clearing happens before the create listeners run, so anything they register is kept.
        clearListeners();
        for (final ApiClassInfo info : ApiClass.apiInfoMap.values()) {
            if (null == info) {
                continue;
            }
            if (null != info.createListener) {
                info.createListener.onApplicationCreate(context.getApplicationContext(), this);
            }
        }
        // Set only after every create listener returns; if one throws, the flag stays false and a
        // later call clears the lists and runs them all again.
        initialized = true;
        return true;
    }

    public void dispatchPause(final Activity activity) {
        for (final ActivityOnPause listener : pauseListeners) {
            listener.onPause(activity);
        }
    }

    public void removeWebViewEventListener(final WebViewEventListener listener) {
        webViewEventListeners.remove(listener);
    }

    /**
     * Mirrors onApplicationCreate: false when not initialized. Listener lists are left as they
     * are, and the next onApplicationCreate clears them.
     */
    public boolean onApplicationTerminate(final Context context) {
        if (!initialized) {
            return false;
        }
        for (final ApiClassInfo info : ApiClass.apiInfoMap.values()) {
            if (null == info) {
                continue;
            }
            if (null != info.terminateListener) {
                info.terminateListener.onApplicationTerminate(context.getApplicationContext(), this);
            }
        }
        initialized = false;
        return true;
    }

    public void dispatchRestart(final Activity activity) {
        for (final ActivityOnRestart listener : restartListeners) {
            listener.onRestart(activity);
        }
    }

    public void dispatchResume(final Activity activity) {
        for (final ActivityOnResume listener : resumeListeners) {
            listener.onResume(activity);
        }
    }

    public void dispatchStart(final Activity activity) {
        for (final ActivityOnStart listener : startListeners) {
            listener.onStart(activity);
        }
    }

    public void dispatchStop(final Activity activity) {
        for (final ActivityOnStop listener : stopListeners) {
            listener.onStop(activity);
        }
    }

    public interface WebViewEventListener {
        void onWebViewEvent(AppWebView webView);
    }

    @FunctionalInterface
    public interface ActivityOnDestroy {
        void onDestroy(Activity activity);
    }

    @FunctionalInterface
    public interface ActivityOnRestart {
        void onRestart(Activity activity);
    }

    @FunctionalInterface
    public interface ActivityOnStop {
        void onStop(Activity activity);
    }

    @FunctionalInterface
    public interface ActivityOnPause {
        void onPause(Activity activity);
    }

    @FunctionalInterface
    public interface ActivityOnResume {
        void onResume(Activity activity);
    }

    @FunctionalInterface
    public interface ActivityOnStart {
        void onStart(Activity activity);
    }

    @FunctionalInterface
    public interface ActivityOnNewIntent {
        void onNewIntent(Activity activity, Intent intent);
    }

    private static final class InstanceHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }

}
