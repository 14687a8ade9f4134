/*
 * A FrameLayout that inflates a layout looked up by name and shows ad fragments through its
 * Activity's FragmentManager. Each fragment is tagged "fs_ad_view" plus an id, so every id has its
 * own slot. showAdFragmentById turns the int id into that suffix and calls showAdFragment. That
 * method checks the fragment already under the tag and either replaces it inside this view, adds
 * the new one, or logs and stops. removeAdFragment detaches a given fragment.
 */
package ads.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import app.ad.enums.AdFormat;
import ads.util.PolyLogger;
import ad.fullscreen.view.AdFragment;

/**
 * 様々な広告フラグメント用のコンテナ
 */
public class PolymorphicAdsContainer extends FrameLayout {

    /**
     * Kept for the package name used in the runtime resource lookups.
     */
    private Context context;

    public PolymorphicAdsContainer(Context context) {
        this(context, null);
    }


    public PolymorphicAdsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The layout is found by name at runtime; getIdentifier returns 0 when no layout of that
        // name exists in the app's package.
        int adsContainerLayoutResourceId = this.getResources().getIdentifier("fsad_container_layout", "layout", context.getPackageName());
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(adsContainerLayoutResourceId, this);
    }

    /**
     * 広告フラグメントを追加または置き換えて表示
     *
     * @param adFragment 広告フラグメント
     * @param id         フラグメントのタグに付ける識別子
     */
    private void showAdFragment(AdFragment adFragment, String id) {
        // 広告が存在していない場合
        if (adFragment == null) {
            return;
        }

        // The view's context must be an Activity; any other context makes this cast throw
        // ClassCastException, which the catch below does not handle.
        Activity activity = (Activity) this.getContext();

        // フラグメント
        FragmentManager manager = activity.getFragmentManager();
        // For example, id 3 gives the tag "fs_ad_view3".
        AdFragment targetFragment = (AdFragment) manager.findFragmentByTag("fs_ad_view" + id);

        // すでに追加済みかのチェック
        boolean alreadyAdded = (targetFragment != null);
        // Each flag is false when no fragment holds the tag.
        boolean requestedStatus = (targetFragment != null && targetFragment.isRequested());
        boolean adReadyStatus = (targetFragment != null && targetFragment.isAdReady());
        boolean adLoadStatus = (targetFragment != null && targetFragment.isAdLoaded());
        // 強制ムービー
        boolean isForceMovieAd = (targetFragment != null && targetFragment.getAdUnitType() == AdFormat.FORCE_MOVIE);
        boolean isForceMovieAdReady = isForceMovieAd && targetFragment.isForceMovieReady();
        // ピクチャーインピクチャー
        boolean isPipMovieAd = (targetFragment != null && targetFragment.getAdUnitType() == AdFormat.PICTURE_IN_PICTURE_MOVIE);
        boolean isPipAdReady = isPipMovieAd && targetFragment.isPipMovieReady();

        // An existing fragment counts as showable if it was requested but is not ready, or if it
        // is loaded while neither a force movie nor a picture-in-picture movie is ready; a loaded
        // force movie that is not yet ready gives true.
        boolean isAd = (requestedStatus && !adReadyStatus)
                || (adLoadStatus && !isForceMovieAdReady && !isPipAdReady);

        boolean contains;
        // The listed formats are placed inside this view by its id; every other format is added
        // without a container view.
        switch (adFragment.getAdUnitType()) {
            case BANNER:
            case INFEED:
            case CAROUSEL:
            case RECTANGLE_MOVIE:
            case TWIN_PANEL:
            case DOUBLE_SIZE_BANNER:
            case RECTANGLE_BANNER:
                contains = true;
                break;
            default:
                contains = false;
                break;
        }


        try {
            FragmentTransaction fragmentTransaction;
            if (alreadyAdded) {
                if (contains) {
                    // すでに追加済みであれば
                    fragmentTransaction = manager.beginTransaction().replace(getId(), adFragment, "fs_ad_view" + id);
                } else if (isAd) {
                    if (isForceMovieAd) {
                        // The old fragment's force movie is started before the new fragment is
                        // added under the same tag.
                        targetFragment.startForceMovie();
                    }
                    fragmentTransaction = manager.beginTransaction().add(adFragment, "fs_ad_view" + id);
                } else {
                    // 表示できる状態ではないため、ログを出して終了
                    PolyLogger.logDebug(getContext(), "++ PolymorphicAdsContainer AdType : " + adFragment.getAdUnitType().name());
                    // getIdentifier returns 0 when the string is missing.
                    int alreadyFinishedInitForDeveloper = this.getResources().getIdentifier("already_finished_init_for_developer", "string", context.getPackageName());
                    PolyLogger.logDebugResource(getContext(), alreadyFinishedInitForDeveloper);
                    return;
                }
            } else {
                if (contains) {
                    fragmentTransaction = manager.beginTransaction().add(getId(), adFragment, "fs_ad_view" + id);
                } else {
                    fragmentTransaction = manager.beginTransaction().add(adFragment, "fs_ad_view" + id);
                }
            }

            // commitAllowingStateLoss lets the commit run even after the Activity has saved its
            // state, at the cost of losing this change if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // The exception is logged and dropped, so the caller gets no sign that nothing was
            // shown.
            PolyLogger.logError(getContext(), e.getMessage());
        }
    }

    protected void removeAdFragment(AdFragment adFragment) {
        Activity activity = (Activity) this.getContext();
        try {
            activity.getFragmentManager().beginTransaction().remove(adFragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected void showAdFragmentById(AdFragment adFragment, int adId) {
        this.showAdFragment(adFragment, String.valueOf(adId));
    }

}
