package legacy.bd.math.regression;

import legacy.bd.util.Array;
import legacy.bd.util.Triple;

/**
 * Robust fits of tables.
 */
public class RobustRegression {
    private static final int MAX_ITERATIONS = 10;
    private static final double TOLERANCE = 0.01;

    /**
     * Tukey's median polish: fits x[i][j] = overall + row[i] + column[j] + residual by removing row
     * and column medians in turn until the sum of absolute residuals changes by less than 1%.
     *
     * @return the overall effect, the row effects and the column effects
     */
    public static Triple<Double, double[], double[]> medianPolish(double[][] x) {
        int rows = x.length, cols = x[0].length;
        double[][] z = new double[rows][];
        for (int i = 0; i < rows; i++)
            z[i] = x[i].clone();
        double overall = 0;
        double[] row = new double[rows], col = new double[cols], column = new double[rows];
        double oldSum = 0;
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            for (int i = 0; i < rows; i++) {
                double delta = Array.finiteMedian(z[i]);
                for (int j = 0; j < cols; j++)
                    z[i][j] -= delta;
                row[i] += delta;
            }
            double delta = Array.finiteMedian(col);
            for (int j = 0; j < cols; j++)
                col[j] -= delta;
            overall += delta;
            for (int j = 0; j < cols; j++) {
                for (int i = 0; i < rows; i++)
                    column[i] = z[i][j];
                double cdelta = Array.finiteMedian(column);
                for (int i = 0; i < rows; i++)
                    z[i][j] -= cdelta;
                col[j] += cdelta;
            }
            delta = Array.finiteMedian(row);
            for (int i = 0; i < rows; i++)
                row[i] -= delta;
            overall += delta;
            double sum = 0;
            for (double[] r : z)
                for (double v : r)
                    sum += Math.abs(v);
            if (sum == 0 || Math.abs(sum - oldSum) < TOLERANCE * sum)
                break;
            oldSum = sum;
        }
        return Triple.create(overall, row, col);
    }
}
