package bd.nexus.msbam;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reference bin groups of each chromosome, kept in organism chromosome order.
 */
public class MsBamBinGroups {

   /**
    * Layout of the binary bin groups, named by the magic first header line. V1, big endian
    * (java.io.DataOutputStream): int nChromosomes, then per chromosome: UTF name, int nGroups, then
    * per group: int nBins, nBins x (int binStart, int binEnd), double medianCount, then one double
    * per configured systematic correction parameter.
    */
   public enum FileFormat {
      V1( "#MultiScaleBamReference-1" );

      private final String magicHeaderLine;

      FileFormat(final String magicHeaderLine) {
         this.magicHeaderLine = magicHeaderLine;
      }

      /**
       * Null when the line names no known format.
       */
      public static FileFormat fromMagicHeaderLine(final String line) {
         for ( final FileFormat fileFormat : values() ) {
            if ( fileFormat.magicHeaderLine.equals( line ) ) {
               return fileFormat;
            }
         }
         return null;
      }
   }

   private final MsBamOrganism organism;
   private final LinkedHashMap<String, ArrayList<MsBamBinGroup>> binGroups = new LinkedHashMap<>();

   public MsBamBinGroups(final MsBamConfig config, final MsBamOrganism organism) {
      this.organism = organism;
   }

   void readFromDataInputStream(final DataInputStream dataInputStream, final FileFormat fileFormat, final MsBamConfig config) throws IOException {
      final DataInputStream in = new DataInputStream( new BufferedInputStream( dataInputStream ) );
      final int nParams = config.getSysCorrParams().size();
      final HashMap<String, ArrayList<MsBamBinGroup>> byName = new HashMap<>();
      final int nChromosomes = in.readInt();
      for ( int c = 0; c < nChromosomes; c++ ) {
         final String chromName = in.readUTF();
         final int nGroups = in.readInt();
         final ArrayList<MsBamBinGroup> chromBinGroups = new ArrayList<>( nGroups );
         for ( int g = 0; g < nGroups; g++ ) {
            final int nBins = in.readInt();
            final int[] binStarts = new int[nBins];
            final int[] binEnds = new int[nBins];
            for ( int b = 0; b < nBins; b++ ) {
               binStarts[b] = in.readInt();
               binEnds[b] = in.readInt();
            }
            final double medianCount = in.readDouble();
            final double[] sysCorrParams = new double[nParams];
            for ( int p = 0; p < nParams; p++ ) {
               sysCorrParams[p] = in.readDouble();
            }
            chromBinGroups.add( new MsBamBinGroup( binStarts, binEnds, medianCount, sysCorrParams ) );
         }
         if ( byName.put( chromName, chromBinGroups ) != null ) {
            throw new MsBamCompletionException( "MultiScale BAM reference: duplicate chromosome (" + chromName + ")" );
         }
      }
      for ( final MsBamChromosome chromosome : organism.chromosomes() ) {
         final ArrayList<MsBamBinGroup> chromBinGroups = byName.remove( chromosome.name );
         if ( chromBinGroups != null ) {
            binGroups.put( chromosome.name, chromBinGroups );
         }
      }
      if ( !byName.isEmpty() ) {
         throw new MsBamCompletionException( "MultiScale BAM reference: chromosomes not in organism " + byName.keySet() );
      }
   }

   Iterable<Map.Entry<String, ArrayList<MsBamBinGroup>>> byChromosome() {
      return binGroups.entrySet();
   }

   /**
    * Null when the reference has no bin groups on the chromosome.
    */
   ArrayList<MsBamBinGroup> ofChromosome(final String chromName) {
      return binGroups.get( chromName );
   }

   void sortByPosition() {
      for ( final ArrayList<MsBamBinGroup> chromBinGroups : binGroups.values() ) {
         chromBinGroups.sort( Comparator.comparingInt( MsBamBinGroup::getStart ).thenComparingInt( MsBamBinGroup::getEnd ) );
      }
   }
}
