/*
 * Accumulates molecule counts for one label and turns them into a B-allele fraction. Callers
 * increment the total, label and split counts, and calcRawBaf gives label/total, or NaN when
 * coverage is too low or split molecules exceed a tenth of the total. calcBaf rescales a finite
 * raw value through the genotype centers read from ObcGtCen, shifted by the cluster deltas, and
 * can then flip it.
 */
package bd.nexus.operations.bam.baf;

import bd.nexus.io.obc.ObcGtCen;

import lombok.Getter;

class OgmLabelCounter {
    private static final double MAX_SPLIT_LABEL_FRACTION = 0.1;

    private final OgmBafCalcParams bafCalcParams;
    @Getter private final double refCen;
    @Getter private final double hetCen;
    @Getter private final double altCen;
    private final boolean isOneMinusBaf;

    private int splitCount = 0;
    private int labelCount = 0;
    private int totalCount = 0;

    OgmLabelCounter(final OgmBafCalcParams bafCalcParams, final ObcGtCen gtCen, final boolean isOneMinusBaf) {
        this.bafCalcParams = bafCalcParams;
        refCen = gtCen.getHomRefCen();
        hetCen = gtCen.getHetCen();
        altCen = gtCen.getHomAltCen();
        this.isOneMinusBaf = isOneMinusBaf;
    }

    void incrementSplitCount() {
        ++splitCount;
    }

    void incrementLabelCount() {
        ++labelCount;
    }

    void incrementTotalCount() {
        ++totalCount;
    }

    double calcRawBaf() {
        // The coverage check runs first, so a zero total short-circuits before the split ratio
        // divides by it. For example, total 20 and label 9 give 0.45 with one split molecule, but
        // three splits give 0.15 > 0.1, which yields NaN.
        return (isTotalMoleculeCoverageTooLow() || hasTooManySplitLabels()) ? Double.NaN : ((double) labelCount) / totalCount;
    }

    double calcBaf(final OgmBafClusters clusterDeltas) {
        double baf = calcRawBaf();
        if (Double.isFinite(baf)) {
            baf = correctBaf(clusterDeltas, baf);
            // The flip comes after correction, so a corrected 0.25 becomes 0.75.
            baf = isOneMinusBaf ? 1 - baf : baf;
        }
        return baf;
    }

    private boolean isTotalMoleculeCoverageTooLow() {
        // The totalCount < 1 test rejects an empty counter even when the configured minimum is
        // zero or less.
        return (totalCount < 1) || (totalCount < bafCalcParams.getMinLabelCoverage());
    }

    private boolean hasTooManySplitLabels() {
        return (((double) splitCount) / totalCount) > MAX_SPLIT_LABEL_FRACTION;
    }

    // Piecewise linear mapping so the corrected ref, het and alt centers land on 0, 0.5 and 1.
    private double correctBaf(final OgmBafClusters clusterDeltas, final double rawBaf) {
        final double corrRefCen = refCen + clusterDeltas.getRef();
        final double corrHetCen = hetCen + clusterDeltas.getHet();
        final double corrAltCen = altCen + clusterDeltas.getAlt();

        final double baf;
        if (rawBaf <= corrRefCen) {
            baf = 0;
        } else if (rawBaf <= corrHetCen) {
            // With corrected centers 0.1, 0.5 and 0.9, a raw 0.3 maps to 0.2 / 0.8 = 0.25.
            baf = (rawBaf - corrRefCen) / (2 * (corrHetCen - corrRefCen));
        } else if (rawBaf < corrAltCen) {
            // With the same centers, a raw 0.7 maps to 1 - 0.2 / 0.8 = 0.75.
            baf = 1 - (corrAltCen - rawBaf) / (2 * (corrAltCen - corrHetCen));
        } else {
            baf = 1;
        }
        return baf;
    }
}
