/*
 * Lists the ad formats, each tied to a numeric code, with a lookup from code back to constant.
 */
package app.ad.enums;

/**
 * 広告のフォーマット
 */
public enum AdFormat {

    BANNER(1), INTERSTITIAL(10), POPUP(20), INFEED(30), SLIDE_IN(40), CAROUSEL(50), FORCE_MOVIE(60), PICTURE_IN_PICTURE_MOVIE(70), RECTANGLE_MOVIE(80), TWIN_PANEL(90), DOUBLE_SIZE_BANNER(100), RECTANGLE_BANNER(120);
    private int code;

    AdFormat(int code) {
        this.code = code;
    }

    /**
     * Only the listed codes map to a constant; any other code, such as 110 or 0, returns null, so
     * callers must check the result.
     */
    public static AdFormat fromCode(int code) {
        switch (code) {
            case 1:
                return BANNER;
            case 10:
                return INTERSTITIAL;
            case 20:
                return POPUP;
            case 30:
                return INFEED;
            case 40:
                return SLIDE_IN;
            case 50:
                return CAROUSEL;
            case 60:
                return FORCE_MOVIE;
            case 70:
                return PICTURE_IN_PICTURE_MOVIE;
            case 80:
                return RECTANGLE_MOVIE;
            case 90:
                return TWIN_PANEL;
            case 100:
                return DOUBLE_SIZE_BANNER;
            case 120:
                return RECTANGLE_BANNER;
            default:
                return null;
        }
    }

    public int getCode() {
        return code;
    }

}
