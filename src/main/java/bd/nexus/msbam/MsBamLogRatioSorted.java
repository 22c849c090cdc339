/*
 * Turns a position-sorted stream of read alignments into one log ratio per reference bin group,
 * comparing the sample's read coverage with the reference's median count. processReference must
 * run first: it sorts the reference bin groups and gives every chromosome that has groups a zeroed
 * array of counts. consumeReadMapping must then see the reads in order. For each read it moves a
 * sliding queue along the chromosome: groups that end before the read are written to the array,
 * groups that start within it are added, and the read's overlap is added to each queued group. A
 * chromosome change flushes the queue and marks the old chromosome done, so a repeated chromosome
 * or a backward step in position throws. extractProbes runs last: it flushes the final queue,
 * normalizes, divides by the reference median, clamps, takes the log and applies the systematic
 * correction.
 */
package bd.nexus.msbam;

import bd.collections.genome.GenomeData;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

public class MsBamLogRatioSorted extends MsBamLogRatio {

   //   records in count-queue are sorted by position
   //   enqueuing is performed at the tail as alignment position increases
   //   dequeuing is performed at the head when chromosome-end and inter-chromosome processing dictate that intermediate count totals be reported

   private static class Count {

      // immutable
      private final int index; // index of the binGroup within its chromosome, used when reporting sample-counts
      private final MsBamBinGroup binGroup;

      // mutable as enqueued
      Count nextCount = null;
      long total = 0; // total overlap length of reads with the binGroup's bins

      Count(final int index, final MsBamBinGroup binGroup) {
         this.index = index;
         this.binGroup = binGroup;
      }

      /**
       * Adds, for each bin of the group, the length of the inclusive overlap between the read and
       * that bin, and returns whether any bin overlapped. For example, read 100-150 and bin
       * 120-200 give min(150,200) - max(100,120) + 1 = 31. A read that misses a bin gives zero or
       * less and adds nothing.
       */
      boolean countSamRecord(final int alignStart, final int alignEnd) {

         final int nBins = binGroup.getNBins();
         final int[] binStarts = binGroup.getBinStarts();
         final int[] binEnds = binGroup.getBinEnds();
         boolean isRecordUsed = false;

         for ( int b = 0; b < nBins; b++ ) {
            final int overlap = Math.min( alignEnd, binEnds[b] ) - Math.max( alignStart, binStarts[b] ) + 1;
            if ( overlap > 0 ) {
               total += overlap;
               isRecordUsed = true;
            }
         }

         return isRecordUsed;
      }
   }

   /**
    * Linked queue of Count items kept in bin-group order. It is an inner class, so it reads and
    * advances the outer fields binGroupIndex, currentChromIndex and previousBinGroupStart.
    */
   private class CountQueue {

      private Count firstCount = null;
      private Count lastCount = null;

      /**
       * Requires bin-group starts to be non-decreasing within a chromosome. Each group passes
       * through this check once, because binGroupIndex only moves forward, and
       * previousBinGroupStart is reset to 0 at each chromosome change.
       */
      private void assertBinGroupsSorted(final MsBamBinGroup binGroup) {
         final int binGroupStart = binGroup.getStart();
         if ( binGroupStart < previousBinGroupStart ) {
            throw new CompletionException( "BinGroups are not sorted by position" );
         }
         previousBinGroupStart = binGroupStart;
      }

      // report all counts as sample-counts and remove them from queue
      private void removeAll() {
         final long[] chromSampleCounts = sampleCounts.get( chromosomes[ currentChromIndex ].name );

         Count count = firstCount;
         while ( count != null ) {
            chromSampleCounts[ count.index ] = count.total; // report total of counted read-lengths
            count = count.nextCount;
         }
         firstCount = null;
         lastCount = null;
      }

      // report upstream counts as sample-counts and remove them from queue
      private void removeUpstream(final int alignStart) {
         final long[] chromSampleCounts = sampleCounts.get( chromosomes[ currentChromIndex ].name );

         Count count = firstCount;
         // Stops at the first group that ends at or after the read start. Reads arrive in
         // increasing start order, so a group ending before this start can receive no more overlap
         // and its total is final.
         while ( count != null && count.binGroup.getEnd() < alignStart ) {
            chromSampleCounts[count.index] = count.total; // report total of counted read-lengths
            count = firstCount = count.nextCount;
         }
         // Clearing the tail when the queue empties keeps addDownstream from linking a new Count
         // onto a node that has already been removed.
         if ( firstCount == null ) {
            lastCount = null;
         }
      }

