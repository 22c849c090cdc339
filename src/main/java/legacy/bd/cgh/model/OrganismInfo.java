package legacy.bd.cgh.model;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * An organism build and its chromosomes; a chromosome index is a position in chromosomes().
 */
public interface OrganismInfo {
    String species();

    String build();

    /** Species and build together. */
    String name();

    ChromosomeInfo[] chromosomes();

    String[] chromosomeNames();

    String[] autosomeChromosomeNames();

    /** -1 for a name that is not one of the chromosomes. */
    int getChromosomeIndex(String chromName);

    boolean isValidChromosomeName(String chromName);

    /** null for a name that is not one of the chromosomes. */
    ChromosomeInfo getChromosome(String chromName);

    String getChromosomeByNumber(int chromIndex);

    PARRegionData getPARRegionData();

    /** False when the organism has no centromere annotation for the region's chromosome. */
    boolean overlapsAvailableCentromeres(ChromosomeRegion region);

    /** False when the organism has no telomere annotation for the region's chromosome. */
    boolean overlapsAvailableLeftTelomeres(ChromosomeRegion region);

    boolean overlapsAvailableRightTelomeres(ChromosomeRegion region);
}
