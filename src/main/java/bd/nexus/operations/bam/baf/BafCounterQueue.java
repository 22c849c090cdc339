package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.domainentities.core.DNASampleData;

import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * A class that maintains a queue of {@link BafCounter} objects at specified positions in a chromosome.
 * <p>
 * When a record is counted, the SNPs it overlaps accumulate counts.
 * The oldest SNP/counter and its BAF is dequeued then added to the genome data configured.
 */
class BafCounterQueue {

    /**
     * Collects BAFs in chromosome and position order, because counters are dequeued in that order.
     */
    private final GenomeDataBuilder genomeDataBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
    private final ChromosomeInfo[] chromosomes;
    /**
     * Marks chromosomes already flushed, so a chromosome that reappears later is detected as a
     * sort error.
     */
    private final boolean[] isChromIndexAlreadyDone;

    /**
     * Represents the head of the active first-in-first-out queue
     * (will be null when the queue is empty).
     */
    private QueuedBafCounter firstQueuedCounter = null;

    /**
     * Represents the tail of the active first-in-first-out queue
     * (will be null when the queue is empty).
     */
    private QueuedBafCounter lastQueuedCounter = null;

    /**
     * Used to source non-queued {@link QueuedBafCounter}s.
     */
    private BafCounterFactory bafCounterFactory = null;
    private int currentChromIndex = -1;
    /**
     * Next SNP on the current chromosome not yet queued; it only moves forward, and each SNP is
     * queued at most once.
     */
    private int bafCounterIndex = -1;
    private int previousAlignStart = 0;

    /**
     * Constructor for {@link BafCounterQueue}.
     *
     * @param chromosomes an array of {@link ChromosomeInfo}.
     */
    BafCounterQueue(ChromosomeInfo[] chromosomes) {
        this.chromosomes = chromosomes;
        isChromIndexAlreadyDone = new boolean[chromosomes.length];
    }

    /**
     * Sets the factory from which the {@link QueuedBafCounter}s will be sourced.
     * @param bafCounterFactory a non-null {@link BafCounterFactory} object.
     */
    void setBafCounterFactory(BafCounterFactory bafCounterFactory) {
        if (this.bafCounterFactory != null) {
            throw new IllegalStateException("bafCounterFactory already established");
        }
        this.bafCounterFactory = bafCounterFactory;
    }

    /**
     * Ensures that the chromosomes are in order,
     * i.e. that the reads of each chromosome are contiguous.
     *
     * @param chromIndex the chromosome index of the current read
     */
    void checkChromosomeOrder(int chromIndex) {
        // Must be called before switchToNextChromosomeIfNeeded, or a chromosome that returns would
        // just be restarted.
        if (isChromIndexAlreadyDone[chromIndex]) {
            // fail fast and loudly
            String msg = "BAM file is not properly sorted (" + chromosomes[chromIndex].name + " is not contiguous)";
            throw new CompletionException(msg);
        }
    }

    /**
     * Transitions to the next chromosome index if the index has changed.
     *
     * @param chromIndex is zero-based
     */
    void switchToNextChromosomeIfNeeded(int chromIndex) {
        // Flushes all pending counters of the previous chromosome before its index is replaced, so
        // their BAFs are stored under the right name.
        if (chromIndex != currentChromIndex) {
            // switchover to chromIndex
            if (currentChromIndex != -1) {
                // this is not the first chromosome
                removeAll();
                isChromIndexAlreadyDone[currentChromIndex] = true;
            }
            currentChromIndex = chromIndex;
            previousAlignStart = 0;
            bafCounterIndex = 0;
        }
    }

    /**
     * Reads must come in ascending align start order; equal starts are allowed.
     */
    void checkAlignStartOrder(int alignStart) {
        if (alignStart < previousAlignStart) {
            // fail fast and loudly
            String msg = "BAM file is not properly sorted on '" + chromosomes[currentChromIndex].name + "'" + " ("
                    + alignStart + " < " + previousAlignStart + ")";
            throw new CompletionException(msg);
        }
        previousAlignStart = alignStart;
    }

