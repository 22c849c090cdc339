package bd.nexus.msbam;

/**
 * A chromosome of the MultiScale organism: positions minStart..maxEnd, 1-based and inclusive.
 */
public class MsBamChromosome {

   public final String name;
   public final int minStart;
   public final int maxEnd;

   public MsBamChromosome(final String name, final int size) {
      this.name = name;
      this.minStart = 1;
      this.maxEnd = size;
   }

   public boolean isChrX() {
      return "chrX".equals( name );
   }
}
