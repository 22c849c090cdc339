/*
 * Holds one scored three-group split: its log-likelihood, cut indices, and per-group means and
 * variances.
 */
package bd.nexus.io.affycel;

class Estimate {

    double logLikelihood;
    int low;
    int high;
    double[] means;
    double[] vars;

    Estimate(double ll, int l, int h, double[] ms, double[] vs) {
        logLikelihood = ll;
        low = l;
        high = h;
        means = ms;
        vars = vs;
    }
}
