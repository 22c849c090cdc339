/*
 * Fits an estimator with a constant, linear terms and squared terms for each variable. Exact grid
 * data must give back the known coefficients, and a variable that never varies must be rejected.
 */
package legacy.bd.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuadraticLeastSquaresEstimatorTest {
    @Test
    public void recoversConstantLinearAndQuadraticTerms() {
        QuadraticLeastSquaresEstimator e = new QuadraticLeastSquaresEstimator(2);
        // The 5×4 grid gives 20 exact rows. c[0][0] is the constant, c[1] holds the linear terms
        // and c[2] the squared terms, each ordered as the variables.
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 4; z++)
                e.addRow(new double[] { x, 10 + z }, 1 + 2 * x + 0.5 * x * x - (10 + z) + 0.25 * (10 + z) * (10 + z));
        double[][] c = e.estimate();
        assertEquals(1, c[0][0], 1e-6);
        assertArrayEquals(new double[] { 2, -1 }, c[1], 1e-6);
        assertArrayEquals(new double[] { 0.5, 0.25 }, c[2], 1e-6);
    }

    @Test(expected = IllegalArgumentException.class)
    public void constantParameterCannotBeSolved() {
        QuadraticLeastSquaresEstimator e = new QuadraticLeastSquaresEstimator(1);
        // x is always 3, so x and x² can't be told apart from the constant, and estimate throws.
        for (int i = 0; i < 10; i++)
            e.addRow(new double[] { 3 }, i);
        e.estimate();
    }
}
