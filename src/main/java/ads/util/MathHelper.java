package ads.util;

/**
 * Arithmetic on doubles for the player's seconds and progress values; int arguments are widened,
 * so divide(100, 1000) is 0.1.
 */
public class MathHelper {

    /**
     * A zero divisor gives Infinity or NaN rather than an exception, because this is double
     * division.
     */
    public static double divide(double dividend, double divisor) {
        return dividend / divisor;
    }

    public static double add(double augend, double addend) {
        return augend + addend;
    }

    public static double subtract(double minuend, double subtrahend) {
        return minuend - subtrahend;
    }

}
