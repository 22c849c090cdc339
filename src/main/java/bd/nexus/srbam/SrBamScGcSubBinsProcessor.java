package bd.nexus.srbam;

import java.util.ArrayList;

/**
 * Computes the {@link SrBamSysCorrType#GCSUBBINS GCSUBBINS} system correction parameter for each
 * bin group in a chromosome, over the bins of each bin group.
 * <p>
 * The number of C's and G's, A's and T's, and "N"s (characters other than A, C, G, or T) in the
 * bins will be counted and GC content will be computed only if the number of N's is less than 40%
 * of all counted characters. The GC content value is written to the system correction params of the
 * {@link SrBamBinGroup} object that is being processed.
 */
class SrBamScGcSubBinsProcessor implements SrBamScSequenceProcessor {

    private static final int UNDEFINED_PARAM_INDEX = -1;
    private final int paramIndex;

    SrBamScGcSubBinsProcessor(SrBamSysCorrType[] sysCorrTypes) {
        int index = 0;
        while (index < sysCorrTypes.length && !SrBamSysCorrType.GCSUBBINS.equals(sysCorrTypes[index])) {
            index++;
        }
        // Only the first GCSUBBINS entry is used. Any later duplicate is left unset.
        paramIndex = (index < sysCorrTypes.length) ? index : UNDEFINED_PARAM_INDEX;
    }

    @Override
    public boolean isNeeded() {
        return UNDEFINED_PARAM_INDEX != paramIndex;
    }

    @Override
    public void process(ArrayList<SrBamBinGroup> chromBinGroups, byte[] chromSeq) {
        GcSubBinsCounts gcSubBinsCounts = new GcSubBinsCounts();

        for (SrBamBinGroup binGroup : chromBinGroups) {
            gcSubBinsCounts.reset();
            for (SrBamBinGroupBin bin : binGroup.getBins()) {
                int start = bin.getStart();
                int end = bin.getEnd();
                // Converts the one-based inclusive range to zero-based indexes. Positions outside
                // chromSeq throw, because these bins are not clamped.
                for (int csi = start - 1; csi < end; csi++) {
                    gcSubBinsCounts.count(chromSeq[csi]);
                }

            }
            // Counts are pooled over all bins in the group, not averaged per bin.
            binGroup.getSysCorrParams()[paramIndex] = gcSubBinsCounts.gcContent();
        }
    }

    private static class GcSubBinsCounts {
        int nGC;
        int nAT;
        int nN;

        private void reset() {
            nGC = 0;
            nAT = 0;
            nN = 0;
        }

        private void count(byte nucleotide) {
            switch (nucleotide) {
                case 'A':
                case 'T':
                case 'a':
                case 't':
                    nAT++;
                    break;
                case 'G':
                case 'C':
                case 'g':
                case 'c':
                    nGC++;
                    break;
                // Every other byte, including IUPAC codes and gaps, counts as N.
                default:
                    nN++;
            }
        }

        double gcContent() {
            double gcContent;
            // For example, 6 GC, 4 AT and 6 N gives 6/16 = 37.5% N, which is under 0.4, so the
            // content is 6/10 = 0.6. A group with no A/C/G/T at all gives NaN rather than dividing
            // by zero.
            if (nGC + nAT > 0 && (double) nN / (nGC + nAT + nN) < 0.4) {

                // Content is over non-N elements (NaN when 40% or more of the elements are N)
                gcContent = (double) nGC / (nGC + nAT);
            } else {
                gcContent = Double.NaN;
            }
            return gcContent;
        }
    }
}
