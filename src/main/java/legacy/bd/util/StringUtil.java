package legacy.bd.util;

/**
 * String helpers; those shared with {@link bd.common.util.StringUtil} are inherited from it.
 */
public class StringUtil extends bd.common.util.StringUtil {
    public static int toInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static String[] stripQuotes(String[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = stripQuotes(values[i]);
        return result;
    }

    /**
     * @return whether the string parses as a finite number
     */
    public static boolean isNum(String s) {
        return Double.isFinite(toDouble(s));
    }
}
