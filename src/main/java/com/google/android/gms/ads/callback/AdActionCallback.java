/*
 * Callback contract of eight methods: six take no arguments, one takes AdEventData, one an int.
 */
package com.google.android.gms.ads.callback;

public interface AdActionCallback {
	void onEventL();

	void onEventM();

	void onEventN();

	void onEventO();

	void onEventP();

	void onResourceIds(AdEventData data);

	void onCode(int code);

	void onEventGa();
}
