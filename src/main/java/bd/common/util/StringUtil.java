package bd.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

/**
 * String helpers.
 */
public class StringUtil {
    /**
     * @return the elements' strings joined by the separator
     */
    public static String separate(Collection<?> values, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        for (Object v : values)
            joiner.add(String.valueOf(v));
        return joiner.toString();
    }

    /**
     * @return the elements, each turned into a string by the function, joined by the separator
     */
    public static <T> String separate(Collection<T> values, String separator, Fun<T, String> toString) {
        List<String> strings = new ArrayList<>(values.size());
        for (T v : values)
            strings.add(toString.eval(v));
        return separate(strings, separator);
    }

    public static String concatenate(Collection<?> values, String separator) {
        return separate(values, separator);
    }

    public static boolean emptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return the string without one pair of enclosing double quotes, if it has them
     */
    public static String stripQuotes(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * @return the number in the string, or NaN when it is null or not a number
     */
    public static double toDouble(String s) {
        if (s == null)
            return Double.NaN;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
