/*
 * Gives opt-in the value 0 and opt-out the value 1.
 */
package app.ad.enums;

/**
 * コンセント状態
 */
public enum ConsentStatus {

    OPT_IN(0), OPT_OUT(1);
    private int value;

    ConsentStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