      // advance binGroupIndex past upstream binGroups and enqueue any binGroups that begin within the alignment range
      // (all enqueued binGroups in queue will be initialized with zero counts)
      private void addDownstream(final int alignStart, final int alignEnd) {
         final ArrayList<MsBamBinGroup> chromBinGroups = refBinGroups.ofChromosome( chromosomes[currentChromIndex].name );

         // Skips groups that end before the read start without enqueuing them. Their entries keep
         // the 0 they were given when the array was allocated.
         while ( binGroupIndex < chromBinGroups.size() ) {
            final MsBamBinGroup binGroup = chromBinGroups.get( binGroupIndex );
            if ( binGroup.getEnd() >= alignStart ) {
               break;
            }
            assertBinGroupsSorted( binGroup );
            binGroupIndex++;
         }

         // Enqueues each group that starts at or before the read end. Groups that start later wait
         // for a later read.
         while ( binGroupIndex < chromBinGroups.size() ) {
            final MsBamBinGroup binGroup = chromBinGroups.get( binGroupIndex );
            if (  binGroup.getStart() > alignEnd ) {
               break;
            }
            assertBinGroupsSorted( binGroup );
            final Count count = new Count( binGroupIndex, binGroup );
            if ( lastCount == null ) {
               firstCount = count;
            } else {
               lastCount.nextCount = count;
            }
            lastCount = count;
            binGroupIndex++;
         }
      }

      /**
       * Visits every queued group, including any that an earlier, longer read enqueued but this
       * read does not reach; those get zero overlap and do not set the result.
       */
      private boolean count(final int alignStart, final int alignEnd) {
         boolean isRecordUsed = false;
         Count count = firstCount;
         while ( count != null ) {
            if ( count.countSamRecord(alignStart, alignEnd) ) {
               isRecordUsed = true;
            }
            count = count.nextCount;
         }
         return isRecordUsed;
      }
   }

   private final CountQueue countQueue = new CountQueue();

   /**
    * Chromosomes in organism order; a chromIndex passed to consumeReadMapping indexes this array.
    */
   private final MsBamChromosome[] chromosomes;
   /**
    * Keyed by chromosome name. Each array is indexed in step with that chromosome's sorted
    * bin-group list, which is what Count.index refers to.
    */
   private final HashMap<String, long[]> sampleCounts;

   /**
    * Index of the next bin group of the current chromosome that has not yet been enqueued or
    * skipped.
    */
   private int binGroupIndex = -1;
   private int previousBinGroupStart = 0;

   /**
    * Set when reads leave a chromosome that has bins, so later reads on that chromosome are
    * rejected.
    */
   private final boolean[] isChromIndexAlreadyDone;
   private final boolean[] isChromWithRefBins;

   /**
    * Stays -1 until the first read on a chromosome that has bins, which tells the flush code there
    * is nothing to report yet.
    */
   private int currentChromIndex = -1;
   private int previousAlignStart = 0;

   public MsBamLogRatioSorted(final OrganismInfo organismInfo, final MsBamSysCorrCalculator sysCorrCalculator) {
      super(  organismInfo, sysCorrCalculator );

      chromosomes = organism.chromosomes();
      sampleCounts = new HashMap<>( chromosomes.length );

      isChromIndexAlreadyDone = new boolean[ chromosomes.length ];
      isChromWithRefBins = new boolean[ chromosomes.length ];
   }

   @Override
   public void processReference(final MsBamReferenceInfo bamReferenceInfo) {
      config = bamReferenceInfo.config;
      refBinGroups = bamReferenceInfo.refBinGroups;
      // Sorting must come before the arrays are sized and indexed, because counts and log ratios
      // are paired with bin groups by their position in the sorted list.
      refBinGroups.sortByPosition();

      for ( int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++ ) {
         final String chromName = chromosomes[chromIndex].name;
         final ArrayList<MsBamBinGroup> chromRefBinGroups = refBinGroups.ofChromosome( chromName );

         if ( chromRefBinGroups != null ) {
            // put returns the earlier array when a name repeats in the chromosome list, and a
            // repeat is treated as an error.
            if (   sampleCounts.put( chromName, new long[ chromRefBinGroups.size() ] ) != null ) {
               throw new IllegalArgumentException( "Duplicate chromosome (" + chromName + ")" );
            }
            isChromWithRefBins[ chromIndex ] = true;
         }
      }
   }

