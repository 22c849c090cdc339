/*
 * Computes the same per-bin-group log ratios as the sorted variant, but accepts reads in any
 * order. processReference must run first. It turns every reference bin into a SampleBin that can
 * be reached in two ways: through a per-chromosome TreeMap keyed by bin start, used to find
 * overlaps, and through per-group arrays, used to add up totals. Both lists follow the order of
 * organism.chromosomes(), so chromIndex indexes either one. consumeReadMapping then adds each
 * read's overlap length to every bin it touches. extractProbes last sums each group's bins,
 * normalizes, divides by the median count stored on the group's first bin, clamps, takes the log
 * and applies the systematic correction.
 */
package bd.nexus.msbam;

import bd.collections.genome.GenomeData;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

public class MsBamLogRatioUnsorted extends MsBamLogRatio {

   /**
    * One reference bin with the sample overlap gathered so far. The group's median reference count
    * sits only on the group's first bin.
    */
   private static class SampleBin {

      // immutable
      private final int start;
      private final int end;
      private final double refCount;

      private long count = 0L;

      SampleBin(final int start, final int end, final double refCount) {
         this.start = start;
         this.end = end;
         this.refCount = refCount;
      }

      int getStart() {
         return start;
      }

      int getEnd() {
         return end;
      }

      double getRefCount() {
         return refCount; // could be 0
      }

      long getCount() {
         return count;
      }

      void addToCount(final long increment) {
         count += increment;
      }
   }

   /**
    * One tree per chromosome keyed by bin start, covering every bin of every group on it.
    * Chromosomes without groups still get an empty tree, so lookup by chromIndex stays aligned.
    */
   private ArrayList<TreeMap<Integer,SampleBin>> sampleBinTrees = null;
   /**
    * Holds the same SampleBin objects as the trees, so counts added through a tree lookup are the
    * ones summed per group.
    */
   private ArrayList<SampleBin[][]> sampleBinGroups = null; // per chromosome, the sample bins of each reference bin group

   public MsBamLogRatioUnsorted(final OrganismInfo organismInfo, final MsBamSysCorrCalculator sysCorrCalculator) {
      super( organismInfo, sysCorrCalculator );
   }

   @Override
   public void processReference(final MsBamReferenceInfo bamReferenceInfo) {
      config = bamReferenceInfo.config;
      refBinGroups = bamReferenceInfo.refBinGroups;

      final MsBamChromosome[] chromosomes = organism.chromosomes();
      sampleBinTrees = new ArrayList<>( chromosomes.length );
      sampleBinGroups = new ArrayList<>( chromosomes.length );

      for ( final MsBamChromosome chromosome : chromosomes ) {
         final ArrayList<MsBamBinGroup> chromRefBinGroups = refBinGroups.ofChromosome( chromosome.name );
         final int nChromRefBinGroups =  chromRefBinGroups == null ? 0 : chromRefBinGroups.size();

         final TreeMap<Integer, SampleBin> sampleBinTree = new TreeMap<>();
         final SampleBin[][] chromSampleBinGroups = new SampleBin[nChromRefBinGroups][];

         sampleBinTrees.add( sampleBinTree ); // parallels chromosomes array
         sampleBinGroups.add( chromSampleBinGroups );

         for ( int rbg = 0; rbg < nChromRefBinGroups; rbg++ ) {
            final MsBamBinGroup refBinGroup = chromRefBinGroups.get( rbg );
            final int nBins = refBinGroup.getNBins();
            final int[] binStarts = refBinGroup.getBinStarts();
            final int[] binEnds = refBinGroup.getBinEnds();

            final SampleBin[] sampleBins = new SampleBin[ nBins ];

            for ( int b = 0; b < nBins; b++ ) {
               final int start = binStarts[b];
               final int end = binEnds[b];

               // Storing the median once per group keeps it from being counted more than once when
               // the bins are summed. calculateLogRatios checks that the other bins carry 0.
               final double refCount = ( b == 0 ) ? refBinGroup.getMedianCount() : 0; // first sampleBin in group has refCount
               final SampleBin sampleBin = new SampleBin( start, end, refCount );

               // Bin starts must be unique across all groups of a chromosome, because a repeated
               // key would hide a bin from the tree.
               if ( sampleBinTree.put( start, sampleBin ) != null ) {
                  throw new MsBamCompletionException( "Duplicate sample bin start (" + start + ")" );
               }
               sampleBins[b] = sampleBin;
            }

            // duplicate reference but with empty sample bins
            chromSampleBinGroups[rbg] = sampleBins;
         }
      }
   }

