package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Computes the GC-content system correction parameters for each bin group in a chromosome.
 * <p>
 * For the computation, a sorted list of boundaries is constructed from the start and end
 * positions of every GC-content bin, clamped to the chromosome. The boundaries divide the
 * chromosome into intervals.
 * <p>
 * The GC and N counts of the bases in each interval are determined by traversing the chromosome from
 * the left boundary of the first interval to the right boundary of the last interval. For each
 * interval, all overlapped GC-content bins receive the full GC and N counts for the interval. At a
 * shared index, boundaries that close GC-content bins are processed before boundaries that open
 * GC-content bins.
 */
class SrBamScBoundaryProcessor implements SrBamScSequenceProcessor {

    private static class GcCounter {
        private int nGc = 0; // Number of C or G nucleotides
        private int nN = 0; // Number of N or n characters

        /**
         * Counts indexes in [leftIndex, rightIndex). Characters other than ACGTN, in either case,
         * go into neither count.
         */
        void count(byte[] chromSeq, int leftIndex, int rightIndex) {
            nGc = 0;
            nN = 0;
            for (int i = leftIndex; i < rightIndex; i++) {
                switch (chromSeq[i]) {
                    case 'A':
                    case 'T':
                    case 'a':
                    case 't':
                        break;
                    case 'C':
                    case 'G':
                    case 'c':
                    case 'g':
                        nGc++;
                        break;
                    case 'N':
                    case 'n':
                        nN++;
                        break;
                }
            }
        }
    }

    private final SrBamScParamIndex[] paramIndexes;

    private final ArrayList<SrBamScBoundaryGcBin.Boundary> gcBoundaries =
            new ArrayList<SrBamScBoundaryGcBin.Boundary>();
    private final ArrayList<SrBamScBoundaryGcBin.Boundary> rightBoundaries =
            new ArrayList<SrBamScBoundaryGcBin.Boundary>();
    private final ArrayList<SrBamScBoundaryGcBin> withinBins = new ArrayList<SrBamScBoundaryGcBin>();
    private final GcCounter gcCounter = new GcCounter();

    SrBamScBoundaryProcessor(SrBamSysCorrType[] sysCorrTypes) {
        ArrayList<SrBamScParamIndex> paramIndexBuffer = new ArrayList<SrBamScParamIndex>(sysCorrTypes.length);
        for (int paramIndex = 0; paramIndex < sysCorrTypes.length; paramIndex++) {
            SrBamSysCorrType paramType = sysCorrTypes[paramIndex];
            if (paramType.isGcContent()) {
                paramIndexBuffer.add(new SrBamScParamIndex(paramType, paramIndex));
            }
        }
        paramIndexes = paramIndexBuffer.toArray(SrBamScParamIndex.EMPTY_PARAM_INDEXES);
    }

    @Override
    public boolean isNeeded() {
        return paramIndexes.length > 0;
    }

    @Override
    public void process(ArrayList<SrBamBinGroup> chromBinGroups, byte[] chromSeq) {
        makeBoundaries(chromBinGroups, chromSeq.length);
        processBoundaries(chromSeq);
    }

    private void makeBoundaries(ArrayList<SrBamBinGroup> chromBinGroups, int chromSeqLength) {
        gcBoundaries.clear();
        // Each bin group contributes a start and an end boundary per GC param, so this capacity is
        // exact when there is only one GC param.
        gcBoundaries.ensureCapacity(2 * chromBinGroups.size()); // Guess
        for (SrBamBinGroup binGroup : chromBinGroups) {
            for (SrBamScParamIndex paramIndex : paramIndexes) {
                SrBamScBoundaryGcBin gcBin =
                        new SrBamScBoundaryGcBin(binGroup, paramIndex.index, paramIndex.type, chromSeqLength);
                gcBoundaries.add(gcBin.startBoundary);
                gcBoundaries.add(gcBin.endBoundary);
            }
        }
        Collections.sort(gcBoundaries);
    }

    private void processBoundaries(byte[] chromSeq) {
        int nGcBoundaries = gcBoundaries.size();
        rightBoundaries.clear();
        withinBins.clear();

        // The list is never empty here, because isNeeded makes sure there are GC params. An empty
        // chromBinGroups list would still throw at this get.
        int leftIndex = gcBoundaries.get(0).index;

        // Loop over initial left boundaries to add all starting intervals to withinBins
        int b;
        // Ends sort before starts, and every end comes after its own start, so any end at the
        // lowest index is treated as an error.
        for (b = 0; b < nGcBoundaries && gcBoundaries.get(b).index == leftIndex; b++) {
            SrBamScBoundaryGcBin.Boundary boundary = gcBoundaries.get(b);
            if (!boundary.isStart) {
                throw new IllegalStateException("First GC-content boundaries should all be 'start' boundaries");
            }
            withinBins.add(boundary.parent());
        }

        // This cannot happen for valid bins, since every bin spans at least one index. Reaching it
        // means the boundaries are inconsistent.
        if (b >= nGcBoundaries) {
            throw new IllegalStateException("All GC-content boundaries have same index (" + b +
                    " >= " + nGcBoundaries + ")");
        }

        // Each iteration consumes all boundaries sharing the next index, counts the interval
        // from the previous index to that index into the open bins, then opens or closes bins.
        while (b < nGcBoundaries) {
            rightBoundaries.clear();
            int rightIndex = gcBoundaries.get(b).index;
            if (rightIndex <= leftIndex) {
                throw new IllegalStateException("rightIndex <= leftIndex");
            }
            for (; b < nGcBoundaries && gcBoundaries.get(b).index == rightIndex; b++) {
                rightBoundaries.add(gcBoundaries.get(b));
            }

            // Gaps between bins are skipped without counting. Every open bin receives the same
            // counts for the interval, because bins may overlap.
            if (!withinBins.isEmpty()) {
                gcCounter.count(chromSeq, leftIndex, rightIndex);
                for (SrBamScBoundaryGcBin bin : withinBins) {
                    bin.add(gcCounter.nGc, gcCounter.nN);
                }
            }

            // rightBoundaries holds the ends before the starts, so closing bins call done() before
            // the new bins are opened at the same index.
            for (SrBamScBoundaryGcBin.Boundary rightBoundary : rightBoundaries) {
                SrBamScBoundaryGcBin parentBin = rightBoundary.parent();
                if (rightBoundary.isStart) {
                    withinBins.add(parentBin);
                } else {
                    parentBin.done();
                    // List removal is linear in the number of open bins. This is acceptable only
                    // while overlaps stay shallow.
                    withinBins.remove(parentBin);
                }
            }

            leftIndex = rightIndex;
        }

        if (!withinBins.isEmpty()) {
            throw new IllegalStateException("GC-content bins remain after last boundary");
        }
    }
}