   @Override
   public boolean consumeReadMapping(final SAMRecord samRecord, final int chromIndex) {
      // Only chromosomes that have bins are ever marked done, so the contiguity check applies only
      // to them.
      if ( isChromIndexAlreadyDone[chromIndex] ) {
         throw new CompletionException( "BAM file is not properly sorted (" + chromosomes[chromIndex].name + " is not contiguous)" );
      }

      boolean isReadMappingUsed;

      // Reads on chromosomes without bins are dropped and do not change currentChromIndex, so the
      // queue of the current chromosome is left as it is.
      if ( !isChromWithRefBins[ chromIndex ] ) {
         isReadMappingUsed = false;
      } else {
         // chromosome transition
         if ( chromIndex != currentChromIndex ) {
            if ( currentChromIndex != -1 ) {
               countQueue.removeAll(); // report any outstanding sample-counts
               isChromIndexAlreadyDone[ currentChromIndex ] = true;
            }
            previousBinGroupStart = 0;
            currentChromIndex = chromIndex;
            previousAlignStart = 0;
            binGroupIndex = 0;
         }

         final int alignStart = samRecord.getAlignmentStart();
         final int alignEnd = samRecord.getAlignmentEnd();

         // The start check applies within one chromosome only, because previousAlignStart is reset
         // on each transition.
         if ( alignStart < previousAlignStart ) {
            throw new CompletionException( "BAM file is not properly sorted on '" + chromosomes[chromIndex].name + "' (" + alignStart + " < " + previousAlignStart + ")" );
         }
         previousAlignStart = alignStart;

         // housekeeping before current count
         countQueue.removeUpstream( alignStart ); // release obsolete sample counts
         countQueue.addDownstream( alignStart, alignEnd ); // add newly applicable queue-items

         isReadMappingUsed = countQueue.count( alignStart, alignEnd );
      }

      return isReadMappingUsed;
   }

   /**
    * The result is the expected overlap count for a bin of minimum width if the sample's total
    * coverage were spread evenly over the genome. For example, a minimum width of 1000, a total of
    * 3e9 and a genome size of 3e9 give 1000 * 3e9 / 3e9 = 1000.
    */
   private double calculateNormalizingDivisor() {
      long sampleTotalCount = 0;
      for ( final long[] counts : sampleCounts.values() ) {
         for ( final long count : counts ) {
            sampleTotalCount += count;
         }
      }

      // A total of zero would make the divisor zero, which would make every normalized count
      // infinite or undefined.
      if ( sampleTotalCount <= 0 ) {
         throw new MsBamCompletionException( "Unable to calculate normalization: sample has no binnable reads (" + sampleTotalCount + ")" );
      }

      final int minimumBinWidth = config.getMinimumBinWidth();
      final double totalBinnableLength = organism.genomeSize();

      return minimumBinWidth * sampleTotalCount / totalBinnableLength;
   }

   @Override
   public GenomeData extractProbes(final boolean alternateProcessing, final boolean controlIsMale) {

      // Computing the ratios also flushes the queue, so extractProbes must come after the last
      // consumeReadMapping call.
      final HashMap<String, double[]> logRatios = calculateLogRatios();
      captureScore = sysCorrCalculator.applySystematicCorrection( alternateProcessing, controlIsMale, organismInfo, config, refBinGroups, logRatios );

      return packIntoGenomeData( chromosomes, refBinGroups, logRatios );
   }

   private HashMap<String, double[]> calculateLogRatios() {
      // If no read ever landed on a chromosome with bins, nothing needs flushing, and the all-zero
      // totals then make calculateNormalizingDivisor throw.
      if ( currentChromIndex != -1 ) {
         countQueue.removeAll(); // final flush of sample counts
      }

      final double normalizingDivisor = calculateNormalizingDivisor();
      final HashMap<String, double[]> logRatios = new HashMap<>( sampleCounts.size() );

      // Looks up the sample array by chromosome name and pairs it with the reference groups by
      // index i.
      for ( final Map.Entry<String, ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
         final String chromName = entry.getKey();
         final ArrayList<MsBamBinGroup> chromRefBinGroups = entry.getValue();

         final long[] chromSampleCounts = sampleCounts.get( chromName );
         final double[] chromLogRatios = new double[chromSampleCounts.length];
         logRatios.put( chromName, chromLogRatios );

         for ( int i = 0; i < chromSampleCounts.length; i++ ) {
            final MsBamBinGroup refBinGroup = chromRefBinGroups.get( i );

            final long sampleCount = chromSampleCounts[i];
            final double refCount = refBinGroup.getMedianCount();

            // A zero median would divide by zero in the ratio below.
            if ( refCount == 0 ) {
               throw new CompletionException( "Unexpected binGroup with median-count = 0" );
            }

            // For example, a group count of 2000 with a divisor of 1000 gives 2. With a reference
            // median of 1, the ratio is 2, and the natural log of 2 divided by LOG2 is stored.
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
