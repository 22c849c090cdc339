package bd.nexus.msbam;

import java.util.Map;

/**
 * The organism as MultiScale BAM processing sees it: chromosomes in organism order and the PAR of
 * chrX.
 */
public class MsBamOrganism {

   private final String species;
   private final String build;
   private final MsBamChromosome[] chromosomes;
   private final Map<String, MsBamChromPar> parRegions;

   public MsBamOrganism(final String species, final String build, final MsBamChromosome[] chromosomes, final Map<String, MsBamChromPar> parRegions) {
      this.species = species;
      this.build = build;
      this.chromosomes = chromosomes;
      this.parRegions = parRegions;
   }

   public MsBamChromosome[] chromosomes() {
      return chromosomes;
   }

   /**
    * Total length of all chromosomes, the length over which reads are binned.
    */
   public long genomeSize() {
      long size = 0;
      for ( final MsBamChromosome chromosome : chromosomes ) {
         size += chromosome.maxEnd - chromosome.minStart + 1;
      }
      return size;
   }
}