   @Override
   public boolean consumeReadMapping(final SAMRecord samRecord, final int chromIndex) {
      boolean isReadMappingUsed = false;

      final TreeMap<Integer, SampleBin> chromCounts = sampleBinTrees.get( chromIndex );
      // An empty tree means the chromosome has no bins, so the read is reported as unused.
      if ( !chromCounts.isEmpty() ) {
         final int alnStart = samRecord.getAlignmentStart();
         final int alnEnd = samRecord.getAlignmentEnd();

         // The search begins at the last bin starting at or before the read start. If no bin
         // starts that early, it begins at the first bin.
         Integer startKey = chromCounts.floorKey( alnStart );
         if ( startKey == null ) {
            startKey = chromCounts.firstKey();
         }

         // bins starting after the alignment end are excluded from the submap
         Integer endKey = chromCounts.higherKey( alnEnd );
         boolean endInclusive = false; // start is always inclusive
         if ( endKey == null ) {
            endKey = chromCounts.lastKey();
            endInclusive = true;
         }
         final SortedMap<Integer, SampleBin> overlapCounts = chromCounts.subMap( startKey, true, endKey, endInclusive );

         for ( final Map.Entry<Integer, SampleBin> entry : overlapCounts.entrySet() ) {
            final SampleBin sampleBin = entry.getValue();
            final int binStart = sampleBin.getStart();
            final int binEnd = sampleBin.getEnd();
            if ( binStart != entry.getKey() ) {
               throw new IllegalStateException( "binStart != entry.getKey()" );
            }

            // A bin in the range can still miss the read, for example the floor bin ending before
            // the read start; its overlap is then zero or less and is skipped.
            final int overlap = Math.min(alnEnd, binEnd) - Math.max(alnStart, binStart) + 1;
            if ( overlap > 0 ) {
               sampleBin.addToCount( overlap );
               isReadMappingUsed = true;
            }
         }
      }
      return isReadMappingUsed;
   }

   /**
    * Gives the expected overlap for a bin of minimum width under even coverage, computed the same
    * way as in the sorted variant. A zero total would give a zero divisor.
    */
   private static double calculateNormalizingDivisor(final int minimumBinWidth, final MsBamOrganism organism, final ArrayList<SampleBin[][]> sampleBinGroups) {

      long sampleTotalCount = 0;
      for ( final SampleBin[][] chromBinGroups : sampleBinGroups ) {
         for ( final SampleBin[] binGroup : chromBinGroups ) {
            for ( final SampleBin bin : binGroup ) {
               sampleTotalCount += bin.getCount();
            }
         }
      }

      if ( sampleTotalCount <= 0 ) {
         throw new MsBamCompletionException( "Unable to calculate normalization: sample has no binnable reads (" + sampleTotalCount + ")" );
      }

      final double totalBinnableLength = organism.genomeSize();

      return minimumBinWidth * sampleTotalCount / totalBinnableLength;
   }

   @Override
   public GenomeData extractProbes(final boolean alternateProcessing, final boolean controlIsMale) {

      final HashMap<String, double[]> logRatios = calculateLogRatios();
      captureScore = sysCorrCalculator.applySystematicCorrection( alternateProcessing, controlIsMale, organismInfo, config, refBinGroups, logRatios );

      return packIntoGenomeData( organism.chromosomes(), refBinGroups, logRatios );
   }

   /**
    * Walks organism chromosomes in order, so every chromosome gets an entry, and chromosomes
    * without groups get an empty array.
    */
   private HashMap<String, double[]> calculateLogRatios() {
      final int minimumBinWidth =  config.getMinimumBinWidth();
      final MsBamChromosome[] chromosomes = organism.chromosomes();
      final double normalizingDivisor = calculateNormalizingDivisor( minimumBinWidth, organism, sampleBinGroups );
      final HashMap<String, double[]> logRatios = new HashMap<>( sampleBinGroups.size() );

      for ( int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++ ) {
         final String chromName= chromosomes[chromIndex].name;
         final SampleBin[][] chromBinGroups = sampleBinGroups.get(chromIndex);

         final double[] chromLogRatios = new double[chromBinGroups.length];
         logRatios.put( chromName, chromLogRatios );

         for ( int i = 0; i < chromBinGroups.length; i++ ) {
            final SampleBin[] binGroup = chromBinGroups[i];
            // Relies on every bin group having at least one bin, since the median is read from
            // index 0.
            final SampleBin firstBin = binGroup[0];

            final double refCount = firstBin.getRefCount();

            // only the first bin carries the refCount; sample count is the sum over all bins of the group
            long sampleCount = firstBin.getCount();
            for ( int b = 1; b < binGroup.length; b++ ) {
               final SampleBin bin = binGroup[b];
               if ( bin.getRefCount() != 0 ) {
                  throw new CompletionException( "Only first sample bin should have reference count" );
               }
               sampleCount += bin.getCount();
            }

            // The median is checked only after summing, and a zero median would divide by zero in
            // the ratio.
            if ( refCount == 0 ) {
               throw new CompletionException( "Unexpected binGroup with median-count = 0" );
            }

            // For example, a group total of 3000 with a divisor of 1000 gives 3, and a median of
            // 1.5 gives a ratio of 2.
            final double normalizedSampleCount = sampleCount / normalizingDivisor; // normalize to minimum bin width
            double ratio = normalizedSampleCount / refCount;
            // clamp ratio to a lower bound of 1/32
            if ( ratio < MINIMUM_RATIO ) {
               ratio = MINIMUM_RATIO;
            }
            chromLogRatios[i] = Math.log( ratio ) / LOG2;
         }
      }
      return logRatios;
   }
}
