/*
 * Computes per-position B-allele fractions from optical genome mapping reads. Each read carries
 * its label start positions in the "ls" attribute, sorted in ascending order, and a negative start
 * marks a split label. For each usable alignment, every genotype position inside the alignment
 * gets its total count raised. Its label count is also raised when a fixed-length label covers it,
 * along with its split count if that label is split. The counter trees arrive pre-built and are
 * mutated by consumeReadMapping. Only after all reads does extractProbes derive cluster deltas
 * over every counter and emit each position's non-NaN BAF.
 */
package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.domainentities.core.DNASampleData;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

class BafFromOgmLabelCalcs extends BafFromBamCalcs {
    /**
     * A label covers six bases from its start, so a label starting at 100 spans 100 to 105,
     * because end = start + 6 - 1.
     */
    private final static int OGM_LABEL_LEN = 6;

    private final OgmBafCalcParams bafCalcParams;
    private final ChromosomeInfo[] chromosomes;
    /**
     * One tree per chromosome index, keyed by genotype position; extractProbes reads chromosome
     * names by the same index, so the list order must match the chromosomes array.
     */
    private final ArrayList<TreeMap<Integer, OgmLabelCounter>> allLabelCounters;

    BafFromOgmLabelCalcs(OgmBafCalcParams bafCalcParams, ChromosomeInfo[] chromosomes,
            ArrayList<TreeMap<Integer, OgmLabelCounter>> allLabelCounters) {
        this.bafCalcParams = bafCalcParams;
        this.chromosomes = chromosomes;
        this.allLabelCounters = allLabelCounters;
    }

    /**
     * Rejects unmapped records, secondary alignments and records below the minimum mapping
     * quality.
     */
    private boolean isUsableSamRecord(SAMRecord samRecord) {
        return !samRecord.getReadUnmappedFlag() &&
                !samRecord.isSecondaryAlignment() &&
                samRecord.getMappingQuality() >= bafCalcParams.getMinMapQ();
    }

    @Override
    boolean consumeReadMapping(SAMRecord samRecord, int chromIndex) {
        boolean isReadMappingUsed = false;
        if (isUsableSamRecord(samRecord)) {
            TreeMap<Integer, OgmLabelCounter> labelCounterTree = allLabelCounters.get(chromIndex);
            // A record without the "ls" attribute yields null here and is then skipped without
            // counting anything.
            int[] labelStarts = samRecord.getSignedIntArrayAttribute("ls");
            if (labelCounterTree != null && labelStarts != null) {
                int alnStart = samRecord.getAlignmentStart();
                int alnEnd = samRecord.getAlignmentEnd();

                // Both bounds are inclusive, so positions exactly at the alignment start or end
                // are counted.
                NavigableMap<Integer, OgmLabelCounter> labelCounterSubTree =
                        labelCounterTree.subMap(alnStart, true, alnEnd, true);
                // These two values are not reset per position: both genotype positions and label
                // starts ascend, so the scan resumes at the first label not yet ruled out, keeping
                // the work linear in labels plus positions.
                int labelIndex = 0;
                int prevLabelStart = 0;
                for (Map.Entry<Integer, OgmLabelCounter> entry : labelCounterSubTree.entrySet()) {
                    int gtPosition = entry.getKey();
                    OgmLabelCounter labelCounter = entry.getValue();
                    // Every covered position counts the read towards its total, whether or not a
                    // label lands on it.
                    labelCounter.incrementTotalCount();

                    // Labels are sorted, so the label index carries over to the next position
                    boolean haveLabelsThatMightOverlapGt = labelIndex < labelStarts.length;
                    while (haveLabelsThatMightOverlapGt) {
                        int labelStart = labelStarts[labelIndex];
                        boolean isSplitLabel = labelStart < 0;
                        // The sign only flags a split label; the magnitude is the real start.
                        labelStart = Math.abs(labelStart);
                        int labelEnd = labelStart + OGM_LABEL_LEN - 1;

                        // Runs once for each label visited, and any failed check throws
                        // CompletionException out of this method.
                        checkOgmLabelRegion(chromIndex, alnStart, alnEnd, prevLabelStart, labelStart, labelEnd);

                        // Example with a label at 100 (end 105): position 103 passes both tests
                        // and counts as labelled. Position 98 passes this test but fails the next,
                        // so the label lies downstream. The loop then stops without advancing,
                        // leaving the same label for the next position.
                        boolean isLabelOverlappingOrDownstreamOfSnp = gtPosition <= labelEnd;
                        if (isLabelOverlappingOrDownstreamOfSnp) {
                            boolean isLabelOverlappingSnp = labelStart <= gtPosition;
                            if (isLabelOverlappingSnp) {
                                if (isSplitLabel) {
                                    labelCounter.incrementSplitCount();
                                }
                                labelCounter.incrementLabelCount();
                                isReadMappingUsed = true;
                            }
                            haveLabelsThatMightOverlapGt = false;
                        } else {
                            prevLabelStart = labelStart;
                            labelIndex++;
                            haveLabelsThatMightOverlapGt = labelIndex < labelStarts.length;
                        }
                    }
                }
            }
        }
        return isReadMappingUsed;
    }

    @Override
    GenomeData extractProbes() {
        // Cluster deltas are computed across all chromosomes at once, so this needs every read
        // already consumed.
        OgmBafClusters clusterDeltas = new OgmBafClusterCalcs().calcClusterDeltas(allLabelCounters);
        GenomeDataBuilder genomeDataBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
        for (int chromIndex = 0; chromIndex < allLabelCounters.size(); chromIndex++) {
            String chromName = chromosomes[chromIndex].name;
            TreeMap<Integer, OgmLabelCounter> snpCounterTree = allLabelCounters.get(chromIndex);
            for (Map.Entry<Integer, OgmLabelCounter> entry : snpCounterTree.entrySet()) {
                int pos = entry.getKey();
                OgmLabelCounter labelCounter = entry.getValue();
                double snpBaf = labelCounter.calcBaf(clusterDeltas);
                // Positions the counter cannot score come back as NaN and are left out of the
                // output.
                if (!Double.isNaN(snpBaf)) {
                    genomeDataBuilder.add(chromName, packIntoTuple(pos, snpBaf));
                }
            }
        }
        return genomeDataBuilder.extract();
    }

    /**
     * Throws if the alignment lies outside the chromosome bounds, if label starts go backwards, or
     * if the label does not intersect the alignment.
     */
    private void checkOgmLabelRegion(int chromIndex, int alnStart, int alnEnd,
                                     int prevLabelStart, int labelStart, int labelEnd) {
        ChromosomeInfo chromosome = chromosomes[chromIndex];
        if (alnStart < chromosome.minStart) {
                String msg = "Label starts before chromosome " +
                        chromosome.name + " (" + alnStart + " < " + chromosome.minStart + ")";
            throw new CompletionException(msg);
        }
        if (chromosome.maxEnd < alnEnd) {
                String msg = "Label ends after chromosome " +
                        chromosome.name + " (" + chromosome.maxEnd + " < " + alnEnd + ")";
            throw new CompletionException(msg);
        }
        if (labelStart < prevLabelStart) {
            String msg = "Label starts not sorted (" + labelStart + " < " + prevLabelStart + ")";
            throw new CompletionException(msg);
        }
        if (labelEnd < alnStart) {
            String msg = "Label ends before start of alignment (" + labelEnd + " < " + alnStart + ")";
            throw new CompletionException(msg);
        }
        if (alnEnd < labelStart) {
            String msg = "Label starts after end of alignment (" + alnEnd + " < " + labelStart + ")";
            throw new CompletionException(msg);
        }
    }
}
