package legacy.bd.nexcommon.operations;

import legacy.bd.util.Array;
import legacy.bd.util.Pair;

/**
 * Normalizes the log2 values of two channels by centering each on its median (of the finite
 * values), so that a typical spot has equal values in both.
 *
 * @param <T> the probe regions the values belong to
 */
public class Normalization<T> {
    public Pair<double[], double[]> execute(T regions, double[] exp, double[] ctl) {
        return Pair.create(center(exp), center(ctl));
    }

    private static double[] center(double[] values) {
        double median = Array.finiteMedian(values);
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i] - median;
        return result;
    }
}
