package legacy.bd.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorting helpers.
 */
public class Algorithms {
    /**
     * @return the indexes of the values in ascending order of value; the values are left unchanged
     */
    public static int[] sort(double[] values) {
        return Arrays.stream(indexes(values.length)).sorted(Comparator.comparingDouble(i -> values[i]))
                .mapToInt(Integer::intValue).toArray();
    }

    public static int[] sort(float[] values) {
        return Arrays.stream(indexes(values.length)).sorted(Comparator.comparingDouble(i -> values[i]))
                .mapToInt(Integer::intValue).toArray();
    }

    private static Integer[] indexes(int n) {
        Integer[] result = new Integer[n];
        for (int i = 0; i < n; i++)
            result[i] = i;
        return result;
    }
}
