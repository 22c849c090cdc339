package bd.nexus.srbam;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;

import htsjdk.samtools.SAMRecord;

import java.util.Arrays;
import java.util.HashSet;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Chromosome-wide Bin LogRatio calculations for a BAM-file
 */
public abstract class SrBamLogRatio {

    private final OrganismInfo organism;
    final ChromosomeInfo[] chromosomes;

    final SrBamBinGroups binGroups;
    private final SrBamSysCorrCalculator sysCorrCalculator;

    private final HashSet<String> sysCorrChromNames;

    /**
     * Constructor: set fields and collect the system-correction chromosome names
     *
     * @param organism     organism information
     * @param binGroups    collection of bin-groups
     * @param sysCorrCalculator system-correction calculator
     */
    SrBamLogRatio(final OrganismInfo organism, final SrBamBinGroups binGroups,
            SrBamSysCorrCalculator sysCorrCalculator) {
        this.organism = organism;
        this.chromosomes = organism.chromosomes();
        this.binGroups = binGroups;
        this.sysCorrCalculator = sysCorrCalculator;

        // make a list of system-correction chromosomes
        sysCorrChromNames = new HashSet<String>(Arrays.asList(organism.autosomeChromosomeNames()));
        // Both mitochondrial spellings are removed in case the autosome list has either; remove on
        // an absent name does nothing.
        sysCorrChromNames.remove("chrM");
        sysCorrChromNames.remove("chrMT");
    }

    // ---- distributing reads into bins -------------------------------------------------------------------------------------------

    /**
     * Consume this read-mapping
     *
     * @param samRecord SAM record
     * @param chromosomeIndex chromosome index
     * @return whether used
     */
    public abstract boolean consumeReadMapping(final SAMRecord samRecord, final int chromosomeIndex);

    // ---- producing the GenomeData -------------------------------------------------------------------------------------------

    /**
     * Extract the probes as GenomeData.
     *
     * @param resourceStore resource-store
     * @param sysCorrTypes system-correction types
     * @return GenomeData of bin-group log-ratio probes
     */
    public GenomeData extractProbes(ResourceStore resourceStore, final SrBamSysCorrType[] sysCorrTypes) {
        // do something about system-correction (forwarded to the calculator)
        sysCorrCalculator.calculateCorrectedLogRatios(resourceStore, organism, sysCorrChromNames, sysCorrTypes, binGroups);

        // pack up into GenomeData and return
        return packIntoGenomeData();
    }

    /**
     * Makes an initial GenomeData from the bins
     * Each bin-group with a corrected log-ratio becomes a tuple in genome-data
     *
     * @return GenomeData of the bin-group probes
     */
    private GenomeData packIntoGenomeData() {
        // The header is a double header so that each tuple carries (start,end) plus one double
        // log-ratio.
        final GenomeDataBuilder genomeDataBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
        for (int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex) {
            final String chromName = chromosomes[chromIndex].name;
            // Only groups holding a corrected log-ratio become probes.
            for (final SrBamBinGroup binGroup : binGroups.ofChromosome(chromIndex)) {
                if (binGroup.hasCorrectedLogRatio()) {
                    genomeDataBuilder.add(chromName,
                            packIntoTuple(binGroup.getStart(), binGroup.getEnd(), binGroup.getCorrectedLogRatio()));
                }
            }
        }
        return genomeDataBuilder.extract();
    } /* end packIntoGenomeData */

    /**
     * Packs a (start,end,logRatio) into a Tuple.
     *
     * @return Tuple(start,end) + Tuple(logRatio)
     */
    private Tuple packIntoTuple(final int start, final int end, final double logRatio) {
        // Nesting is ((start,end),logRatio): a region compound followed by the value, matching the
        // header layout.
        final Tuple startTuple = Tuple$.MODULE$.singleton(start);
        final Tuple endTuple = Tuple$.MODULE$.singleton(end);
        final Tuple regionTuple = Tuple$.MODULE$.compound(startTuple, endTuple);
        final Tuple logRatioTuple = Tuple$.MODULE$.singleton(logRatio);
        return Tuple$.MODULE$.compound(regionTuple, logRatioTuple);
    }

}
