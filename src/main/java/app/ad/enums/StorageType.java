/*
 * Storage type, with FS as 1 and anything else as 0.
 */
package app.ad.enums;

/**
 * ストレージタイプ
 */
public enum StorageType {

    OTHER(0), FS(1);
    private int value;

    StorageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
