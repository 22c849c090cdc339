package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.EnumSet;

import legacy.bd.util.CompletionException;

/**
 * Pairs the index of a neighbor-averaged system correction param (such as GCSubBinsAvgNbr or
 * GCProbeAvgNbr) with the index of its source param. No more than one instance of a source
 * param type is allowed among the system correction types.
 */
class SrBamScNeighborParamsPair {
    private static final SrBamScNeighborParamsPair[] EMPTY_PARAMS_PAIRS = new SrBamScNeighborParamsPair[0];

    /**
     * Construct an array of SrBamScNeighborParamsPair instances having the specified destination
     * param types (and the corresponding neighbor source param types, obtained via a call to
     * {@link SrBamSysCorrType#getNeighborType()}). An exception of type
     * {@link legacy.bd.util.CompletionException} is thrown if the table contains duplicated source param
     * types or if a corresponding neighbor param type is not found.
     * <p>
     * Returns an array of length 0 if the table contains no params supporting neighbors.
     *
     * @param sysCorrTypes the system correction types.
     * @param destinationParamTypes neighbor param types desired among <tt>sysCorrTypes</tt>.
     * @return array of correlated param index pairs having length <tt>&lt;= sysCorrTypes.length</tt>.
     * @throws legacy.bd.util.CompletionException if a source param type is duplicated or a corresponding
     *         neighbor param type is not found
     */
    static SrBamScNeighborParamsPair[] makePairs(SrBamSysCorrType[] sysCorrTypes,
            EnumSet<SrBamSysCorrType> destinationParamTypes) {

        ArrayList<SrBamScNeighborParamsPair> neighborParamsPairBuffer =
                new ArrayList<SrBamScNeighborParamsPair>();

        for (int dst = 0; dst < sysCorrTypes.length; dst++) {
            SrBamSysCorrType dstParamType = sysCorrTypes[dst];
            // Only destination types that declare a neighbor source and appear in the requested
            // set are paired. All other types are ignored.
            if (dstParamType.hasNeighborType() && destinationParamTypes.contains(dstParamType)) {
                SrBamSysCorrType srcParamType = dstParamType.getNeighborType();
                SrBamScNeighborParamsPair neighborParamsPair = null;
                // The whole table is scanned instead of stopping at the first match, so a
                // duplicate source is detected. Duplicate destinations are each paired separately.
                for (int src = 0; src < sysCorrTypes.length; src++) {
                    if (srcParamType.equals(sysCorrTypes[src])) {
                        if (neighborParamsPair != null) {
                            String msg = "Duplicate sys-corr param types (" + srcParamType + ")";
                            throw new CompletionException(msg);
                        }
                        neighborParamsPair = new SrBamScNeighborParamsPair(src, dst);
                    }
                }
                // A destination without its source in the table is a configuration error, not a
                // NaN result.
                if (neighborParamsPair == null) {
                    String msg = "Neighbor sys-corr param type not found (" + dstParamType + ")";
                    throw new CompletionException(msg);
                }
                neighborParamsPairBuffer.add(neighborParamsPair);
            }
        }

        return neighborParamsPairBuffer.toArray(EMPTY_PARAMS_PAIRS);
    }

    final int sourceIndex;
    final int destinationIndex;

    private SrBamScNeighborParamsPair(int sourceIndex, int destinationIndex) {
        this.sourceIndex = sourceIndex;
        this.destinationIndex = destinationIndex;
    }
}
