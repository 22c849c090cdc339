package bd.nexus.srbam;

/**
 * Processor for GCSubBinsAvgNbr and GCProbeAvgNbr system correction parameters.
 */
interface SrBamScNeighborsProcessor {

    /**
     * Returns <tt>true</tt> if this processor has work to do.
     *
     * @return <tt>true</tt> if this processor is needed.
     */
    boolean isNeeded();

    /**
     * Sets the GCSubBinsAvgNbr and GCProbeAvgNbr system correction parameters for
     * <tt>crntBinGroup</tt>. The <tt>prevBinGroup</tt> and <tt>nextBinGroup</tt> will
     * be used if they are non-null. If a neighbor is null or its source value is NaN,
     * the value of <tt>crntBinGroup</tt> is used in its place.
     *
     * @param prevBinGroup the neighbor preceding the bin group on the chromosome if specified.
     * @param crntBinGroup the bin group on which system correction parameter set will be done.
     * @param nextBinGroup the neighbor following the bin group on the chromosome if specified.
     */
    void process(SrBamBinGroup prevBinGroup, SrBamBinGroup crntBinGroup, SrBamBinGroup nextBinGroup);
}
