package app.ad.enums;

/**
 * 広告のアクション種別 (JSON key "acttt")
 * <b>1：動画 2：JavaScript動画 3：NAST</b>
 */
public enum ActionType {

    /**
     * MOVIE is the plain movie path of the rectangle movie; JAVASCRIPT and NAST pick its other two
     * paths. The code numbers are not evidenced by the SDK code, they only have to match the server.
     */
    MOVIE(1), JAVASCRIPT(2), NAST(3);
    private int code;

    ActionType(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code not listed.
     */
    public static ActionType fromCode(int code) {
        // These cases must match the codes given to the constants, so adding a constant needs a
        // case here too.
        switch (code) {
            case 1:
                return MOVIE;
            case 2:
                return JAVASCRIPT;
            case 3:
                return NAST;
            default:
                return null;
        }
    }

    public int getCode() {
        return code;
    }

}
