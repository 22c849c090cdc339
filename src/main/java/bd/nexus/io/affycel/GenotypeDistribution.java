package bd.nexus.io.affycel;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

/**
 * The archetype for the distribution of the means of B allele frequency
 * values in each of the three genotypes, AA, AB and BB.
 */
class GenotypeDistribution {
    // Priors for means for each genotype
    RealMatrix K;
    /**
     * u holds the prior mean of each genotype in AA, AB, BB order; K is the prior covariance of
     * those means.
     */
    RealVector u;
    // inverted K
    RealMatrix KInv;

    GenotypeDistribution(RealMatrix Kval, RealVector uval) {
        K = Kval;
        u = uval;
        // Inverted once here because every update reuses the prior precision; K must be square and
        // non-singular or the LU solver throws.
        KInv = inv(K);
    }

    static RealMatrix inv(RealMatrix mat) {
        return new LUDecompositionImpl(mat).getSolver().getInverse();
    }

    /**
     * Genotypes with zero count get zero weight, so their posterior mean falls back to the prior
     * in u.
     */
    double[] updateMeans(int[] counts, double[] totals) {
        double[] means = new double[3];
        double[][] countMatrix = new double[3][3];
        for (int i = 0; i < 3; ++i) {
            if (counts[i] > 0) {
                means[i] = totals[i] / counts[i];
                countMatrix[i][i] = counts[i];
            } else {
                means[i] = 0;
            }
        }
        RealVector result = updateMeans(new Array2DRowRealMatrix(countMatrix), new ArrayRealVector(means));
        return new double[]{result.getEntry(0), result.getEntry(1), result.getEntry(2)};
    }

    /**
     * Blends the prior means u with weights K and the observed means m
     * with weights n into the posterior means of the multivariate Gaussian
     * distribution.
     */
    RealVector updateMeans(RealMatrix n, RealVector m) {
        // Posterior mean is (K^-1 + n)^-1 (K^-1 u + n m); with K = I/20 and one point at 0.5 in
        // AA, the AA mean is (20*-0.65 + 0.5)/21.
        return inv(KInv.add(n)).operate(KInv.operate(u).add(n.operate(m)));
    }

}
