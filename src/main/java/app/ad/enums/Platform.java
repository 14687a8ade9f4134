/*
 * Client platform, with iOS as 1 and Android as 2.
 */
package app.ad.enums;

/**
 * プラットフォーム
 */
public enum Platform {

    IOS(1), ANDROID(2);
    private int value;

    Platform(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
