package legacy.bd.math;

import org.apache.commons.math.distribution.HypergeometricDistributionImpl;

/**
 * Hypergeometric probabilities: of N items, B are marked; n are drawn, b of them marked.
 */
public class Probability {
    /**
     * @return the chance of drawing b or more marked items (one-tailed Fisher exact test)
     */
    public static double oneTailedFischerExactTest(int N, int n, int B, int b) {
        return new HypergeometricDistributionImpl(N, B, n).upperCumulativeProbability(b);
    }

    /**
     * @return the chance of drawing exactly b marked items
     */
    public static double hypergeometricPdf(int N, int n, int B, int b) {
        return new HypergeometricDistributionImpl(N, B, n).probability(b);
    }
}
