/*
 * Supplies the counter queue with position-only counters, taking positions from a per-chromosome
 * array indexed as [chromIndex][counterIndex].
 */
package bd.nexus.operations.bam.baf;

class BafPosCounterFactory implements BafCounterFactory {
    private final BafCalcParams bafCalcParams;
    private final int[][] bafPositions;

    BafPosCounterFactory(BafCalcParams bafCalcParams, int[][] bafPositions) {
        this.bafCalcParams = bafCalcParams;
        this.bafPositions = bafPositions;
    }

    @Override
    public int nChromBafCounters(int chromIndex) {
        return bafPositions[chromIndex].length;
    }

    @Override
    public int getBafCounterPosition(int chromIndex, int bafCounterIndex) {
        // No bounds check is made, so an index past the array throws
        // ArrayIndexOutOfBoundsException.
        return bafPositions[chromIndex][bafCounterIndex];
    }

    @Override
    public QueuedBafCounter create(int chromIndex, int bafCounterIndex) {
        // Odd counter indexes get a mirrored BAF. On the deduplicated, sorted arrays from
        // readSnpPositions, this matches the alternation the unsorted path applies.
        boolean isOneMinusBaf = bafCounterIndex % 2 == 1;
        BafCounter bafCounter = new BafPosCounter(bafCalcParams, isOneMinusBaf);
        int position = bafPositions[chromIndex][bafCounterIndex];
        return new QueuedBafCounter(bafCounter, position);
    }
}
