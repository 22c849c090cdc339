package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.SimpleOrganismInfo$;
import bd.nexus.operations.bam.ProbesBamIterativeConsumer;

import htsjdk.samtools.SAMRecord;

import java.util.Arrays;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

// a BAM consumer that calculates BAFs and saves them as GenomeData
abstract class AbstractBafFromBamConsumer<T extends BafFromBamCalcs> implements ProbesBamIterativeConsumer {
    /**
     * Set by setOrganism; newSnpFileStream and newClusterFileStream use these two to build the
     * resource store path.
     */
    String organismSpecies;
    String organismBuild;
    /**
     * Set by setOrganism before the sort order arrives, because the calcs objects are built from
     * this array.
     */
    ChromosomeInfo[] chromosomes;
    /**
     * Index in chromosomes of each organism chromosome (the index BamIterativeSupplier passes), or
     * -1 for an excluded one.
     */
    int[] calcsChromIndexes;
    ResourceStore resourceStore;
    /**
     * Null until setBamReadMappingSortOrder runs, so consuming reads before that call fails.
     */
    T bafFromBamCalcs;

    public void setResourceStore(ResourceStore store) { this.resourceStore = store; }

    @Override
    public void setOrganism(OrganismInfo organism) {
        organismSpecies = organism.species();
        organismBuild = organism.build();
        // the mitochondrial chromosome is excluded from BAF calculation
        chromosomes = SimpleOrganismInfo$.MODULE$.excludeChromosomes(new String[] { SimpleOrganismInfo$.MODULE$.CHR_M() }, organism.chromosomes());
        calcsChromIndexes = new int[organism.chromosomes().length];
        for (int c = 0; c < calcsChromIndexes.length; c++)
            calcsChromIndexes[c] = Arrays.asList(chromosomes).indexOf(organism.chromosomes()[c]);
    }

    @Override
    public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex) {
        // Reads on an excluded chromosome are reported as unused.
        int calcsChromIndex = calcsChromIndexes[chromIndex];
        return calcsChromIndex != -1 && bafFromBamCalcs.consumeReadMapping(samRecord, calcsChromIndex);
    }

    // implement ProbesBamIterativeConsumer methods
    @Override
    public boolean requiresStringentValidation() { return true; }

    @Override
    public boolean isBamToCnv() { return false; }

    @Override
    public String getProcessingStatsReadsKey() { return BAMData.BAF_READS(); }

    @Override
    public GenomeData extractProbes() { return bafFromBamCalcs.extractProbes(); }
}