    void removeUpstream(int alignStart) {
        // removeUpstream
        QueuedBafCounter queuedCounter = firstQueuedCounter;
        // SNPs before this read's start can receive no more reads when input is sorted, so their
        // BAFs are final.
        while (queuedCounter != null && queuedCounter.getPosition() < alignStart) {
            maybeAddBafToGenomeData(queuedCounter);
            firstQueuedCounter = queuedCounter.getNextCounter();
            queuedCounter = firstQueuedCounter;
        }
        if (firstQueuedCounter == null)
            lastQueuedCounter = null;
    }

    void addDownstream(int alignStart, int alignEnd) {
        // addDownstream
        // skip any upstream SNPs
        int nChromBafCounters = bafCounterFactory.nChromBafCounters(currentChromIndex);
        // SNPs that lie entirely between reads are skipped and never get a counter.
        while (bafCounterIndex < nChromBafCounters &&
                bafCounterFactory.getBafCounterPosition(currentChromIndex, bafCounterIndex) < alignStart) {
            bafCounterIndex++;
        }

        // add any overlapping SNPs
        while (bafCounterIndex < nChromBafCounters &&
                bafCounterFactory.getBafCounterPosition(currentChromIndex, bafCounterIndex) <= alignEnd) {
            QueuedBafCounter queuedCounter = bafCounterFactory.create(currentChromIndex, bafCounterIndex);
            if (lastQueuedCounter == null)
                firstQueuedCounter = queuedCounter;
            else
                lastQueuedCounter.setNextCounter(queuedCounter);
            lastQueuedCounter = queuedCounter;

            bafCounterIndex++;
        }
    }

    /**
     * Returns true if at least one queued SNP used a base from this read.
     */
    boolean count(int alignStart, int alignEnd, SAMRecord samRecord) {
        // note: We cannot be assured that all Queue objects actually intersect with the SAM record.
        // Therefore, for this to count properly, we need to check the position of each Queue object again.

        boolean isRecordUsed = false;

        // traverse the entire queue for this record
        QueuedBafCounter queuedCounter = firstQueuedCounter;
        while (queuedCounter != null) {
            int position = queuedCounter.getPosition();
            // The queue can hold SNPs past this read's end, queued by earlier longer reads, so
            // each position is checked again.
            if (alignStart <= position && position <= alignEnd &&
                    queuedCounter.getCounter().countSamRecord(position, samRecord)) {
                isRecordUsed = true;
            }

            // advance to the next counter in the queue.
            queuedCounter = queuedCounter.getNextCounter();
        }

        return isRecordUsed;
    }

    // methods for ending use of this class
    // ------------------------------------

    GenomeData extractProbes() {
        // Flushes the last chromosome; with no reads seen there is nothing to flush and an empty
        // result is returned.
        if (currentChromIndex != -1)
            removeAll();
        return genomeDataBuilder.extract();
    }

    // private methods
    // ---------------

    private void maybeAddBafToGenomeData(QueuedBafCounter queuedCounter) {
        double snpBaf = queuedCounter.calcBaf();
        if (!Double.isNaN(snpBaf)) {
            String chromName = chromosomes[currentChromIndex].name;
            int position = queuedCounter.getPosition();
            // Positions are 1-based, as required by countSamRecord.
            genomeDataBuilder.add(chromName, BafFromBamCalcs.packIntoTuple(position, snpBaf));
        }
    }

    private void removeAll() {
        QueuedBafCounter queuedCounter = firstQueuedCounter;
        while (queuedCounter != null) {
            maybeAddBafToGenomeData(queuedCounter);
            queuedCounter = queuedCounter.getNextCounter();
        }
        // The tail must be cleared too, or addDownstream would link new counters onto a dropped
        // list.
        firstQueuedCounter = null;
        lastQueuedCounter = null;
    }
}
