package bd.nexus.operations.bam.baf;

import htsjdk.samtools.SAMRecord;

/**
 * A class that counts and calculates the Ballele Fraction (BAF) for a single SNP.
 */
abstract class BafCounter {

    final BafCalcParams bafCalcParams;
    final boolean isOneMinusBaf;

    /**
     * Constructor for {@link BafCounter}
     *
     * @param bafCalcParams The BAF parameters to be used
     * @param isOneMinusBaf Does this instance compute the BAF or 1-BAF?
     */
    BafCounter(BafCalcParams bafCalcParams, boolean isOneMinusBaf) {
        this.bafCalcParams = bafCalcParams;
        this.isOneMinusBaf = isOneMinusBaf;
    }

    /**
     * Counts a read base if it is informative
     *
     * @param readBase a read base
     */
    abstract void countReadBase(byte readBase);

    /**
     * Calculates and returns the BAF.
     *
     * @return the computed BAF
     */
    abstract double calcBaf();

    /**
     * Counts the alleles from a SAM (BAM) record at the SNP position specified.
     *
     * @param snpPosition the SNP position for this BAF counter (1-based)
     * @param samRecord an aligned read
     * @return true if the read mapping was used
     */
    boolean countSamRecord(int snpPosition, SAMRecord samRecord) {
        boolean isReadMappingUsed = false;
        // htsjdk returns a 1-based read position, or 0 when the reference position is not aligned
        // to a read base, for example under a deletion.
        int readPosition = samRecord.getReadPositionAtReferencePosition(snpPosition);
        if (readPosition != 0) {
            int readIndex = readPosition - 1;  // convert 1-based position to 0-based index

            // skip unless baseQ filtering is off or the baseQ is available and high enough
            byte[] baseQualities = samRecord.getBaseQualities();
            // Bases with a missing or short quality array are skipped unless filtering is off.
            if (bafCalcParams.getMinBaseQ() == 0 || (baseQualities != null && readIndex < baseQualities.length && baseQualities[readIndex] >= bafCalcParams.getMinBaseQ())) {
                byte[] readBases = samRecord.getReadBases();
                if (readBases != null && readIndex < readBases.length) {
                    // Only bases that pass the quality check reach the counter, so totalCount
                    // excludes low quality bases.
                    countReadBase(readBases[readIndex]);
                    isReadMappingUsed = true;
                }
            }
        }
        return isReadMappingUsed;
    }
}
