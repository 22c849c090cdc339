/*
 * Counts the bases seen at one SNP position whose alleles are not known. The BAF is the fraction
 * of reads not showing the most frequent base, optionally mirrored as 1 minus that value.
 */
package bd.nexus.operations.bam.baf;

import java.util.ArrayList;

class BafPosCounter extends BafCounter {
    /**
     * Holds one entry per distinct base seen, searched linearly on every count.
     */
    private final ArrayList<ReadBaseCount> readBaseCounts;

    BafPosCounter(BafCalcParams bafCalcParams, boolean isOneMinusBaf) {
        super(bafCalcParams, isOneMinusBaf);
        readBaseCounts = new ArrayList<>(4);
    }

    private static class ReadBaseCount {
        private final byte readBase;
        private int count;

        private ReadBaseCount(byte readBase) {
            this.readBase = readBase;
            this.count = 0;
        }
    }

    @Override
    void countReadBase(byte readBase) {
        ReadBaseCount readBaseCount = null;
        for (ReadBaseCount rbc : readBaseCounts) {
            if (rbc.readBase == readBase) {
                readBaseCount = rbc;
                break;
            }
        }
        if (readBaseCount == null) {
            readBaseCount = new ReadBaseCount(readBase);
            readBaseCounts.add(readBaseCount);
        }
        readBaseCount.count++;
    }

    @Override
    double calcBaf() {
        double baf;
        ReadBaseCount highest = null;
        int totalCounts = 0;
        for (ReadBaseCount rbc : readBaseCounts) {
            totalCounts += rbc.count;
            // The strict comparison keeps the first-seen base when counts tie.
            if (highest == null || highest.count < rbc.count) {
                highest = rbc;
            }
        }
        // An empty list, or a total below the minimum read depth, yields NaN, which callers drop.
        boolean isBafValid = highest != null && totalCounts >= bafCalcParams.getMinReadDepth();
        if (isBafValid) {
            // Example: 7 A and 3 G give a total of 10 and a BAF of 1 - 0.7 = 0.3, or 0.7 when
            // mirrored.
            baf = 1.0 - ((double) highest.count) / totalCounts;
            if (isOneMinusBaf) {
                baf = 1.0 - baf;
            }
        } else {
            baf = Double.NaN;
        }
        return baf;
    }
}
