/*
 * Five ad action kinds, each paired with a numeric code 0-4.
 */
package ads.ui;

public enum AdAction {
    INITIALIZE(0),
    REQUEST(1),
    DISPLAY(2),
    CLICK(3),
    MOVIE(4);

    private int code;
    private AdAction(int i) {
        code = i;
    }
}
