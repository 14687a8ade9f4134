/*
 * Result codes with their numbers and a check that compares a raw code with a constant.
 */
package app.ad.enums;

/**
 * レスポンスコード
 */
public enum ResultCode {

    NORMAL(0),
    ERROR(1),
    VALIDATION_ERROR(2),
    UNKNOWN(999);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * For example, NORMAL.isCode(0) is true and UNKNOWN.isCode(1) is false.
     */
    public boolean isCode(int code) {
        return this.code == code;
    }

}
