/*
 * Writes each neighbor-averaged correction parameter of a bin group from the source values of the
 * groups on either side. The constructor pairs each averaged destination type with its source
 * index once. When no pair exists, isNeeded returns false.
 */
package bd.nexus.srbam;

import java.util.EnumSet;

/**
 * Sets the GCSubBinsAvgNbr and GCProbeAvgNbr system correction parameters from the values of the
 * neighboring bin groups.
 */
class SrBamScAverageNeighborsProcessor implements SrBamScNeighborsProcessor {

    /**
     * Holds one entry per GCSUBBINSABN or GCSPROBEABN type present in sysCorrTypes. It is empty
     * when neither is configured.
     */
    private final SrBamScNeighborParamsPair[] neighborParamsPairs;

    SrBamScAverageNeighborsProcessor(SrBamSysCorrType[] sysCorrTypes) {
        EnumSet<SrBamSysCorrType> destinationParamTypes =
                EnumSet.of(SrBamSysCorrType.GCSUBBINSABN, SrBamSysCorrType.GCSPROBEABN);
        neighborParamsPairs = SrBamScNeighborParamsPair.makePairs(sysCorrTypes, destinationParamTypes);
    }

    @Override
    public boolean isNeeded() {
        return neighborParamsPairs.length > 0;
    }

    @Override
    public void process(SrBamBinGroup prevBinGroup, SrBamBinGroup crntBinGroup, SrBamBinGroup nextBinGroup) {
        for (SrBamScNeighborParamsPair neighborParamsPair : neighborParamsPairs) {
            int src = neighborParamsPair.sourceIndex;
            int dst = neighborParamsPair.destinationIndex;

            // A missing or NaN neighbor falls back to the current group's value; e.g. prev 0.4, no
            // next, current 0.5 gives (0.4+0.5)/2 = 0.45.
            double prevVal = Double.NaN;
            if (prevBinGroup != null) prevVal = prevBinGroup.getSysCorrParams()[src];
            if (Double.isNaN(prevVal)) prevVal = crntBinGroup.getSysCorrParams()[src];

            double nextVal = Double.NaN;
            if (nextBinGroup != null) nextVal = nextBinGroup.getSysCorrParams()[src];
            if (Double.isNaN(nextVal)) nextVal = crntBinGroup.getSysCorrParams()[src];

            double avgVal;
            // After the fallbacks, a side is NaN only when the current value is NaN too, so the
            // one-sided branches keep a real neighbor's value.
            if (Double.isNaN(prevVal) && Double.isNaN(nextVal)) {
                avgVal = Double.NaN;
            } else if (Double.isNaN(prevVal)) {
                avgVal = nextVal;
            } else if (Double.isNaN(nextVal)) {
                avgVal = prevVal;
            } else {
                avgVal = (prevVal + nextVal) / 2;
            }

            crntBinGroup.setSysCorrParam(dst, avgVal);
        }
    }
}
