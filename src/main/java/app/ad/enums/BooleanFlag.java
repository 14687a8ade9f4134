/*
 * Maps false and true to the integers 0 and 1.
 */
package app.ad.enums;

/**
 * フラグ
 */
public enum BooleanFlag {

    FALSE(0), TRUE(1);
    private int value;

    BooleanFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
