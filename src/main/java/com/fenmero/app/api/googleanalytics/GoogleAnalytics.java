/*
 * Exposes two web-callable methods, trackView and trackEvent, which forward screen names and
 * events to an analytics tracker supplied by the googleanalytics addon. The tracker is created
 * lazily: each call first runs ensureTracker, which reads the contents config and, when tracking
 * is enabled, asks the addon for a tracker with the configured ID and dispatch period. A request
 * with incomplete parameters, or one that finds no tracker, is answered with notifyWeb instead of
 * reply.
 */
package com.fenmero.app.api.googleanalytics;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.addon.core.IFenmeroAddon;
import com.fenmero.app.addon.googleanalytics.IGATracker;
import com.fenmero.app.addon.googleanalytics.IGoogleAnalytics;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.ContentsConfig;

import org.json.JSONObject;

/**
 * GoogleAnalyticsアドオンを提供するAPIクラスです。
 */
public class GoogleAnalytics extends ApiBase {

    private static final String logTag = "Fenmero_" + GoogleAnalytics.class.getSimpleName();

    /**
     * Stays null until ensureTracker succeeds; once set, it is reused by later calls and never
     * rebuilt.
     */
    private IGATracker tracker;

    public GoogleAnalytics(Context context) {
        super(context);
        tracker = null;

        registerMethod("trackView", (callbackId, p) -> sendView(callbackId, p));
        registerMethod("trackEvent", (callbackId, p) -> sendEvent(callbackId, p));
    }

    private void startTracker(String tracking_id, long period) {
        if (TextUtils.isEmpty(tracking_id)) return;
        // The period is narrowed to int before this check and is passed to newTracker in that
        // form.
        if ((int)period < 0) return;

        IFenmeroAddon addon = AddonManager.getInstance().getAddon("googleanalytics");
        // If the addon is absent or is not an IGoogleAnalytics, tracker stays null and the next
        // call tries again.
        if (addon instanceof IGoogleAnalytics) {
            tracker = ((IGoogleAnalytics)addon).newTracker(context, tracking_id, (int)period);
        }
    }

    private boolean sendEvent(String callbackId, JSONObject p) {
        try {
            ensureTracker();
            if (tracker == null) {
                throw new Exception();
            }

            String category = p.optString("category", null);
            String action = p.optString("action", null);
            String label = p.optString("label", null);
            // All four fields are required: a missing value reads as -1 and fails the check below,
            // so 0 is the smallest value accepted.
            long value = p.optLong("value", -1);

            if (   TextUtils.isEmpty(category)
                || TextUtils.isEmpty(action)
                || TextUtils.isEmpty(label)
                || value < 0) {
                throw new Exception();
            }

            tracker.trackEvent(category, action, label, value);
            reply(callbackId);

            return true;
        } catch (Exception e) { }

        // Reached for a missing tracker, a bad parameter or any exception from the tracker; the
        // method returns true in both outcomes.
        notifyWeb(callbackId);

        return true;
    }

    private boolean sendView(String callbackId, JSONObject p) {
        try {
            ensureTracker();
            if (tracker == null) {
                throw new Exception();
            }

            String pageTitle = p.optString("screen", null);
            if (TextUtils.isEmpty(pageTitle)) {
                throw new Exception();
            }

            tracker.trackScreen(pageTitle);
            reply(callbackId);

            return true;
        } catch (Exception e) { }

        notifyWeb(callbackId);

        return true;
    }

    private void ensureTracker() {
        if (tracker != null) return;

        ContentsConfig ccfg = getContentsConfig();
        // A null config or a disabled flag leaves tracker null, so every request is then answered
        // by notifyWeb.
        if (ccfg != null && ccfg.googleAnalyticsTracking) {
            startTracker(ccfg.googleAnalyticsTrackingId, ccfg.googleAnalyticsDispatchPeriod);
        }
    }
}
