package ads.ui;

/**
 * 広告フォーマット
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

    public AdFormat getAdType() {
        throw null;
    }

}
