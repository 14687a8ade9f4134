/*
 * Declares an empty interface that has no methods to implement.
 */
package com.fenmero.app.addon.firebase.analytics;

public interface FirebaseAnalyticsGetInstanceIdCallback {

}
