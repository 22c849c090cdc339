/*
 * Lowess-corrects log ratios against each bin group's median count and always reports the
 * correction as applied. The fit uses either the whole pool or the pairs kept by the outlier
 * filter. Corrected values are then copied back into the per-chromosome arrays in pooling order.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.nexus.operations.SequentialLowessCorrection;
import legacy.bd.util.Pair;

public class BinCountCorrection extends AbstractBinCorrection {

    BinCountCorrection(boolean skipOutlierRemoval) {
        super(skipOutlierRemoval);
    }

    @Override
    protected double getBinParam(MsBamBinGroup binGroup, String chromName) {
        return binGroup.getMedianCount();
    }

    @Override
    protected boolean correctLogRatios(
            double[] allLogRatios,
                                       double[] allParams,
                                       HashMap<String, double[]> logRatios,
                                       MsBamBinGroups refBinGroups,
                                       double smoothing,
                                       List<String> chromsToCorrect) {
        Pair<double[], double[]> filteredRatiosAndParams;
        if (skipOutlierRemoval) {
            filteredRatiosAndParams = new Pair<>(allLogRatios, allParams);
        } else {
            filteredRatiosAndParams = getFilteredRatiosAndParams(allLogRatios, allParams, chromsToCorrect);
        }

        // Both the filtered arrays and the full pooled arrays are passed, and the loop below
        // copies allLogRatios back as the corrected result.
        SequentialLowessCorrection.correctForSingleParamPartitioned(
                filteredRatiosAndParams.first,
                allLogRatios,
                filteredRatiosAndParams.second,
                allParams,
                smoothing
        );

        // distribute corrected ratios to individual chromosomes
        int correctedIndex = 0;
        // This repeats the pooling order and shouldCorrect test of applyLowessCorrection, and only
        // chromosomes in chromsToCorrect advance correctedIndex, so each pooled value returns to
        // the bin it came from.
        for (Map.Entry<String, ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
            String chromName = entry.getKey();
            if (chromsToCorrect.contains(chromName)) {
                double[] chromLogRatios = logRatios.get(chromName);
                for (int r = 0; r < chromLogRatios.length; r++) {
                    if (shouldCorrect(chromLogRatios[r])) {
                        chromLogRatios[r] = allLogRatios[correctedIndex];
                        correctedIndex++;
                    }
                }
            }
        }

        return true;
    }


}
