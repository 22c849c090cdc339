package legacy.bd.math;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.SingularMatrixException;

/**
 * Least-squares fit of y = c + sum over p of (a[p] x[p] + b[p] x[p]^2), from rows added one at a
 * time through the normal equations.
 */
public class QuadraticLeastSquaresEstimator {
    private final int nParams;
    private final double[][] xtx;
    private final double[] xty;

    public QuadraticLeastSquaresEstimator(int nParams) {
        this.nParams = nParams;
        xtx = new double[1 + 2 * nParams][1 + 2 * nParams];
        xty = new double[1 + 2 * nParams];
    }

    public void addRow(double[] params, double y) {
        double[] terms = new double[1 + 2 * nParams];
        terms[0] = 1;
        for (int p = 0; p < nParams; p++) {
            terms[1 + p] = params[p];
            terms[1 + nParams + p] = params[p] * params[p];
        }
        for (int i = 0; i < terms.length; i++) {
            xty[i] += terms[i] * y;
            for (int j = 0; j < terms.length; j++)
                xtx[i][j] += terms[i] * terms[j];
        }
    }

    /**
     * @return {{c}, a, b}
     * @throws IllegalArgumentException when the rows do not fix the coefficients, as when a
     *         parameter is the same in every row or two parameters are equal in every row
     */
    public double[][] estimate() {
        // Scaling the equations to a unit diagonal makes the singularity threshold relative.
        int m = xty.length;
        double[] scale = new double[m];
        for (int i = 0; i < m; i++) {
            if (xtx[i][i] <= 0)
                throw new IllegalArgumentException("term " + i + " is zero in every row");
            scale[i] = 1 / Math.sqrt(xtx[i][i]);
        }
        double[][] a = new double[m][m];
        double[] v = new double[m];
        for (int i = 0; i < m; i++) {
            v[i] = xty[i] * scale[i];
            for (int j = 0; j < m; j++)
                a[i][j] = xtx[i][j] * scale[i] * scale[j];
        }
        double[] solution;
        try {
            solution = new LUDecompositionImpl(new Array2DRowRealMatrix(a, false)).getSolver().solve(v);
        } catch (SingularMatrixException e) {
            throw new IllegalArgumentException("singular equations", e);
        }
        double[][] result = { { solution[0] * scale[0] }, new double[nParams], new double[nParams] };
        for (int p = 0; p < nParams; p++) {
            result[1][p] = solution[1 + p] * scale[1 + p];
            result[2][p] = solution[1 + nParams + p] * scale[1 + nParams + p];
        }
        return result;
    }
}
