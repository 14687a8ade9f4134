/*
 * Screen orientation, with vertical as 1 and horizontal as 2.
 */
package app.ad.enums;

/**
 * スクリーン向き
 */
public enum Orientation {

    VERTICAL(1), HORIZONTAL(2);
    private int value;

    Orientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
