package bd.nexus.msbam;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The configuration a MultiScale BAM reference was made with, kept as "key=value" header lines
 * after the magic line: genomeSpecies, genomeBuild, minimumBinWidth and sysCorrParams (the names
 * of the systematic correction parameters of each bin group, separated by commas; may be empty).
 */
public class MsBamConfig {

   /**
    * A check a read must pass to be used when stringent validation is required; failures are
    * counted under processingStatsKey().
    */
   public interface StringentReadCheck {
      boolean fails(SAMRecord samRecord);

      String processingStatsKey();
   }

   private final String genomeSpecies;
   private final String genomeBuild;
   private final int minimumBinWidth;
   private final List<String> sysCorrParams;

   private MsBamConfig(final String genomeSpecies, final String genomeBuild, final int minimumBinWidth, final List<String> sysCorrParams) {
      this.genomeSpecies = genomeSpecies;
      this.genomeBuild = genomeBuild;
      this.minimumBinWidth = minimumBinWidth;
      this.sysCorrParams = sysCorrParams;
   }

   public static MsBamConfig fromLines(final ArrayList<String> headerLines) {
      final HashMap<String, String> values = new HashMap<>();
      for ( final String line : headerLines.subList( 1, headerLines.size() ) ) {
         final int eq = line.indexOf( '=' );
         if ( eq == -1 ) {
            throw new MsBamCompletionException( "MultiScale BAM reference: unexpected config line (" + line + ")" );
         }
         values.put( line.substring( 0, eq ), line.substring( eq + 1 ) );
      }
      final String params = required( values, "sysCorrParams" );
      return new MsBamConfig( required( values, "genomeSpecies" ), required( values, "genomeBuild" ),
            Integer.parseInt( required( values, "minimumBinWidth" ) ),
            params.isEmpty() ? Collections.emptyList() : Arrays.asList( params.split( "," ) ) );
   }

   private static String required(final HashMap<String, String> values, final String key) {
      final String value = values.get( key );
      if ( value == null ) {
         throw new MsBamCompletionException( "MultiScale BAM reference: missing config (" + key + ")" );
      }
      return value;
   }

   public String getGenomeSpecies() {
      return genomeSpecies;
   }

   public String getGenomeBuild() {
      return genomeBuild;
   }

   int getMinimumBinWidth() {
      return minimumBinWidth;
   }

   List<String> getSysCorrParams() {
      return sysCorrParams;
   }
}
