package bd.nexus.operations.bam.baf;

import bd.nexus.io.bsr.BsrChromSnps;

import java.util.List;

/**
 * A factory from which {@link BafCounter} objects can be made and initialized according to the config set.
 */
class BafAlleleCounterFactory implements BafCounterFactory {

    /**
     * Shared by every counter this factory creates.
     */
    private final BafCalcParams bafCalcParams;

    /**
     * Holds all the SNPs involved in this job,
     * organized by chromosome index.
     */
    private final List<BsrChromSnps> snpsByChromIndex;

    /**
     * An internal factory that initializes the {@link BafCounter} objects
	 * to be assigned to {@link QueuedBafCounter} objects,
     *
     * @param bafCalcParams config
     * @param snpsByChromIndex SNPs organized by chromosome index.
     */
    BafAlleleCounterFactory(BafCalcParams bafCalcParams, List<BsrChromSnps> snpsByChromIndex) {
        this.bafCalcParams = bafCalcParams;
        this.snpsByChromIndex = snpsByChromIndex;
    }

    /**
     * @param chromIndex current chromosome index
     * @return Number of BAF counters for this given chromosome.
     */
    @Override
    public int nChromBafCounters(int chromIndex) {
        // Throws if chromIndex is outside the list, so the list must cover every chromosome index
        // the queue asks about.
        return snpsByChromIndex.get(chromIndex).size();
    }

    /**
     * Position for a specific {@link BafCounter} object.
     *
     * @param chromIndex the chromosome index.
     * @param bafCounterIndex index (sorted) for a SNP in the given chromosome.
     * @return The equivalent chromosome based position.
     */
    @Override
    public int getBafCounterPosition(int chromIndex, int bafCounterIndex) {
        return snpsByChromIndex.get(chromIndex).getSnpPos(bafCounterIndex);
    }

    /**
     * Maps the desired SNP into a {@link BafCounter} object wrapped in a
	 * {@link QueuedBafCounter}.
     *
     * @param chromIndex the chromosome index of the SNP
     * @param bafCounterIndex the index of the SNP in that chromosome
     * @return a {@link QueuedBafCounter} with an initialized {@link BafCounter} object
     */
    @Override
    public QueuedBafCounter create(int chromIndex, int bafCounterIndex) {
        // Odd SNP indexes report 1-BAF and even ones report BAF, so the choice depends only on the
        // sorted SNP index.
        boolean isOneMinusBaf = (bafCounterIndex % 2) == 1;
        BsrChromSnps chromSnps = snpsByChromIndex.get(chromIndex);
        byte aBase = chromSnps.getSnpBaseA(bafCounterIndex);
        byte bBase = chromSnps.getSnpBaseB(bafCounterIndex);

        BafCounter bafCounter = new BafAlleleCounter(bafCalcParams, isOneMinusBaf, aBase, bBase);
        int position = chromSnps.getSnpPos(bafCounterIndex);
        // Returns a fresh counter on every call; the queue must call this only once per SNP so
        // counts are not split.
        return new QueuedBafCounter(bafCounter, position);
    }
}
