package bd.nexus.srbam;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Iterator;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * BAM-file LogRatio calculations for a *sorted* BAM-file.
 * <p>
 * Reads must arrive with each chromosome contiguous and in increasing start position.
 */
public class SrBamLogRatioSorted extends SrBamLogRatio {

    // juggled bin-iterators
    private final LinkedBins linkedBins = new LinkedBins();

    /**
     * Sort checking is per chromosome; its state is reset at each chromosome change.
     */
    private final BamReadSortChecker bamReadSortChecker = new BamReadSortChecker();

    // tracking the change in chromosome
    private boolean[] isChromosomeAlreadyDone;
    /**
     * -1 means no read seen yet, so the first read always counts as a chromosome change.
     */
    private int currentChromosomeIndex = -1;

    /**
     * Constructor
     */
    public SrBamLogRatioSorted(OrganismInfo organism, SrBamBinGroups binGroups,
            SrBamSysCorrCalculator sysCorrCalculator) {
        super(organism, binGroups, sysCorrCalculator);
        isChromosomeAlreadyDone = new boolean[chromosomes.length];
    }

    // ---- distributing reads into bins -------------------------------------------------------------------------------------------

    /**
     * @return whether used
     */
    @Override
    public boolean consumeReadMapping(final SAMRecord samRecord, final int chromosomeIndex) {
        // on a chromosome change, reset the bins and the sort checker
        final String chromosomeName = chromosomes[chromosomeIndex].name;
        // A chromosome may be left only once; coming back to a chromosome already marked done
        // means its reads are not contiguous.
        if (chromosomeIndex != currentChromosomeIndex) {
            // check for sorted chromosome change
            if (isChromosomeAlreadyDone[chromosomeIndex]) {
                final String msg = "BAM file is not properly sorted (" + chromosomeName + " is not contiguous)";
                throw new CompletionException(msg);
            }
            // The chromosome being left is marked done only now, so the first switch has nothing
            // to mark.
            if (currentChromosomeIndex != -1) {
                isChromosomeAlreadyDone[currentChromosomeIndex] = true;
            }
            currentChromosomeIndex = chromosomeIndex;
            // The bin chain restarts from the first bin of the new chromosome; bins counted so far
            // keep their counts.
            linkedBins.setIterator(new BinIterator(binGroups.ofChromosome(chromosomeIndex)));
            bamReadSortChecker.reset(chromosomeName);
        }

        // process the bam bin
        final int alignStart = samRecord.getAlignmentStart();
        final int alignEnd = samRecord.getAlignmentEnd();
        bamReadSortChecker.check(alignStart);
        return linkedBins.processRead(alignStart, alignEnd);
    } /* end consumeReadMapping */

    /**
     * Simple check of the read-sorting.
     * Expects reads in sorted in position order.
     */
    private class BamReadSortChecker {
        private String messagePrefix = null;
        /**
         * Starting at 0 accepts any non-negative first start on a new chromosome.
         */
        private int previousAlignStart = 0;

        void reset(final String chromosomeName) {
            messagePrefix = "BAM file is not properly sorted on '" + chromosomeName;
            previousAlignStart = 0;
        }

        private void check(int alignStart) {
            // Equal starts are allowed; only a decrease fails.
            if (alignStart < previousAlignStart) {
                final String msg = messagePrefix + "' (" + alignStart + " < " + previousAlignStart + ")";
                throw new CompletionException(msg);
            }
            previousAlignStart = alignStart;
        }
    }

    /**
     * Iterator to enumerate the bins.
     * <p>
     * *Fully enumerates each group* (i.e. does not assume that bins are even spaced between groups).
     */
    private class BinIterator implements Iterator<SrBamBinGroupBin> {

        private final ArrayList<SrBamBinGroup> binGroupsOfChromosome;

        // tracking the group and array indices in sequence
        private int groupIndex;
        private int binIndex;
        private SrBamBinGroupBin[] bins; // current array of bins
        private int previousBinEnd;

        /**
         * Constructor: start the enumeration
         */
        BinIterator(ArrayList<SrBamBinGroup> binGroupsOfChromosome) {
            this.binGroupsOfChromosome = binGroupsOfChromosome;
            groupIndex = 0;
            binIndex = 0;
            // A chromosome with no groups begins with bins null, so hasNext is false at once; a
            // group whose bins array is empty would make next() index past its end.
            bins = (groupIndex < binGroupsOfChromosome.size()) ? binGroupsOfChromosome.get(groupIndex).getBins() : null;
            previousBinEnd = 0;
        }

        /**
         * @return whether there are any more bins: the end of the chromosome is marked by a null bins-array
         */
        @Override
        public boolean hasNext() {
            return bins != null;
        }

