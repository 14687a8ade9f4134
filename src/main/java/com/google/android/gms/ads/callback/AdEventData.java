package com.google.android.gms.ads.callback;

/**
 * Event data handed to AdActionCallback.onResourceIds. Nothing in the app creates or reads one, so
 * it carries no fields.
 */
public final class AdEventData {
}
