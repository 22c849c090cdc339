/*
 * Base class for msBAM log-ratio processors. Subclasses take the reference, consume read mappings
 * and extract probes. This class turns per-chromosome log-ratio arrays into GenomeData and exposes
 * an optional capture score. config, refBinGroups and captureScore start out null and are left for
 * subclasses to fill.
 */
package bd.nexus.msbam;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;
import bd.domainentities.core.DNASampleData;
import bd.nexus.operations.bam.MultiscaleRefBamConsumer;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;

public abstract class MsBamLogRatio {

    /**
     * Natural log of 2, so dividing a natural log by it gives a base-2 log.
     */
    final static double LOG2 = Math.log(2);
    /**
     * Hexadecimal literal equal to 2^-5, that is 0.03125.
     */
    final static double MINIMUM_RATIO = 0x1.0p-5;

    final OrganismInfo organismInfo;
    final MsBamOrganism organism;
    final MsBamSysCorrCalculator sysCorrCalculator;
    MsBamConfig config = null;
    MsBamBinGroups refBinGroups = null;
    Double captureScore;

    MsBamLogRatio(OrganismInfo organismInfo, MsBamSysCorrCalculator sysCorrCalculator) {
        this.organismInfo = organismInfo;
        this.organism = MultiscaleRefBamConsumer.getMsBamOrganism(organismInfo);
        this.sysCorrCalculator = sysCorrCalculator;
    }

    /**
     * Builds the nested tuple ((start, end), logRatio).
     */
    private Tuple packIntoTuple(int start, int end, double logRatio) {
        Tuple startTuple = Tuple$.MODULE$.singleton(start);
        Tuple endTuple = Tuple$.MODULE$.singleton(end);
        Tuple regionTuple = Tuple$.MODULE$.compound(startTuple, endTuple);
        Tuple logRatioTuple = Tuple$.MODULE$.singleton(logRatio);

        return Tuple$.MODULE$.compound(regionTuple, logRatioTuple);
    }

    /**
     * Chromosomes are added in array order. Those without reference bin groups are skipped, and so
     * are NaN bins, so the output can hold fewer entries than there are bins. logRatios must hold
     * an entry for each remaining chromosome, aligned by index with its bin groups.
     */
    GenomeData packIntoGenomeData(
            MsBamChromosome[] chromosomes,
                                  MsBamBinGroups refBinGroups,
                                  HashMap<String, double[]> logRatios) {
        GenomeDataBuilder genomeDataBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
        for (MsBamChromosome chromosome : chromosomes) {
            String chromName = chromosome.name;
            ArrayList<MsBamBinGroup> chromRefBinGroups = refBinGroups.ofChromosome(chromName);
            if (chromRefBinGroups != null) {
                double[] chromLogRatios = logRatios.get(chromName);
                for (int i = 0; i < chromLogRatios.length; i++) {
                    MsBamBinGroup refBinGroup = chromRefBinGroups.get(i);
                    double logRatio = chromLogRatios[i];
                    if (!Double.isNaN(logRatio)) {
                        genomeDataBuilder.add(chromName, packIntoTuple(refBinGroup.getStart(), refBinGroup.getEnd(), logRatio));
                    }
                }
            }
        }
        return genomeDataBuilder.extract();
    }

    public abstract void processReference(MsBamReferenceInfo referenceInfo);

    public abstract boolean consumeReadMapping(SAMRecord readMapping, int chromIndex);

    public abstract GenomeData extractProbes(boolean alternateProcessing, boolean controlIsMale);

    /**
     * Empty until a subclass sets captureScore.
     */
    public Optional<Double> getCaptureScore() {
        return Optional.ofNullable(captureScore);
    }
}
