/*
 * Builds an in-feed ad inside the layout provided by BaseAdView. The builder collects width,
 * height, ad position and image alignment. The constructor makes one info icon visible, and
 * getAdRequestBuilder adds these values to the request together with the IDFA from IdfaUtil.
 * setAds either keeps the first ad or hides the whole container. showCachedAds sends code 300,
 * which handleMessage turns into an InfeedController.showInfeedAd call. Resource ids live in
 * static fields that setupViews fills once and every instance then shares.
 */
package ad.fullscreen.view;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ad.control.AdEventDispatcher;
import ad.control.view.InfeedController;
import ad.request.AdRequest.AdRequestBuilder;
import ads.util.IdfaUtil;
import ads.util.PolyLogger;
import app.ad.enums.AdFormat;
import app.ad.enums.AdLayout;
import app.ad.enums.InfeedImagePosition;
import app.ad.popup.AdLocation;
import app.ad.popup.AdPopupInfo;
import app.ad.popup.InfeedAdInfo;
import app.ad.popup.InfeedHolder;

import java.util.List;

public class InfeedAdView extends BaseAdView {

    /**
     * All four are resolved together by setupViews while alignLeftIconId is still 0, then reused
     * by every later instance.
     */
    private static int layoutResId;
    private static int viewResId;
    private static int alignLeftIconId;
    private static int alignRightIconId;

    private String adUnitId;
    private AdLayout adPosition;
    private InfeedImagePosition alignment;
    private int adWidth;
    private int adHeight;
    private AdPopupInfo adData;
    private InfeedController presenter;
    private boolean adLoaded;
    /**
     * Set true once code 300 has been handled and false when the fragment is destroyed.
     */
    private boolean requestPending;

    private InfeedAdView(InfeedAdViewBuilder builder) {
        super(builder.context, builder.adInfoHolder);
        adUnitId = builder.adUnitIdOption;
        adPosition = builder.adPositionOption;
        alignment = builder.alignmentOption;
        adWidth = builder.widthOption;
        adHeight = builder.heightOption;
        presenter = new InfeedController(this);
        adLoaded = false;
        requestPending = false;

        // applyAdPosition reads the static icon ids that setupViews fills in.
        applyAdPosition(builder.adPositionOption);
    }

    // The info icon goes on the side opposite to the ad position.
    private void applyAdPosition(AdLayout adPosition) {
        // Example: RIGHT_AD makes the left-aligned icon visible, while LEFT_AD or any other value
        // makes the right-aligned one visible. The other icon's visibility is left as inflated.
        boolean left = adPosition == AdLayout.RIGHT_AD;
        getFsAdViewLayout().findViewById(
                left ? alignLeftIconId : alignRightIconId
        ).setVisibility(View.VISIBLE);
    }

    @Override
    public void onFragmentDestroyed(AdFragment fragment) {
        requestPending = false;
    }

    @Override
    public void onFragmentStopped(AdFragment fragmentToRemove) {
        // A null fragment does nothing. commitAllowingStateLoss lets the removal go through even
        // after the state has been saved. An IllegalStateException is logged and reported as
        // FAILURE_SHOW_AD instead of being thrown.
        if(fragmentToRemove == null) {
            return;
        }
        final FragmentManager fragmentManager = getActivity().getFragmentManager();
        try {
            fragmentManager.beginTransaction().remove(fragmentToRemove).commitAllowingStateLoss();
        } catch (final IllegalStateException error) {
            PolyLogger.logError(getContext(), error.getMessage());
            AdEventDispatcher.sendEvent(getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.INFEED;
    }

    @Override
    public int getViewId() {
        // Returns 0 until setupViews has resolved the id.
        return viewResId;
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfoList) {
        // A null or empty list hides the whole container. Otherwise only the first entry is kept.
        if(adInfoList == null || adInfoList.isEmpty()) {
            getFsAdViewLayout().setVisibility(View.GONE);
            return;
        }
        adData = adInfoList.get(0);
        adLoaded = true;
    }

    @Override
    protected AdRequestBuilder getAdRequestBuilder() {
        // Height goes into AdLocation along with the IDFA, while width, position and alignment go
        // into InfeedAdInfo. Without builder calls the request carries 90, 120, LEFT_AD and
        // ALIGN_MIDDLE.
        InfeedHolder infeedHolder = new InfeedHolder();
        InfeedAdInfo infeedAdInfo = new InfeedAdInfo(
                new AdLocation(IdfaUtil.getIdfa(getContext()), adHeight),
                adWidth,
                adPosition,
                alignment
        );
        infeedHolder.setInfeedAd(infeedAdInfo);
        AdRequestBuilder adRequestBuilder = super.getAdRequestBuilder();
        adRequestBuilder.setInfeedHolder(infeedHolder);
        return adRequestBuilder;
    }

    @Override
    public void setupViews() {
        // Only alignLeftIconId is checked; a value of 0 means the ids have not been resolved yet.
        // Because inflate receives a parent, the layout is attached into the container on every
        // call.
        if(alignLeftIconId == 0) {
            alignLeftIconId = getResources().getIdentifier("infeed_info_icon_align_left", "id", getActivity().getPackageName());
            alignRightIconId = getResources().getIdentifier("infeed_info_icon_align_right", "id", getActivity().getPackageName());
            layoutResId = getResources().getIdentifier("fsad_infeed_layout", "layout", getActivity().getPackageName());
            viewResId = getResources().getIdentifier("infeed_view_id", "id", getActivity().getPackageName());
        }
        LayoutInflater.from(getContext()).inflate(layoutResId, (ViewGroup) getFsAdViewLayout());
    }

    @Override
    void showEmptyState() {
        return;
    }

    @Override
    void showCachedAds() {
        // There is no readiness check here, so code 300 is sent even before setAds, and adData may
        // still be null.
        presenter.sendMessage(300, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only code 300 on an InfeedAdView message is handled; anything else returns false.
        if(!(message.obj instanceof InfeedAdView)) {
            return false;
        }
        InfeedAdView targetView = (InfeedAdView) message.obj;
        switch (message.what) {
            case 300:
                presenter.showInfeedAd(targetView, adData);
                requestPending = true;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Null positions and negative sizes are ignored and the earlier value is kept, while 0 is
     * accepted. For example, setWidth(-1) leaves the default 90.
     */
    public static class InfeedAdViewBuilder {

        private Context context;
        private String adUnitIdOption;
        private AdFragment adInfoHolder;

        private InfeedImagePosition alignmentOption = InfeedImagePosition.ALIGN_MIDDLE;
        private AdLayout adPositionOption = AdLayout.LEFT_AD;
        private int widthOption = 90;
        private int heightOption = 120;

        public InfeedAdViewBuilder(Context context, AdFragment adInfoHolder, String adUnitIdOption) {
            this.context = context;
            this.adInfoHolder = adInfoHolder;
            this.adUnitIdOption = adUnitIdOption;
        }

        public InfeedAdViewBuilder setAlignment(InfeedImagePosition position) {
            if(position == null) {
                return this;
            }
            alignmentOption = position;
            return this;
        }

        public InfeedAdViewBuilder setAdPosition(AdLayout position) {
            if(position == null) {
                return this;
            }
            adPositionOption = position;
            return this;
        }

        public InfeedAdViewBuilder setWidth(int width) {
            if(width < 0) {
                return this;
            }
            widthOption = width;
            return this;
        }

        public InfeedAdViewBuilder setHeight(int height) {
            if(height < 0) {
                return this;
            }
            heightOption = height;
            return this;
        }

        public InfeedAdView build() {
            return new InfeedAdView(this);
        }
    }
}