        /**
         * @return the next bin-group bin
         * @throws CompletionException if the bins have not been position-set in sequence
         */
        @Override
        public SrBamBinGroupBin next() {
            // get the bin, and check it follows the previous bin
            final SrBamBinGroupBin bin = bins[binIndex++];
            // Bins must be strictly increasing and not touching across groups: with start 100
            // after previous end 100 the check throws.
            if (previousBinEnd >= bin.getStart()) {
                final String msg = "Bins are not sorted by position: " + previousBinEnd + " >= " + bin.getStart();
                throw new CompletionException(msg);
            }
            previousBinEnd = bin.getEnd();

            // roll on to the next group if we requested the last-possible bin in the current group
            if (binIndex >= bins.length) {
                // The roll-over happens eagerly after handing out a group's last bin, so bins
                // being null always means finished.
                groupIndex += 1;
                binIndex = 0;
                if (groupIndex < binGroupsOfChromosome.size()) {
                    bins = binGroupsOfChromosome.get(groupIndex).getBins();
                } else {
                    bins = null;
                }
            }
            // return the bin that we found to use
            return bin;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not expecting to remove any bin-groups");
        }
    } /* end BinIterator */

    /**
     * Linked list entry for a bin.
     * There will only ever be a handful of these alive
     * <p>
     * Uses the nextLinkedBin-field to chain to the following bin.
     */
    private class LinkedBin {
        private final SrBamBinGroupBin bin;
        private final int binStart;
        private final int binEnd;
        private LinkedBin nextLinkedBin = null;

        /**
         * Constructor
         *
         * @param bin the bin
         */
        private LinkedBin(final SrBamBinGroupBin bin) {
            this.bin = bin;
            binStart = bin.getStart();
            binEnd = bin.getEnd();
        }

        /**
         * See whether the read(alignStart,alignEnd) overlaps this bin
         *
         * @return whether overlaps, in which case the overlap has been counted
         */
        boolean countRead(final int alignStart, final int alignEnd) {
            boolean isRecordUsed = false;
            // determine the amount of overlap
            final int overlap = Math.min(alignEnd, binEnd) - Math.max(alignStart, binStart) + 1;

            // count it in if there is positive overlap
            if (overlap > 0) {
                bin.incrementCount(overlap);
                isRecordUsed = true;
            }

            // return whether the read was counted into this bin
            return isRecordUsed;
        }

    } /* end LinkedBin */

    /**
     * Bins used for counting reads
     * <p>
     * Chains LinkedBins as a linked list,
     * advanced using the BinIterator,
     * thereby gradually excluding the bins as they become irrelevant.
     * So we don't need to do a lap/trip through the bins for each read.
     */
    private class LinkedBins {
        private BinIterator binIterator = null;
        private LinkedBin firstLinkedBin = null;
        private LinkedBin lastLinkedBin = null;

        /**
         * Resets the state after a chromosome change
         *
         * @param binIterator iterator to the bin-groups of the current chromosome
         */
        private void setIterator(BinIterator binIterator) {
            this.binIterator = binIterator;
            firstLinkedBin = null;
            lastLinkedBin = null;
        }

        /**
         * Process a read: drop finished bins, count into active bins, then link and count further bins as needed
         *
         * @return whether any count has been incremented
         */
        private boolean processRead(final int alignStart, final int alignEnd) {
            boolean isReadUsed = false;

            LinkedBin linkedBin = firstLinkedBin;
            // advance firstLinkedBin past bins that end before this read starts
            while (linkedBin != null && linkedBin.binEnd < alignStart) {
                // Reads arrive with increasing starts, so a bin ending before this start can take
                // no later read and is unlinked for good.
                linkedBin = firstLinkedBin = linkedBin.nextLinkedBin;
            }
            if (firstLinkedBin == null) {
                // Keeps first and last consistent; otherwise appending would hang on a bin already
                // unlinked.
                lastLinkedBin = null; // linked list is now empty
            }

            // apply count to for the currently active bins
            while (linkedBin != null && linkedBin.binStart <= alignEnd) {
                if (linkedBin.countRead(alignStart, alignEnd)) {
                    isReadUsed = true;
                }
                linkedBin = linkedBin.nextLinkedBin;
            }

            // we've run into the region that is not yet linked: add the remaining bins in the bin-groups
            if (linkedBin == null) {
                // Linking goes on until the tail reaches past alignEnd; a linked bin that starts
                // past the read gets zero overlap and waits for later reads.
                while ((binIterator.hasNext()) && (lastLinkedBin == null || lastLinkedBin.binEnd <= alignEnd)) {
                    // create and link the next bin
                    linkedBin = new LinkedBin(binIterator.next());
                    if (lastLinkedBin == null) { // linked list was empty
                        firstLinkedBin = linkedBin;
                        lastLinkedBin = linkedBin;
                    } else { // add to end of linked list
                        lastLinkedBin.nextLinkedBin = linkedBin;
                        lastLinkedBin = linkedBin;
                    }
                    // more bins in the group are needed and available: apply count to the new bin
                    if (linkedBin.countRead(alignStart, alignEnd)) {
                        isReadUsed = true;
                    }
                }
            }

            return isReadUsed;
        } /* end processRead */
    } /* end LinkedBins */
} /* end SrBamLogRatioSorted */
