package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenmero.app.R;
import com.fenmero.app.api.list.ListApiActivity;
import com.fenmero.app.ui.activities.SplashScreenActivity;

import ad.control.AdEventDispatcher;
import ads.ui.AdDisplayListener;
import ads.ui.AdLifecycleListener;
import ads.ui.AdManager;
import ads.ui.PolymorphicAdsContainer;

/**
 * Gives the ads view of an activity: the ad code and format that the app's resources set for the
 * screen, placed through AdManager. Null when the screen has no ad code ("ads off"); callers check
 * for null. Each call makes a new one, so it keeps nothing of its own.
 */
public final class AdsView implements IAdsView {

    private final Activity activity;
    private final String adCode;
    private final AdManager.AdType adType;

    private AdsView(Activity activity, String adCode, AdManager.AdType adType) {
        this.activity = activity;
        this.adCode = adCode;
        this.adType = adType;
    }

    public static IAdsView from(Activity activity) {
        final String adCode;
        final String format;
        // Checks go by activity class. Any activity that is neither splash nor list gets the main
        // screen's code and format.
        if (activity instanceof SplashScreenActivity) {
            adCode = activity.getString(R.string.fenmero_ads_splash_code);
            format = activity.getString(R.string.fenmero_ads_splash_format);
        } else if (activity instanceof ListApiActivity) {
            adCode = activity.getString(R.string.fenmero_ads_list_code);
            format = activity.getString(R.string.fenmero_ads_list_format);
        } else {
            adCode = activity.getString(R.string.fenmero_ads_main_code);
            format = activity.getString(R.string.fenmero_ads_main_format);
        }
        // A missing or empty code turns ads off for this screen, and the null return is the
        // caller's signal.
        if (TextUtils.isEmpty(adCode)) {
            return null;
        }
        // valueOf throws IllegalArgumentException when the format resource names no AdType
        // constant.
        return new AdsView(activity, adCode, AdManager.AdType.valueOf(format));
    }

    /**
     * Sets AdManager from the resources and places the ad: a full-screen format is loaded and shown
     * once ready, the others go into the screen's ads container, added to it.
     */
    @Override
    public void initAds(Context context) {
        final Resources resources = activity.getResources();
        AdManager.setEnabled(resources.getBoolean(R.bool.fenmero_ads_test_mode));
        AdManager.setDebug(resources.getBoolean(R.bool.fenmero_ads_debug));
        // The position resource must name an AdPosition constant exactly, or valueOf throws.
        AdManager.setPosition(AdManager.AdPosition.valueOf(resources.getString(R.string.fenmero_ads_position)));

        if (AdManager.AdType.isInterstitialType(adType)) {
            // The listener is set before load, so the success response reaching ShowWhenReady
            // cannot be missed.
            AdEventDispatcher.setListener(new ShowWhenReady(), adCode);
            AdManager.register(activity, adCode, adType, null);
            AdManager.load(adCode);
            return;
        }
        // An existing container is reused, so calling this again does not stack a second container
        // on the screen.
        if (activity.findViewById(R.id.fenmero_ads_container) == null) {
            final PolymorphicAdsContainer container = new PolymorphicAdsContainer(activity);
            container.setId(R.id.fenmero_ads_container);
            // The content root is a FrameLayout, hence FrameLayout.LayoutParams. The container
            // overlays the layout at the bottom, as wide as the screen.
            final ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        AdManager.register(activity, adCode, adType, R.id.fenmero_ads_container);
        AdManager.load(adCode);
    }

    /** Pause and resume are for the formats that AdManager pauses: banners and the rectangle movie. */
    private boolean pausable() {
        return AdManager.AdType.isBannerType(adType) || adType == AdManager.AdType.RECTANGLE_MOVIE;
    }

    @Override
    public void onResume() {
        if (pausable()) {
            AdManager.resume(adCode);
        }
    }

    @Override
    public void onPause() {
        if (pausable()) {
            AdManager.pause(adCode);
        }
    }

    /**
     * Shows a full-screen ad once its ad is loaded, or for the movies once their movie is
     * downloaded (before that, a movie's show does nothing).
     */
    private static final class ShowWhenReady implements AdDisplayListener, AdLifecycleListener {
        /**
         * Failures and no-ads only end the attempt: nothing is shown and nothing is retried.
         */
        @Override public void onSuccessResponseAdRequest(String adCode, AdManager.AdType type) { AdManager.show(adCode); }
        @Override public void onReadyPlayMovie(String adCode, AdManager.AdType type) { AdManager.show(adCode); }
        @Override public void onFailureSendAdRequest(String adCode, AdManager.AdType type) { }
        @Override public void onFailureResponseAdRequest(String adCode, AdManager.AdType type) { }
        @Override public void onReceiveNoAds(String adCode, AdManager.AdType type) { }
        @Override public void onFailurePrepareMovie(String adCode, AdManager.AdType type) { }
        @Override public void onCompletePlayMovie(String adCode, AdManager.AdType type) { }
        @Override public void onExpandedAdView(String adCode, AdManager.AdType type) { }
    }
}
