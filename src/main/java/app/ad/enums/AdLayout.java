/*
 * Lists the three ad layouts with numeric codes, converting from a code and to a CSS class name.
 */
package app.ad.enums;

/**
 * 広告レイアウト
 * <b>0：テキストのみ 1：左寄せ 2：右寄せ</b>
 */
public enum AdLayout {

    TEXT_ONLY(0), LEFT_AD(1), RIGHT_AD(2);
    private int code;

    AdLayout(int code) {
        this.code = code;
    }

    /**
     * Codes outside 0 to 2 return null.
     */
    public static AdLayout fromCode(int code) {
        switch (code) {
            case 0:
                return TEXT_ONLY;
            case 1:
                return LEFT_AD;
            case 2:
                return RIGHT_AD;
            default:
                return null;
        }
    }

    /**
     * The layout must not be null: a switch on a null enum throws NullPointerException. The
     * default branch is unreachable for the three current constants.
     */
    public static String getCssClass(AdLayout layout) {
        switch (layout) {
            case TEXT_ONLY:
                return "layout-textOnly";
            case LEFT_AD:
                return "layout-left";
            case RIGHT_AD:
                return "layout-right";
            default:
                return "layout-left";
        }
    }

    public int getCode() {
        return code;
    }

}
