/*
 * BAF calculator for coordinate-sorted BAM input that keeps counters in a BafCounterQueue rather
 * than holding a full tree per chromosome. readSnpPositions or readSnpAlleles must run first to
 * install the factory from which the queue builds counters. Each consumed record then has its
 * chromosome and start order checked, the queue is moved on around the alignment, and the record
 * is counted. extractProbes returns whatever the queue produces.
 */
package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.nexus.io.bsr.BsrChromSnps;
import bd.nexus.io.bsr.BsrFileReader;

import htsjdk.samtools.SAMRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

class BafFromSortedBamCalcs extends BafFromSnpAlleleCalcs {
    private final BafCalcParams bafCalcParams;
    private final ChromosomeInfo[] chromosomes;
    private final BafCounterQueue bafCounterQueue;

    BafFromSortedBamCalcs(BafCalcParams bafCalcParams, ChromosomeInfo[] chromosomes) {
        this.bafCalcParams = bafCalcParams;
        this.chromosomes = chromosomes;
        this.bafCounterQueue = new BafCounterQueue(chromosomes);
    }

    @Override
    void readSnpPositions(ObjectInputStream in) throws IOException {
        int nDuplicatePositions = 0;
        int[][] snpPositions = new int[chromosomes.length][];
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            // Each chromosome's block begins with its position count, read in the order of the
            // chromosomes array.
            int[] positions = new int[in.readInt()];
            int lastPosition = 0;
            boolean isSortNeeded = false;
            for (int p = 0; p < positions.length; p++) {
                int position = in.readInt();
                // Unsorted input is only detected here; the warning and the sort below run once
                // per chromosome, not per position.
                if (position < lastPosition) {
                    isSortNeeded = true;
                }
                positions[p] = position;
                lastPosition = position;
            }

            if (isSortNeeded) {
                System.err.println("Unsorted SNPs: " + chromosomes[chromIndex].name);

                Arrays.sort(positions);
            }

            // Compacts sorted positions in place: [5, 5, 7] becomes [5, 7] with nUniquePositions
            // 2. Because lastPosition starts at 0, a leading position of 0 is also dropped.
            int nUniquePositions = 0;
            lastPosition = 0;
            for (int p = 0; p < positions.length; p++) {
                int position = positions[p];
                if (position != lastPosition) {
                    positions[nUniquePositions++] = position;
                }
                lastPosition = position;
            }

            // The array is trimmed only when something was dropped; otherwise the same array is
            // kept.
            if (nUniquePositions != positions.length) {
                nDuplicatePositions += positions.length - nUniquePositions;
                positions = Arrays.copyOf(positions, nUniquePositions);
            }

            snpPositions[chromIndex] = positions;
        }

        if (nDuplicatePositions != 0) {
            System.err.println("Duplicate SNPs: " + nDuplicatePositions);
        }

        // The factory receives the sorted, deduplicated arrays, indexed by chromosome.
        bafCounterQueue.setBafCounterFactory(new BafPosCounterFactory(bafCalcParams, snpPositions));
    }

    @Override
    void readSnpAlleles(DataInputStream in) throws IOException {
        Map<String, BsrChromSnps> snpsByChromName = new BsrFileReader().read(in);

        ArrayList<BsrChromSnps> snpsByChromIndex = new ArrayList<>(chromosomes.length);
        int totalSnpPos = 0;
        for (ChromosomeInfo chromosome : chromosomes) {
            String chromName = chromosome.name;
            // A chromosome missing from the file gets BsrChromSnps.EMPTY; computeIfAbsent also
            // stores that in the map.
            BsrChromSnps chromSnps = snpsByChromName.computeIfAbsent(chromName, key -> BsrChromSnps.EMPTY);
            checkBsrSnpPos(chromosome, chromSnps);
            snpsByChromIndex.add(chromSnps);
            totalSnpPos += chromSnps.size();
        }

        // Zero SNPs across every chromosome is treated as a wrong or misformatted file.
        if (totalSnpPos == 0) {
            String msg = "The BAF SNPs Resource (.bsr) file has no SNPs: incorrect file or format?";
            throw new CompletionException(msg);
        }

        bafCounterQueue.setBafCounterFactory(new BafAlleleCounterFactory(bafCalcParams, snpsByChromIndex));
    }

    /**
     * Checks every SNP of one chromosome against its bounds, so a single out-of-range SNP aborts
     * the read with CompletionException.
     */
    private void checkBsrSnpPos(ChromosomeInfo chromosome, BsrChromSnps chromSnps) {
        int nSnps = chromSnps.size();
        for (int snpIndex = 0; snpIndex < nSnps; snpIndex++) {
            checkBsrSnpPos(chromosome, chromSnps.getSnpPos(snpIndex));
        }
    }

    @Override
    boolean consumeReadMapping(SAMRecord samRecord, int chromIndex) {
        boolean isRecordUsed = false;
        if (!samRecord.getReadUnmappedFlag() &&
                !samRecord.isSecondaryAlignment() &&
                samRecord.getMappingQuality() >= bafCalcParams.getMinMapQ()) {
            // These queue calls happen in this order, before counting, so the queue is on the
            // record's chromosome and has been moved around its span when count runs.
            bafCounterQueue.checkChromosomeOrder(chromIndex);
            bafCounterQueue.switchToNextChromosomeIfNeeded(chromIndex);

            int alignStart = samRecord.getAlignmentStart();
            int alignEnd = samRecord.getAlignmentEnd();

            bafCounterQueue.checkAlignStartOrder(alignStart);
            bafCounterQueue.removeUpstream(alignStart);
            bafCounterQueue.addDownstream(alignStart, alignEnd);

            // The queue's answer becomes the record-used result; rejected records always return
            // false.
            isRecordUsed = bafCounterQueue.count(alignStart, alignEnd, samRecord);
        }

        return isRecordUsed;
    }

    @Override
    GenomeData extractProbes() {
        return bafCounterQueue.extractProbes();
    }
}
