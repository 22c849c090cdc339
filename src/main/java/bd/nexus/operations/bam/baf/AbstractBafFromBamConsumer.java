package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.SimpleOrganismInfo$;
import bd.nexus.operations.bam.ProbesBamIterativeConsumer;

import htsjdk.samtools.SAMRecord;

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
    }

    @Override
    public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex) {
        // Reads on chromosomes past the end of the filtered array are reported as unused instead
        // of indexing out of range.
        return chromosomes.length > chromIndex && bafFromBamCalcs.consumeReadMapping(samRecord, chromIndex);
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
