/*
 * Playback milestones in quarters, with a conversion from a progress fraction to the highest
 * milestone reached.
 */
package app.ad.enums;

/**
 * ビデオの再生進行状況
 */
public enum VideoProgress {

    NONE(0), QUARTER(1), HALF(2), THREE_QUARTER(3), COMPLETE(4);
    private int code;

    VideoProgress(int code) {
        this.code = code;
    }

    /**
     * Progress below 0.25 returns null, not NONE. For example, 0.6 gives HALF and any value of 1
     * or more gives COMPLETE.
     */
    public static VideoProgress fromProgress(double progress) {
        if (progress < 0.25)
            return null;
        if (progress < 0.5)
            return QUARTER;
        if (progress < 0.75)
            return HALF;
        if (progress < 1)
            return THREE_QUARTER;
        return COMPLETE;
    }

    public int getCode() {
        return this.code;
    }

}
