package bd.nexus.io.affycel;

import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.RealMatrix;

/**
 * This class builds a 3-component model of B allele frequency values,
 * for the genotyping process.  It assumes the three components to
 * constitute the AA, AB and BB genotypes.  Each probe gets its genotype
 * saved as a byte.
 */
public class GenotypeModelBuilder {
    /**
     * Assigns each point a genotype code from the 3-component model.
     */
    public byte[] process(float[] as, float[] bs) {
        // Sorting lets the model split points into three contiguous runs by two cut indices.
        float[] snps = scores(as, bs);
        int[] si = Algorithms.sort(snps);
        float[] sortedSnpData = Array.apply(snps, si);
        Estimate e = maximumLikelihood(sortedSnpData);
        byte[] result = new byte[as.length];
        // Points below the low cut get code AA, between the cuts code AB, and from the high cut on
        // code BB.
        for (int i = 0; i < e.low; ++i) {
            result[si[i]] = GTData.AA;
        }
        for (int i = e.low; i < e.high; ++i) {
            result[si[i]] = GTData.AB;
        }
        for (int i = e.high; i < result.length; ++i) {
            result[si[i]] = GTData.BB;
        }
        return result;
    }

    /**
     * Measures for each point the difference between its two allele
     * values on a map from -1 to 1.
     */
    float[] scores(float[] as, float[] bs) {
        float[] result = new float[as.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = score(as[i], bs[i]);
        }
        return result;
    }

    /**
     * @param a A allele value
     * @param b B allele value
     */
    float score(float a, float b) {
        // Equal alleles score 0 and a pure allele scores -1 or 1; a + b of zero gives NaN.
        return (float) trans((b - a) / (a + b));
    }

    /**
     * Values near zero are stretched by this factor; trans(0.5) is about 0.65, against 0.5
     * unmapped.
     */
    private final static double k = 2;

    /**
     * Maps the interval [-1, 1] onto itself with the ends fixed,
     * stretching the values near zero by the factor k.
     */
    double trans(double x) {
        return asinh(k * x) / asinhk;
    }

    private final static double asinhk = asinh(k);

    /**
     * Inverse hyperbolic sine.
     */
    static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    /*
     * The Bayesian model.
     */

    final double c = 20;
    /**
     * Diagonal prior covariance of 1/c, so the three means are independent a priori with variance
     * 0.05.
     */
    final RealMatrix K = new Array2DRowRealMatrix(new double[][]{
            { 1, 0, 0 },
            { 0, 1, 0 },
            { 0, 0, 1 }}).scalarMultiply(1/c);
    /**
     * Prior means follow the score order AA, AB, BB used by the cut indices in process.
     */
    final double[] priorMeans = {-0.65, 0, 0.65};
    final GenotypeDistribution gtDist = new GenotypeDistribution(K, new ArrayRealVector(priorMeans));

    Estimate maximumLikelihood(float[] sortedData) {
        EMHelper em = new EMHelper(gtDist, sortedData);
        double[] means = priorMeans;
        // All-zero counts give variances that come from the prior alone for the first
        // maximization.
        double[] vars = em.updateVars(new int[]{0, 0, 0}, new double[]{0, 0, 0});
        Pair<Integer, Integer> lh = em.maximize(means, vars);
        Estimate best = em.estimate(lh.first, lh.second);
        lh = em.maximize(best.means, best.vars);
        Estimate current = em.estimate(lh.first, lh.second);
        // Iterates until the log-likelihood stops rising strictly, keeping the last estimate that
        // improved it.
        while (current.logLikelihood > best.logLikelihood) {
            best = current;
            lh = em.maximize(best.means, best.vars);
            current = em.estimate(lh.first, lh.second);
        }
        return best;
    }
}
