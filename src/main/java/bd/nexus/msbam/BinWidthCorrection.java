/*
 * Lowess-corrects log ratios against effective bin width, but only when the pool holds enough
 * distinct widths. Width is the bin length, halved for non-PAR chrX/chrY bins when the control is
 * male, and never below minBinWidth. On an applied call it records a capture bias from the
 * uncorrected ratios, takes per-width median ratios, runs the fit, and writes results back. A bin
 * whose fitted value is NaN has its width's median subtracted instead. captureBias stays null
 * until a call is applied, and each applied call overwrites it, so the chrM pool can replace the
 * main pool's value.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.operations.SequentialLowessCorrection;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

public class BinWidthCorrection extends AbstractBinCorrection {

    private final boolean controlIsMale;
    private final int minBinWidth;
    private final OrganismInfo organismInfo;
    private Double captureBias;

    BinWidthCorrection(boolean skipOutlierRemoval, boolean controlIsMale, int minBinWidth, OrganismInfo organismInfo) {
        super(skipOutlierRemoval);
        this.controlIsMale = controlIsMale;
        this.minBinWidth = minBinWidth;
        this.organismInfo = organismInfo;
    }

    @Override
    protected double getBinParam(MsBamBinGroup binGroup, String chromName) {
        // Example: male control, a non-PAR chrX bin from 1 to 1000 gives 0.5 * 1000 = 500. With
        // minBinWidth 600 the returned width is 600.
        double coeff = controlIsMale && isSexChromosomeRegion(chromName, binGroup.getStart(), binGroup.getEnd())
                ? 0.5d
                : 1.0d;
        return Math.max(minBinWidth, coeff * (binGroup.getEnd() - binGroup.getStart() + 1));
    }

    /**
     * The name test ignores case, unlike the chrM match used for pooling.
     */
    private boolean isSexChromosomeRegion(String chromName, int start, int end) {
        //todo: expand for arbitrary species
        return (chromName.equalsIgnoreCase("chrX") ||
                chromName.equalsIgnoreCase("chrY")) && !organismInfo.getPARRegionData().isPARRegion(chromName, start, end);
    }

    /**
     * Null until correctLogRatios has applied a correction.
     */
    Double getCaptureBias() {
        return captureBias;
    }

    @Override
    protected boolean correctLogRatios(
            double[] allLogRatios,
            double[] allParams,
                                       HashMap<String, double[]> logRatios,
                                       MsBamBinGroups refBinGroups,
                                       double smoothing,
                                       List<String> chromsToCorrect) {
        // correct only if there are more than MIN_UNIQUE_BIN_WIDTHS unique params
        long nUniqueBinWidths = Arrays.stream(allParams).distinct().count();
        // Exactly 200 distinct widths is not enough. In that case no array changes, captureBias is
        // untouched and false is returned.
        boolean apply = nUniqueBinWidths > MIN_UNIQUE_BIN_WIDTHS;

        if (apply) {
            // capture bias is computed from the non-corrected bins, before the correction
            captureBias = computeCaptureBias(allLogRatios, allParams);

            Pair<double[], double[]> filteredRatiosAndParams;
            if (skipOutlierRemoval) {
                filteredRatiosAndParams = new Pair<>(allLogRatios, allParams);
            } else {
                filteredRatiosAndParams = getFilteredRatiosAndParams(allLogRatios, allParams, chromsToCorrect);
            }

            // Medians are taken from the same pool the fit uses and keyed by width. compute drops
            // non-finite ratios, so a width with only such ratios gets no entry.
            Map<Double, Double> medianLogRatiosPerBin = new MedianLrForEachParamVal().compute(
                    filteredRatiosAndParams.first,
                    filteredRatiosAndParams.second
            );

            // The loop below copies allLogRatios back as the corrected result, and treats a NaN
            // there as a bin the fit gave no value.
            SequentialLowessCorrection.correctForSingleParamPartitioned(
                    filteredRatiosAndParams.first,
                    allLogRatios,
                    filteredRatiosAndParams.second,
                    allParams,
                    smoothing
            );

            // distribute corrected ratios to individual chromosomes
            int correctedIndex = 0;
            for (Map.Entry<String, ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
                String chromName = entry.getKey();
                if (chromsToCorrect.contains(chromName)) {
                    double[] chromLogRatios = logRatios.get(chromName);
                    for (int r = 0; r < chromLogRatios.length; r++) {
                        if (shouldCorrect(chromLogRatios[r])) {
                            if (!Double.isNaN(allLogRatios[correctedIndex])) {
                                chromLogRatios[r] = allLogRatios[correctedIndex];
                            } else {
                                // no lowess value; fall back to the median log ratio of this bin width
                                Double median = medianLogRatiosPerBin.get(allParams[correctedIndex]);
                                // No median for this width means the ratio is left as it was.
                                if (median != null) {
                                    chromLogRatios[r] -= median;
                                }
                            }
                            correctedIndex++;
                        }
                    }
                }
            }
        }
        return apply;
    }

    /**
     * Works on clones, so whatever the sort does to its input, the pooled arrays keep the order
     * the write-back relies on. With 300 pooled bins, groupSize is 15, and the result is the
     * finite median of the 15 widest bins minus that of the 15 narrowest.
     */
    private double computeCaptureBias(double[] allLogRatios, double[] allParams) {
        double[] newValues = allLogRatios.clone();
        double[] newParams = allParams.clone();

        // The returned indices reorder the ratios so that they line up with ascending widths.
        int[] sortedInds = Algorithms.sort(newParams);
        double[] sortedValues = Array.apply(newValues, sortedInds);
        int groupSize = (int) (sortedValues.length * CAPTURE_BIAS_PERCENT);
        double[] smallBins = Array.subArray(sortedValues, 0, groupSize);
        double[] largeBins = Array.subArray(sortedValues, sortedValues.length - groupSize, groupSize);
        return Array.finiteMedian(largeBins) - Array.finiteMedian(smallBins);
    }
}
