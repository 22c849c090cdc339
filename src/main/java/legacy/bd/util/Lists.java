package legacy.bd.util;

import java.util.List;

/**
 * Conversions from lists to arrays.
 */
public class Lists {
    public static int[] toInt(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Parses each string with {@link StringUtil#toDouble}.
     */
    public static double[] stringToDoubleArray(List<String> list) {
        return list.stream().mapToDouble(StringUtil::toDouble).toArray();
    }
}
