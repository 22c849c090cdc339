package legacy.bd.math;

import java.util.Arrays;

/**
 * Builds a quantile profile, the mean over samples of each sample's sorted values taken at equally
 * spaced quantiles, and maps values onto such a profile (quantile normalization).
 */
public class QuantileAggregator {
    private final double[] sums;
    private int count;

    /**
     * @param profileCount the number of quantiles in the profile
     */
    public QuantileAggregator(int profileCount) {
        sums = new double[profileCount];
    }

    public void add(float[] values) {
        float[] sorted = values.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        while (n > 0 && Float.isNaN(sorted[n - 1]))
            n--;
        sorted = Arrays.copyOf(sorted, n);
        for (int j = 0; j < sums.length; j++)
            sums[j] += interpolate(sorted, (double) j / (sums.length - 1));
        count++;
    }

    /**
     * @return the profile, in ascending order
     */
    public float[] extractProfile() {
        float[] profile = new float[sums.length];
        for (int j = 0; j < sums.length; j++)
            profile[j] = (float) (sums[j] / count);
        return profile;
    }

    /**
     * Replaces each value, in place, by the profile value at the value's quantile among the values
     * at the subset's indexes; NaN stays NaN.
     */
    public static void reshapeBasedOnSubset(float[] profile, float[] values, int[] subset) {
        float[] sorted = new float[subset.length];
        int n = 0;
        for (int i = 0; i < subset.length; i++)
            if (!Float.isNaN(values[subset[i]]))
                sorted[n++] = values[subset[i]];
        sorted = Arrays.copyOf(sorted, n);
        Arrays.sort(sorted);
        for (int i = 0; i < values.length; i++)
            if (!Float.isNaN(values[i]))
                values[i] = (float) interpolate(profile, rank(sorted, values[i]) / (sorted.length - 1));
    }

    /**
     * @return the value at the fraction q (0 to 1) of the sorted array, interpolated linearly
     */
    private static double interpolate(float[] sorted, double q) {
        double pos = Math.max(0, Math.min(1, q)) * (sorted.length - 1);
        int lo = (int) Math.floor(pos);
        int hi = Math.min(lo + 1, sorted.length - 1);
        return sorted[lo] + (pos - lo) * (sorted[hi] - sorted[lo]);
    }

    /**
     * @return the fractional index of v in the sorted array: the middle index of equal values, or
     *         interpolated between the neighbours; 0 or length - 1 outside the range
     */
    private static double rank(float[] sorted, float v) {
        int lo = lowerBound(sorted, v);
        int hi = lowerBound(sorted, Math.nextUp(v)) - 1;
        if (lo <= hi)
            return (lo + hi) / 2.0;
        if (lo == 0)
            return 0;
        if (lo == sorted.length)
            return sorted.length - 1;
        return lo - 1 + (v - sorted[lo - 1]) / (sorted[lo] - sorted[lo - 1]);
    }

    private static int lowerBound(float[] sorted, float v) {
        int lo = 0, hi = sorted.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (sorted[mid] < v)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }
}
