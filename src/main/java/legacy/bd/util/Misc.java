/*
 * Static helpers; isFinite is false for NaN and both infinities.
 */
package legacy.bd.util;

/**
 * Miscellaneous helpers.
 */
public class Misc {
    public static boolean isFinite(double value) {
        return Double.isFinite(value);
    }
}
