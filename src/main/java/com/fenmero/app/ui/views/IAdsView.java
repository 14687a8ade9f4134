/*
 * Contract for an ads view that is initialised with a context and then told of resume and pause.
 */
package com.fenmero.app.ui.views;

import android.content.Context;

public interface IAdsView {
    public void initAds(Context context);
    public void onResume();
    public void onPause();
}
