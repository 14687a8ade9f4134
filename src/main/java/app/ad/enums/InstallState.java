/*
 * Gives not installed the value 0 and installed the value 1.
 */
package app.ad.enums;

/**
 * インストール状態
 */
public enum InstallState {

    NOT_INSTALL(0), INSTALLED(1);
    private int value;

    InstallState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
