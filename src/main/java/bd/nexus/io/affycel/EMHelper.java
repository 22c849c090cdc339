/*
 * Scores three-group splits of sorted one-dimensional data for a fit of low, middle and high
 * clusters. Prefix sums of the values and their squares, built once in the constructor, let
 * estimate compute each group's count, variance and Gaussian log-likelihood in constant time for
 * any pair of cut indices. maximize goes the other way, placing new cuts where adjacent fitted
 * Gaussians cross.
 */
package bd.nexus.io.affycel;

import java.util.Arrays;

import legacy.bd.util.Pair;

class EMHelper {

    GenotypeDistribution gtDist;
    float[] sortedData;
    /**
     * cumsum[i] and ssCumsum[i] hold the sum and the sum of squares of the first i sorted values,
     * so index 0 is zero.
     */
    double[] cumsum;
    double[] ssCumsum;

    EMHelper(GenotypeDistribution gt, float[] d) {
        gtDist = gt;
        sortedData = d;
        cumsum = new double[sortedData.length + 1];
        ssCumsum = new double[sortedData.length + 1];
        for (int i = 0; i < sortedData.length; i++) {
            double x = sortedData[i];
            cumsum[i + 1] = cumsum[i] + x;
            ssCumsum[i + 1] = ssCumsum[i] + x * x;
        }
    }

    /**
     * The groups are [0,low), [low,high) and [high,n); low must not exceed high.
     */
    Estimate estimate(int low, int high) {
        int[] counts = {low, high - low, sortedData.length - high};
        double[] totals = {cumsum[low], cumsum[high] - cumsum[low], cumsum[cumsum.length - 1] - cumsum[high]};
        double[] ssTotals = {ssCumsum[low], ssCumsum[high] - ssCumsum[low], ssCumsum[ssCumsum.length - 1] - ssCumsum[high]};
        double[] means = gtDist.updateMeans(counts, totals);
        double[] centeredSS = new double[3];
        for (int i = 0; i < 3; i++) {
            // The sum of (x - mean)^2 is expanded as n*m^2 - 2*m*sum + sum of squares, so no pass
            // over the data is needed.
            centeredSS[i] = counts[i] * means[i] * means[i] - 2 * means[i] * totals[i] + ssTotals[i];
        }

        double[] vars = updateVars(counts, centeredSS);

        double ll = logLikelihood(counts, vars, centeredSS);
        return new Estimate(ll, low, high, means.clone(), vars.clone());
    }

    double logLikelihood(int[] counts, double[] vars, double[] centeredSS) {
        double total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += -counts[i] * Math.log(2 * Math.PI * vars[i]) / 2 - centeredSS[i] / (2 * vars[i]);
        }
        return total;
    }

    /**
     * Each variance is shrunk toward 0.03 as if 80 extra points with that variance had been seen.
     * For example, 20 points with centred SS 0.6 give (2.4+0.6)/100 = 0.03, and an empty group
     * still gets 0.03, so no variance is zero.
     */
    double[] updateVars(int[] counts, double[] centeredSS) {
        int priorCount = 80;
        double priorVariance = 0.03;
        double priorSS = priorCount * priorVariance;
        double[] result = new double[3];
        for (int i = 0; i < 3; i++) {
            double adjustedCount = priorCount + counts[i];
            double adjustedSS = priorSS + centeredSS[i];
            result[i] = adjustedSS / adjustedCount;
        }
        return result;
    }

    Pair<Integer, Integer> maximize(double[] means, double[] vars) {
        Pair<Double, Double> pts = intersectionPoints(means, vars);
        int low = findFirstGreaterOrEqualTo(pts.first);
        int high = findFirstGreaterOrEqualTo(pts.second);
        return Pair.create(low, high);
    }

    /**
     * w(x-m)^2 + z is each Gaussian's negative log density minus a constant shared by all three,
     * so where two of these quadratics are equal the densities cross.
     */
    Pair<Double, Double> intersectionPoints(double[] ms, double[] vars) {
        double[] w = new double[vars.length];
        double[] z = new double[vars.length];
        for (int i = 0; i < vars.length; i++) {
            w[i] = 1 / (2 * vars[i]);
            z[i] = -0.5 * Math.log(w[i]);
        }
        Pair<Double, Double> lowmid = Quadratic.intersect
                (w[0], -2 * w[0] * ms[0], w[0] * ms[0] * ms[0] + z[0],
                 w[1], -2 * w[1] * ms[1], w[1] * ms[1] * ms[1] + z[1]);

        Pair<Double, Double> midhigh = Quadratic.intersect
                (w[2], -2 * w[2] * ms[2], w[2] * ms[2] * ms[2] + z[2],
                 w[1], -2 * w[1] * ms[1], w[1] * ms[1] * ms[1] + z[1]);
        double l = getAppropriate(lowmid, ms[0], ms[1]);
        double h = getAppropriate(midhigh, ms[1], ms[2]);
        return Pair.create(l, h);
    }

    /**
     * Picks a crossing lying between the two means, trying the first root and then the second. It
     * falls back to the midpoint when solutions is null or neither root is in range.
     */
    private double getAppropriate(Pair<Double, Double> solutions, double lm, double hm) {
        if (solutions == null) {
            return (lm + hm) / 2;
        }
        double low = solutions.first;
        double high = solutions.second;

        if (lm <= low && low <= hm) {
            return low;
        }
        if (lm <= high && high <= hm) {
            return high;
        }
        return (lm + hm) / 2;
    }

    /**
     * Arrays.binarySearch returns -(insertion point)-1 when the value is absent; for example,
     * searching 0.4 in {0.1,0.3,0.5} yields -3 and so index 2. sortedData must be ascending.
     */
    private int findFirstGreaterOrEqualTo(double l) {
        int ind = Arrays.binarySearch(sortedData, (float) l);
        if (ind < 0) {
            ind = -ind - 1;
        }
        return ind;
    }
}
