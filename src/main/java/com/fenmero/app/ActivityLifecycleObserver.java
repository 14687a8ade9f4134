/*
 * Detects when the app as a whole enters the foreground or background by counting activities that
 * are started and not yet stopped, and notifies registered listeners at those two transitions. The
 * Application registers it as its activity lifecycle callback, and listeners are added and removed
 * through addListener and removeListener. Dispatch runs on the lifecycle callback thread while
 * holding the listener list's lock. Listeners are held weakly, so registering one does not keep it
 * alive.
 */
package com.fenmero.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Fenmero_" + ActivityLifecycleObserver.class.getSimpleName();

    private enum AppStatus {
        BOOTING,             // App just booted
        FOREGROUND_JUST_SHOWN,  // First activity transition in
        FOREGROUND,          // Any number of additional activity transitions in
        BACKGROUND           // App just went to background
    }

    private AppStatus status = AppStatus.BOOTING;
    /**
     * Number of activities between onStart and onStop; zero means no activity of the app is
     * visible.
     */
    private final AtomicInteger startedCount = new AtomicInteger();
    /**
     * References cleared by the garbage collector are skipped during dispatch, because get() then
     * returns null.
     */
    private final List<WeakReference<ActivityLifecycleListener>> listeners =
            Collections.synchronizedList(new ArrayList<WeakReference<ActivityLifecycleListener>>());

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the transition from 0 to 1 counts as coming to the foreground. Moving from activity
        // A to B starts B before A stops, so the count goes 1, 2, 1 and never reaches zero, and
        // neither event fires.
        if (1 == startedCount.incrementAndGet()) {
            status = AppStatus.FOREGROUND_JUST_SHOWN;
            dispatchForeground(activity);
        } else if (1 < startedCount.get()) {
            status = AppStatus.FOREGROUND;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Background fires only when the last started activity stops and the count drops to zero.
        if (startedCount.decrementAndGet() == 0) {
            status = AppStatus.BACKGROUND;
            dispatchBackground(activity);
        }
    }

    private void dispatchForeground(Activity activity) {
        // Iterating a synchronizedList needs the list's own lock held, and holding it also blocks
        // add and remove during dispatch. A listener must not add or remove listeners from inside
        // its callback, or the iterator throws ConcurrentModificationException.
        synchronized (listeners) {
            Iterator<WeakReference<ActivityLifecycleListener>> i = listeners.iterator();
            while (i.hasNext()) {
                ActivityLifecycleListener l = i.next().get();
                if (null != l) {
                    l.onForeground(activity);
                }
            }
        }
    }

    private void dispatchBackground(Activity activity) {
        synchronized (listeners) {
            Iterator<WeakReference<ActivityLifecycleListener>> i = listeners.iterator();
            while (i.hasNext()) {
                ActivityLifecycleListener l = i.next().get();
                if (null != l) {
                    l.onBackground(activity);
                }
            }
        }
    }

    void addListener(ActivityLifecycleListener listener) {
        // A null listener is ignored rather than stored.
        if (null == listener) {
            return;
        }

        synchronized (listeners) {
            // Duplicates are not checked, so adding the same listener twice makes it get each
            // event twice until removeListener drops both.
            listeners.add(new WeakReference<ActivityLifecycleListener>(listener));
        }
    }

    void removeListener(ActivityLifecycleListener listener) {
        if (null == listener) {
            return;
        }

        synchronized (listeners) {
            // Matches are collected first and removed afterwards, because calling listeners.remove
            // while this iterator is live would throw ConcurrentModificationException. The
            // comparison is by identity, and every reference to the listener is removed.
            List<WeakReference<ActivityLifecycleListener>> remains = new ArrayList<>();
            Iterator<WeakReference<ActivityLifecycleListener>> i = listeners.iterator();
            while (i.hasNext()) {
                WeakReference<ActivityLifecycleListener> lr = i.next();
                if (lr.get() == listener) {
                    remains.add(lr);

                }
            }
            i = remains.iterator();
            while (i.hasNext()) {
                listeners.remove(i.next());
            }
        }
    }
}
