package bd.nexus.srbam;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Chromosome-wide Bin LogRatio calculations for an *un*sorted BAM-file.
 */
public class SrBamLogRatioUnsorted extends SrBamLogRatio {

    /**
     * Sentinel from the bisect search meaning no bin ends at or after the read start.
     */
    private final int UNDEFINED_INDEX = -1;

    // bins for counting reads
    private final ArrayList<ReadCounter> readCounters; // by chromosome index

    /**
     * Constructor: sets fields and makes a read-counter for each chromosome
     */
    public SrBamLogRatioUnsorted(OrganismInfo organism, SrBamBinGroups binGroups,
            SrBamSysCorrCalculator sysCorrCalculator) {
        super(organism, binGroups, sysCorrCalculator);
        // make read-counters for each chromosome
        readCounters = new ArrayList<ReadCounter>(binGroups.ofEachChromosome().size());
        for (final ArrayList<SrBamBinGroup> binGroupsOfChromosome : binGroups.ofEachChromosome()) {
            readCounters.add(new ReadCounter(binGroupsOfChromosome));
        }
    }

    // ---- distributing reads into bins -------------------------------------------------------------------------------------------

    /**
     * Consume this read-mapping
     *
     * @return whether used
     */
    @Override
    public boolean consumeReadMapping(final SAMRecord samRecord, final int chromIndex) {
        final int alignStart = samRecord.getAlignmentStart();
        final int alignEnd = samRecord.getAlignmentEnd();
        // delegate counting to the read-counter for the chromosome
        return readCounters.get(chromIndex).countRead(alignStart, alignEnd);
    }

    /**
     * Read-counters for a chromosome
     */
    private class ReadCounter {
        // parallel array of increasing end-points and their corresponding bins
        private final int nBins;
        private final int[] binEnds;
        private final SrBamBinGroupBin[] bins;

        /**
         * Flattens the chromosome's groups into one sorted array so a single binary search covers
         * every bin.
         */
        private ReadCounter(ArrayList<SrBamBinGroup> binGroupsOfChromosome) {
            //  calculate the total number of bins for the chromosome
            int b = 0;
            for (SrBamBinGroup binGroup : binGroupsOfChromosome) {
                b += binGroup.getBins().length;
            }
            nBins = b;

            // initialise the parallel arrays
            binEnds = new int[nBins];
            bins = new SrBamBinGroupBin[nBins];
            b = 0;
            int prevBinEnd = 0;
            for (SrBamBinGroup binGroup : binGroupsOfChromosome) {
                for (SrBamBinGroupBin bin : binGroup.getBins()) {
                    final int binStart = bin.getStart();
                    final int binEnd = bin.getEnd();
                    // Starts must be strictly above the previous end, which keeps binEnds strictly
                    // increasing as the binary search needs; a first bin starting at 0 or below
                    // also throws.
                    if (binStart <= prevBinEnd) {
                        throw new IllegalStateException("Bins are not properly sorted by position.");
                    }
                    binEnds[b] = binEnd;
                    prevBinEnd = binEnd;
                    bins[b++] = bin;
                }
            }
        }

        /**
         * Count this read into the bins of this chromosome that it overlaps
         *
         * @return whether used
         */
        boolean countRead(final int readStart, final int readEnd) {
            boolean isReadUsed = false;
            int index = findFirstOverlappingBin(readStart);
            // skip this read if it starts after the end of the last bin
            if (index != UNDEFINED_INDEX) {
                // add the overlap length of this read to each overlapping bin
                for (; index < nBins; ++index) {
                    SrBamBinGroupBin bin = bins[index];
                    // Inclusive overlap as in the sorted path; the first bin that does not overlap
                    // ends the scan, since later bins start further on.
                    final int overlap = Math.min(bin.getEnd(), readEnd) - Math.max(bin.getStart(), readStart) + 1;
                    // The first candidate may begin after readEnd, in which case nothing is
                    // counted and false is returned.
                    if (overlap <= 0) {
                        break;
                    } else {
                        bin.incrementCount(overlap);
                        isReadUsed = true;
                    }
                }
            }

            return isReadUsed;
        }

        /**
         * Bisect search for the index of the first bin of this chromosome ending at or after readStart.
         *
         * @return index of the first such bin, else UNDEFINED_INDEX
         */
        private int findFirstOverlappingBin(final int readStart) {
            int firstOverlappingBinIndex = UNDEFINED_INDEX;

            int searchStart = 0;
            int searchEnd = nBins;
            // Looks for the least index with binEnds[index] >= readStart; e.g. ends {100,200,300}
            // and start 150 give index 1.
            while (firstOverlappingBinIndex == UNDEFINED_INDEX && (searchEnd - searchStart > 0)) {
                final int index = (searchStart + searchEnd) / 2;
                if (binEnds[index] < readStart) {
                    searchStart = index + 1;
                } else if (index > 0 && binEnds[index - 1] >= readStart) {
                    searchEnd = index;
                } else {
                    firstOverlappingBinIndex = index;
                }
            }
            return firstOverlappingBinIndex;
        }
    } /* end ReadCounter */
} /* end SrBamLogRatioUnsorted */
