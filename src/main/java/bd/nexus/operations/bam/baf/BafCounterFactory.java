package bd.nexus.operations.bam.baf;

/**
 * Implementations must return positions in ascending order within a chromosome, because
 * BafCounterQueue walks them with a single forward index.
 */
interface BafCounterFactory {

    /**
     * @param chromIndex current chromosome index
     * @return Number of BAF counters for this given chromosome.
     */
    int nChromBafCounters(int chromIndex);

    /**
     * Position for a specific {@link BafCounter} object.
     *
     * @param chromIndex the chromosome index.
     * @param bafCounterIndex index (sorted) for a SNP in the given chromosome.
     * @return The equivalent chromosome based position.
     */
    int getBafCounterPosition(int chromIndex, int bafCounterIndex);

    /**
     * Maps the desired SNP into a {@link BafCounter} object wrapped in a
     * {@link QueuedBafCounter}.
     *
     * @param chromIndex the chromosome index of the SNP
     * @param bafCounterIndex the index of the SNP in that chromosome
     * @return a {@link QueuedBafCounter} with an initialized {@link BafCounter} object
     */
    QueuedBafCounter create(int chromIndex, int bafCounterIndex);
}
