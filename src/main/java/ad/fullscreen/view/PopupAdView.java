/*
 * Configures and shows one popup ad unit. The constructor stores a ShowRecord in PopupDao with the
 * builder's interval and skip values and the current time. setAds takes the first ad and marks the
 * view ready. showCachedAds sends code 200 only when the view is ready, no "popup_fragment" is
 * present, and AdManager's initialized flag is clear. handleMessage turns that code into a
 * PopupAdHandler.showPopup call. When the hosting fragment is destroyed, any pending handler work
 * is cancelled and the unit is cleared in AdManager.
 */
package ad.fullscreen.view;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Message;

import ad.control.view.PopupAdHandler;
import app.ad.db.PopupDao;
import app.ad.enums.AdFormat;
import app.ad.popup.AdPopupInfo;
import app.frequency.ShowRecord;
import ads.ui.AdManager;

import java.util.Date;
import java.util.List;

public class PopupAdView extends BaseAdView {

    private String adUnitId;
    /**
     * Stays null until setAds receives a non-empty list, and is passed unchanged to showPopup.
     */
    private AdPopupInfo adInfo;
    private PopupAdHandler presenter;
    /**
     * Set only by setAds and never cleared, so after one ad has arrived the ready check always
     * passes.
     */
    private boolean ready;

    /**
     * Each build() writes one ShowRecord at construction time, even if no ad is ever set or shown.
     */
    private PopupAdView(PopupAdViewBuilder builder) {
        super(builder.context, builder.adInfoHolder);
        adUnitId = builder.adUnitIdOption;
        presenter = new PopupAdHandler(this);
        ready = false;
        saveRecord(builder.offsetX, builder.offsetY);
    }

    /**
     * offsetX is stored as the interval time and offsetY as the skip count. Both default to 0 in
     * the builder.
     */
    private void saveRecord(int offsetX, int offsetY) {
        ShowRecord.Builder builder = new ShowRecord.Builder(adUnitId);
        builder.setIntervalTime(offsetX);
        builder.setLastShowDate(new Date().getTime());
        builder.setSkipCount(offsetY);
        ShowRecord record = builder.build();
        PopupDao.insert(getContext(), record);
    }

    /**
     * A popup counts as showing while the activity's fragment manager finds a fragment tagged
     * "popup_fragment".
     */
    public boolean isPopupShowing() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        if(fragmentManager == null) {
            return false;
        }
        return fragmentManager.findFragmentByTag("popup_fragment") != null;
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfoList) {
        // A null or empty list leaves ready false. Otherwise only the first entry is used.
        if(adInfoList == null || adInfoList.isEmpty()) {
            return;
        }
        adInfo = adInfoList.get(0);
        ready = true;
    }

    @Override
    public void onFragmentDestroyed(AdFragment fragment) {
        // Pending handler work is cancelled only when isPending reports some, and the unit is
        // cleared in AdManager in every case.
        if(presenter.isPending()) {
            presenter.cancel();
        }
        AdManager.clear(getAdUnitId());
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.POPUP;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("popup_view_id", "id", getActivity().getPackageName());
    }

    @Override
    void showEmptyState() {
        return;
    }

    @Override
    void setupViews() {
        return;
    }

    @Override
    void showCachedAds() {

        // All three checks must pass before code 200 is sent. The AdManager flag is raised by
        // AdView.setPlaying(true), so a popup waits while a picture-in-picture movie is playing.
        if(!isReady()) {
            return;
        }
        if(isPopupShowing()) {
            return;
        }
        if(AdManager.getInitialized()) {
            return;
        }

        presenter.sendMessage(200, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only code 200 on a PopupAdView message is handled and returns true; anything else
        // returns false.
        if(!(message.obj instanceof PopupAdView)) {
            return false;
        }
        PopupAdView targetView = (PopupAdView) message.obj;
        switch (message.what) {
            case 200:
                presenter.showPopup(targetView, adUnitId, adInfo);
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Negative offsets are ignored, so setOffsetY(-1) keeps the earlier count, which is 0 by
     * default.
     */
    public static class PopupAdViewBuilder {

        private Context context;
        private String adUnitIdOption;
        private AdFragment adInfoHolder;

        private int offsetX = 0;
        private int offsetY = 0;

        public PopupAdViewBuilder(Context context, AdFragment adInfoHolder, String adUnitIdOption) {
            this.context = context;
            this.adInfoHolder = adInfoHolder;
            this.adUnitIdOption = adUnitIdOption;
        }

        public PopupAdViewBuilder setOffsetX(int second) {
            if(second < 0) {
                return this;
            }
            offsetX = second;
            return this;
        }

        public PopupAdViewBuilder setOffsetY(int count) {
            if(count < 0) {
                return this;
            }
            offsetY = count;
            return this;
        }

        public PopupAdView build() {
            return new PopupAdView(this);
        }
    }
}
