package ads.ui;

import ad.fullscreen.view.AdFragment;

/**
 * 広告フォーマット
 * The host's options for an ad of its format, handed to AdManager.register: the host's subclass
 * sets them on the ad's fragment builder in setUp.
 */
public class AdTypeProvider {

    /**
     * Each format carries a number stepping by 10; the field is private with no getter here.
     */
    public enum AdFormat {
        INTERSTITIAL(10),
        POPUP(20),
        INFEED(30),
        SLIDE_IN(40);

        private int value;

        AdFormat(int value) {
            this.value = value;
        }
    }

    private final AdFormat adType;

    public AdTypeProvider(AdFormat adType) {
        this.adType = adType;
    }

    public AdFormat getAdType() {
        return adType;
    }

    /**
     * Sets the options on the builder of the ad's fragment (interval, skip count, display time,
     * infeed layout); none by default.
     */
    public void setUp(AdFragment.AdFragmentBuilder builder) {
    }

}
