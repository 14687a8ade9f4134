/*
 * Connection types with fixed integer codes; 1 and 3 are not used.
 */
package app.ad.enums;

/**
 * ネットワークタイプ
 */
public enum NetworkType {

    UNKNOWN(0), WIFI(2), TWO_G(4), THREE_G(5), FOUR_G(6);
    private int code;

    NetworkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
