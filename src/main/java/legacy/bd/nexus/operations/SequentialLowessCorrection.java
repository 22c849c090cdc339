package legacy.bd.nexus.operations;

import java.util.Arrays;

import legacy.bd.util.Algorithms;

import org.apache.commons.math.MathException;
import org.apache.commons.math.analysis.interpolation.LoessInterpolator;

/**
 * Lowess correction of log ratios against one parameter.
 */
public class SequentialLowessCorrection {

    /**
     * Fits a lowess curve (local linear, no robustness iterations) of fitLR against fitParam and
     * subtracts it from allLR in place, at allParam. The fit is partitioned by parameter value: the
     * finite points of each distinct value count as one point, their mean, weighted by their
     * number; smoothing is the fraction of these values in each local fit (at least 2 values). Between
     * fitted values the curve is linear, beyond them it keeps the end value. With nothing to fit,
     * allLR is left as it is.
     */
    public static void correctForSingleParamPartitioned(double[] fitLR, double[] allLR, double[] fitParam, double[] allParam, double smoothing) {
        int[] order = Algorithms.sort(fitParam);
        double[] xs = new double[order.length];
        double[] ys = new double[order.length];
        double[] ws = new double[order.length];
        int m = 0;
        for (int i : order) {
            if (Double.isFinite(fitLR[i]) && Double.isFinite(fitParam[i])) {
                if (m == 0 || xs[m - 1] != fitParam[i]) {
                    xs[m++] = fitParam[i];
                }
                ys[m - 1] += fitLR[i];
                ws[m - 1]++;
            }
        }
        if (m == 0) {
            return;
        }
        xs = Arrays.copyOf(xs, m);
        ys = Arrays.copyOf(ys, m);
        ws = Arrays.copyOf(ws, m);
        for (int j = 0; j < m; j++) {
            ys[j] /= ws[j];
        }

        double[] curve;
        try {
            curve = new LoessInterpolator(Math.min(1.0, Math.max(smoothing, 2.5 / m)), 0).smooth(xs, ys, ws);
        } catch (MathException e) {
            throw new IllegalArgumentException("Lowess fit failed: " + e.getMessage(), e);
        }

        for (int i = 0; i < allLR.length; i++) {
            int j = Arrays.binarySearch(xs, allParam[i]);
            double fit;
            if (j >= 0) {
                fit = curve[j];
            } else {
                int above = -j - 1;
                if (above == 0) {
                    fit = curve[0];
                } else if (above == m) {
                    fit = curve[m - 1];
                } else {
                    double t = (allParam[i] - xs[above - 1]) / (xs[above] - xs[above - 1]);
                    fit = curve[above - 1] + t * (curve[above] - curve[above - 1]);
                }
            }
            allLR[i] -= fit;
        }
    }
}
