/*
 * Maps the infeed image position codes 0 to 2 to constants and each constant to the CSS class of
 * its alignment; fromCode gives null for any other code.
 */
package app.ad.enums;

/**
 * インフィード広告の画像位置
 * <b>0：上寄せ 1：中央 2：下寄せ</b>
 */
public enum InfeedImagePosition {

    ALIGN_TOP(0), ALIGN_MIDDLE(1), ALIGN_BOTTOM(2);
    private int code;

    InfeedImagePosition(int code) {
        this.code = code;
    }

    public static InfeedImagePosition fromCode(int code) {
        switch (code) {
            case 0:
                return ALIGN_TOP;
            case 1:
                return ALIGN_MIDDLE;
            case 2:
                return ALIGN_BOTTOM;
            default:
                return null;
        }
    }

    /**
     * Like AdLayout.getCssClass, a null position throws NullPointerException at the switch.
     */
    public static String getCssClass(InfeedImagePosition position) {
        switch (position) {
            case ALIGN_TOP:
                return "align-top";
            case ALIGN_BOTTOM:
                return "align-bottom";
            case ALIGN_MIDDLE:
            // ALIGN_MIDDLE shares the default branch, so a constant without its own case also gets
            // align-middle.
            default:
                return "align-middle";
        }
    }

    public int getCode() {
        return code;
    }

}
