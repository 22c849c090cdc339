/*
 * Corrects per-bin log ratios in place. It pools every non-NaN log ratio from all chromosomes
 * together with a per-bin parameter that the subclass supplies, then hands the pooled arrays to
 * the subclass's correction step. Bins on "chrM" and "chrMT" are pooled apart from the rest and
 * corrected with a larger smoothing value. Pooled order follows refBinGroups.byChromosome() and,
 * within a chromosome, the bin index. Subclasses must walk that same order, using the same
 * shouldCorrect test, when they write corrected values back.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractBinCorrection {

    /**
     * Smoothing passed to correctLogRatios for the pool of non-mitochondrial chromosomes.
     */
    static final double LOWESS_SMOOTHING = 0.010d;
    /**
     * Smoothing passed to correctLogRatios for the separate chrM/chrMT pool.
     */
    static final double LOWESS_SMOOTHING_CHRM = 0.200d;
    /**
     * Fraction of the width-sorted pool, taken at each end, that BinWidthCorrection compares to
     * get its capture bias.
     */
    static final double CAPTURE_BIAS_PERCENT = 0.05d;
    /**
     * BinWidthCorrection corrects a pool only when it has strictly more distinct bin widths than
     * this.
     */
    static final int MIN_UNIQUE_BIN_WIDTHS = 200;

    /**
     * When true, subclasses fit on every pooled value instead of only those that
     * getFilteredRatiosAndParams keeps.
     */
    boolean skipOutlierRemoval;

    AbstractBinCorrection(boolean skipOutlierRemoval) {
        this.skipOutlierRemoval = skipOutlierRemoval;
    }

    /**
     * Returns only the result for the non-mitochondrial pool, and false when that pool is empty.
     * Each chromosome in refBinGroups needs an entry in logRatios, and its bin group list must be
     * at least as long as its ratio array; otherwise this fails with a null or index exception.
     */
    boolean applyLowessCorrection(
            HashMap<String, double[]> logRatios,
            MsBamBinGroups refBinGroups) {

        //Pack all good log ratios and parameters from all chromosomes into flat arrays
        double[] allLogRatios = new double[0];
        double[] allParams = new double[0];
        double[] allLogRatiosChrM = new double[0];
        double[] allParamsChrM = new double[0];
        List<String> chromNames = new ArrayList<>();
        List<String> chrMNames = new ArrayList<>();
        List<String> standardChrMNames = Arrays.asList("chrM","chrMT");
        for (Map.Entry<String, ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
            String chromName = entry.getKey();
            ArrayList<MsBamBinGroup> chromRefBinGroups = entry.getValue();
            double[] chromLogRatios = logRatios.get(chromName);
            // A parameter is computed for every bin, but only the bins flagged in included are
            // copied into the pool.
            double[] chromParams = new double[chromLogRatios.length];
            boolean[] included = new boolean[chromLogRatios.length];
            int numIncluded = 0;
            for (int r = 0; r < chromLogRatios.length; r++) {
                double logRatio = chromLogRatios[r];
                MsBamBinGroup binGroup = chromRefBinGroups.get(r);
                chromParams[r] = getBinParam(binGroup, chromName);
                if (shouldCorrect(logRatio)) {
                    included[r] = true;
                    numIncluded++;
                }
            }
            // Exact, case-sensitive match, so a name like "chrm" goes into the main pool.
            if (standardChrMNames.contains(chromName)) {
                // addAll returns a new array, so each chromosome's included values are appended
                // after those of earlier chromosomes.
                allLogRatiosChrM = ArrayUtils.addAll(allLogRatiosChrM, copyArrayElements(chromLogRatios, included, numIncluded));
                allParamsChrM = ArrayUtils.addAll(allParamsChrM, copyArrayElements(chromParams, included, numIncluded));
                chrMNames.add(chromName);
            } else {
                allLogRatios = ArrayUtils.addAll(allLogRatios, copyArrayElements(chromLogRatios, included, numIncluded));
                allParams = ArrayUtils.addAll(allParams, copyArrayElements(chromParams, included, numIncluded));
                chromNames.add(chromName);
            }
        }

        boolean applied = false;

        if (allLogRatios.length > 0) {
            applied = correctLogRatios(allLogRatios, allParams, logRatios, refBinGroups, LOWESS_SMOOTHING, chromNames);
        }

        if (allLogRatiosChrM.length > 0) {
            correctLogRatios(
                    allLogRatiosChrM, allParamsChrM, logRatios, refBinGroups, LOWESS_SMOOTHING_CHRM, chrMNames);
        }

        // Whether the chrM pool was corrected does not affect the returned value.
        return applied;
    }

    /**
     * Only NaN is excluded, so infinite ratios are pooled. Pooling and every subclass write-back
     * both use this test, so an override changes both consistently.
     */
    boolean shouldCorrect(double logRatio) {
        return !Double.isNaN(logRatio);
    }

    /**
     * Keeps the pairs whose log ratio lies in [-1, 1] inclusive, and NaN fails both comparisons.
     * For example, ratios {-1.5, 0.2, 1.0} keep {0.2, 1.0} with their matching params. If nothing
     * is kept it throws, and chroms is used only in the message.
     */
    Pair<double[], double[]> getFilteredRatiosAndParams(double[] logRatios, double[] params, List<String> chroms) {
        boolean[] included = new boolean[logRatios.length];
        int numIncluded = 0;
        for (int i = 0; i < logRatios.length; i++) {
            if (logRatios[i] >= -1 && logRatios[i] <= 1) {
                included[i] = true;
                numIncluded++;
            }
        }
        if (numIncluded == 0) {
            throw new CompletionException("All log ratios on the following chromosomes have extreme values: " + chroms.toString());
        }
        return new Pair<>(copyArrayElements(logRatios, included, numIncluded), copyArrayElements(params, included, numIncluded));
    }

    /**
     * indicatorSum must equal the number of true flags. If it is larger the result ends in zeros,
     * and if it is smaller an index exception is thrown.
     */
    private double[] copyArrayElements(double[] sourceArray, boolean[] indicatorArray, int indicatorSum) {
        double[] destArray = new double[indicatorSum];
        int index = 0;
        for (int i = 0; i < sourceArray.length; i++) {
            if (indicatorArray[i]) {
                destArray[index] = sourceArray[i];
                index++;
            }
        }
        return destArray;
    }

    protected abstract double getBinParam(MsBamBinGroup binGroup, String chromName);

    /**
     * Implementations update the arrays in logRatios in place for chromsToCorrect and report
     * whether a correction was applied.
     */
    protected abstract boolean correctLogRatios(
            double[] allLogRatios,
            double[] allParams,
            HashMap<String, double[]> logRatios,
            MsBamBinGroups refBinGroups,
            double smoothing,
            List<String> chromsToCorrect);
}
