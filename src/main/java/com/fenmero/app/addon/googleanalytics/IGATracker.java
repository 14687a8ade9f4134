package com.fenmero.app.addon.googleanalytics;

/**
 * Interface for a class to wrap Tracker of Google Analytics SDK.
 */
public interface IGATracker {

    /**
     * Notify screen was browsed to GA server.
     *
     * @param name screen name
     */
    void trackScreen(String name);

    /**
     * Notify event was sent to GA server.
     *
     * @param category Event category
     * @param action   Event action
     * @param label    Event label
     * @param value    Event value
     */
    void trackEvent(String category, String action, String label, long value);

}
