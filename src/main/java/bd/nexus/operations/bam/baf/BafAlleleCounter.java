/*
 * Counts the read bases seen at one SNP against its two expected bases, then turns those counts
 * into a BAF, or into NaN when coverage is too low or too many bases match neither.
 */
package bd.nexus.operations.bam.baf;

class BafAlleleCounter extends BafCounter {
    // the BAF is rejected when more than this fraction of the reads match neither the A nor the B base
    private static final double MAX_ERROR_RATE = 0.05;

    private final byte aBase;
    private final byte bBase;
    private int aCount;
    private int bCount;
    private int totalCount;

    BafAlleleCounter(BafCalcParams bafCalcParams, boolean isOneMinusBaf, byte aBase, byte bBase) {
        super(bafCalcParams, isOneMinusBaf);
        this.aBase = aBase;
        this.bBase = bBase;
    }

    @Override
    void countReadBase(byte readBase) {
        if (readBase == aBase)
            aCount++;
        if (readBase == bBase)
            bCount++;

        totalCount++;
    }

    @Override
    double calcBaf() {
        int abCount = aCount + bCount;
        // With no reads this is 0/0, giving NaN, and since comparisons with NaN are false, the BAF
        // is rejected.
        double errorRate = (double)(totalCount - abCount) / totalCount;
        boolean isBafValid = (abCount >= bafCalcParams.getMinReadDepth() && errorRate <= MAX_ERROR_RATE);

        double baf;
        if (isBafValid) {
            // For example, 12 A, 7 B and 1 other base give an error rate of 1/20 = 0.05 (accepted)
            // and a BAF of 7/19 ≈ 0.368, or 0.632 when isOneMinusBaf is set.
            baf = (double)bCount / abCount;
            if (isOneMinusBaf)
                baf = 1.0 - baf;
        } else {
            baf = Double.NaN;
        }

        return baf;
    }
}
