/*
 * BAF calculator for BAM input in any order, keeping a TreeMap of counters per chromosome for the
 * whole run so that each record can look up the SNPs inside its alignment directly. Only one of
 * readSnpPositions or readSnpAlleles may run, since each fills allBafCounters and a second call
 * throws IllegalStateException. The chosen reader must finish before any record is consumed.
 * Position-only input gives BafPosCounter, while BSR input gives BafAlleleCounter with known A and
 * B bases. extractProbes walks each tree in position order and emits every non-NaN BAF.
 */
package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.domainentities.core.DNASampleData;
import bd.nexus.io.bsr.BsrChromSnps;
import bd.nexus.io.bsr.BsrFileReader;

import htsjdk.samtools.SAMRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

class BafFromUnsortedBamCalcs extends BafFromSnpAlleleCalcs {
    private final BafCalcParams bafCalcParams;
    private final ChromosomeInfo[] chromosomes;
    /**
     * Stays null until one reader runs; consumeReadMapping and extractProbes both dereference it.
     */
    private ArrayList<TreeMap<Integer, BafCounter>> allBafCounters = null;

    BafFromUnsortedBamCalcs(BafCalcParams bafCalcParams, ChromosomeInfo[] chromosomes) {
        this.bafCalcParams = bafCalcParams;
        this.chromosomes = chromosomes;
    }

    @Override
    void readSnpPositions(ObjectInputStream in) throws IOException {
        if (allBafCounters != null) {
            throw new IllegalStateException("allBafCounters already established");
        }

        allBafCounters = new ArrayList<>(chromosomes.length);
        int nDuplicateSnps = 0;
        int nRemainingChromosomes = chromosomes.length;
        // The post-decrement runs the loop exactly chromosomes.length times, reading the
        // chromosome blocks in array order.
        while (nRemainingChromosomes-- > 0) {
            TreeMap<Integer, BafCounter> bafCounterTree = new TreeMap<>();
            allBafCounters.add(bafCounterTree);
            int nSnpPos = in.readInt();
            int[] chromSnpPos = new int[nSnpPos];
            for (int snpPosIndex = 0; snpPosIndex < nSnpPos; snpPosIndex++) {
                chromSnpPos[snpPosIndex] = in.readInt();
            }
            // Sorting puts duplicates next to each other and makes the alternating orientation
            // below follow position order.
            Arrays.sort(chromSnpPos);

            int nonDupSnpIndex = 0;
            for (int snpPosIndex = 0; snpPosIndex < nSnpPos; snpPosIndex++) {
                int snpPos = chromSnpPos[snpPosIndex];
                if (bafCounterTree.containsKey(snpPos)) {
                    nDuplicateSnps++;
                } else {
                    // Alternation counts unique positions only: sorted [10, 10, 20, 30] gives 10
                    // normal, 20 flipped and 30 normal, with one duplicate counted.
                    boolean isOneMinusBaf = nonDupSnpIndex % 2 == 1;
                    bafCounterTree.put(snpPos, new BafPosCounter(bafCalcParams, isOneMinusBaf));
                    nonDupSnpIndex++;
                }
            }
        }

        if (nDuplicateSnps > 0) {
            System.err.println("Duplicate SNPs: " + nDuplicateSnps);
        }
    }

    @Override
    void readSnpAlleles(DataInputStream in) throws IOException {
        if (allBafCounters != null) {
            throw new IllegalStateException("allBafCounters already established");
        }

        allBafCounters = new ArrayList<>(chromosomes.length);
        Map<String, BsrChromSnps> snpsByChromName = new BsrFileReader().read(in);
        int totalSnpPos = 0;
        for (ChromosomeInfo chromosome : chromosomes) {
            String chromName = chromosome.name;
            BsrChromSnps chromSnps = snpsByChromName.computeIfAbsent(chromName, key -> BsrChromSnps.EMPTY);
            TreeMap<Integer, BafCounter> bafCounterTree = new TreeMap<>();
            allBafCounters.add(bafCounterTree);
            int nChromSnps = chromSnps.size();
            for (int snpIndex = 0; snpIndex < nChromSnps; snpIndex++) {
                int snpPos = chromSnps.getSnpPos(snpIndex);
                // Every BSR position is checked against the chromosome bounds before its counter
                // is created.
                checkBsrSnpPos(chromosome, snpPos);
                byte aBase = chromSnps.getSnpBaseA(snpIndex);
                byte bBase = chromSnps.getSnpBaseB(snpIndex);
                // Here orientation alternates by index in the file's own order, and a repeated
                // position throws instead of being counted.
                boolean isOneMinusBaf = snpIndex % 2 == 1;
                BafAlleleCounter counter = new BafAlleleCounter(bafCalcParams, isOneMinusBaf, aBase, bBase);
                if (bafCounterTree.put(snpPos, counter) != null) {
                    String msg = "Expected BSR SNP positions to be unique (" +
                            chromName + ":" + snpPos + ")";
                    throw new CompletionException(msg);
                }
            }
            totalSnpPos += nChromSnps;
        }

        // Zero SNPs across every chromosome is treated as a wrong or misformatted file.
        if (totalSnpPos == 0) {
            String msg = "The BAF SNPs Resource (.bsr) file has no SNPs: incorrect file or format?";
            throw new CompletionException(msg);
        }
    }

    @Override
    boolean consumeReadMapping(SAMRecord samRecord, int chromIndex) {
        boolean isReadMappingUsed = false;
        if (!samRecord.getReadUnmappedFlag() &&
                !samRecord.isSecondaryAlignment() &&
                samRecord.getMappingQuality() >= bafCalcParams.getMinMapQ()) {
            TreeMap<Integer, BafCounter> bafCounterTree = allBafCounters.get(chromIndex);
            if (bafCounterTree != null) {
                Integer alnStart = samRecord.getAlignmentStart();
                Integer alnEnd = samRecord.getAlignmentEnd();
                // Both bounds are inclusive, so SNPs at the alignment's first or last base are
                // offered the record.
                NavigableMap<Integer, BafCounter> bafCounterSubTree =
                        bafCounterTree.subMap(alnStart, true, alnEnd, true);
                for (Map.Entry<Integer, BafCounter> bafCounterEntry : bafCounterSubTree.entrySet()) {
                    int snpPosition = bafCounterEntry.getKey();
                    BafCounter bafCounter = bafCounterEntry.getValue();
                    // Each counter decides whether the record contributes at its position; the
                    // record counts as used if any counter accepts it.
                    boolean isSnpPosCounted = bafCounter.countSamRecord(snpPosition, samRecord);
                    if (isSnpPosCounted) {
                        isReadMappingUsed = true;
                    }
                }
            }
        }
        return isReadMappingUsed;
    }

    @Override
    GenomeData extractProbes() {
        GenomeDataBuilder genomeDataBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
        // List indexes match the chromosomes array because each reader adds one tree per
        // chromosome in array order.
        for (int chromIndex = 0; chromIndex < allBafCounters.size(); chromIndex++) {
            String chromName = chromosomes[chromIndex].name;
            TreeMap<Integer, BafCounter> bafCounterTree = allBafCounters.get(chromIndex);
            for (Map.Entry<Integer, BafCounter> bafCounterEntry : bafCounterTree.entrySet()) {
                int snpPos = bafCounterEntry.getKey();
                BafCounter bafCounter = bafCounterEntry.getValue();
                double snpBaf = bafCounter.calcBaf();
                if (!Double.isNaN(snpBaf)) {
                    genomeDataBuilder.add(chromName, packIntoTuple(snpPos, snpBaf));
                }
            }
        }

        return genomeDataBuilder.extract();
    }
}
