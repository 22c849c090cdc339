package legacy.bd.util;

import java.util.Arrays;

/**
 * Static helpers on primitive and string arrays.
 */
public class Array {
    /**
     * @return the values of src at the given indexes, in the order of the indexes
     */
    public static double[] apply(double[] src, int[] indexes) {
        double[] result = new double[indexes.length];
        for (int i = 0; i < indexes.length; i++)
            result[i] = src[indexes[i]];
        return result;
    }

    public static float[] apply(float[] src, int[] indexes) {
        float[] result = new float[indexes.length];
        apply(src, indexes, result);
        return result;
    }

    /**
     * Writes the values of src at the given indexes into dest.
     */
    public static void apply(float[] src, int[] indexes, float[] dest) {
        for (int i = 0; i < indexes.length; i++)
            dest[i] = src[indexes[i]];
    }

    public static double[] subArray(double[] src, int start, int length) {
        return Arrays.copyOfRange(src, start, start + length);
    }

    /**
     * Median of the finite values; NaN when there is none. An even count gives the mean of the two
     * middle values. The argument is left unchanged.
     */
    public static double finiteMedian(double[] values) {
        return fastMedian(Arrays.stream(values).filter(Double::isFinite).toArray());
    }

    public static float finiteMedian(float[] values) {
        double[] finite = new double[values.length];
        int n = 0;
        for (float v : values)
            if (Float.isFinite(v))
                finite[n++] = v;
        return (float) fastMedian(Arrays.copyOf(finite, n));
    }

    /**
     * Median of all the values, sorting the array in place; NaN for an empty array. An even count
     * gives the mean of the two middle values.
     */
    public static double fastMedian(double[] values) {
        int n = values.length;
        if (n == 0)
            return Double.NaN;
        Arrays.sort(values);
        return (n % 2 == 1) ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2;
    }

    public static long sum(int[] values) {
        long sum = 0;
        for (int v : values)
            sum += v;
        return sum;
    }

    public static String toString(String[] values) {
        return Arrays.toString(values);
    }

    /**
     * @return the index of the first element equal to value, or -1
     */
    public static int find(String[] values, String value) {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(value))
                return i;
        return -1;
    }

    /**
     * @return a[i] - b[i] for each i
     */
    public static double[] subtract(double[] a, double[] b) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] - b[i];
        return result;
    }

    public static void log2InPlace(double[] values) {
        for (int i = 0; i < values.length; i++)
            values[i] = Math.log(values[i]) / Math.log(2);
    }
}
