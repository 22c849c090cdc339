/*
 * Holds one reference bin group for MultiScale BAM processing: parallel start and end arrays with
 * one entry per bin, the reference median count, the correction parameters, and a corrected log
 * ratio that is set later through the BamBinGroup interface.
 */
package bd.nexus.msbam;

import bd.nexus.BamBinGroup;

/**
 * A reference bin group: one or more bins (bounds 1-based, inclusive, in position order) whose
 * read counts are summed, with the reference median count and systematic correction parameters.
 */
public class MsBamBinGroup implements BamBinGroup {

   private final int[] binStarts;
   private final int[] binEnds;
   private final double medianCount;
   private final double[] sysCorrParams;
   /**
    * NaN marks a ratio not yet set; hasCorrectedLogRatio tests for it, so setting NaN makes the
    * group report no ratio again.
    */
   private double correctedLogRatio = Double.NaN;

   MsBamBinGroup(final int[] binStarts, final int[] binEnds, final double medianCount, final double[] sysCorrParams) {
      this.binStarts = binStarts;
      this.binEnds = binEnds;
      this.medianCount = medianCount;
      this.sysCorrParams = sysCorrParams;
   }

   @Override
   public int getStart() {
      // Start and end come from the first and last bins, so both arrays must be non-empty and in
      // position order.
      return binStarts[0];
   }

   @Override
   public int getEnd() {
      return binEnds[binEnds.length - 1];
   }

   int getNBins() {
      return binStarts.length;
   }

   int[] getBinStarts() {
      return binStarts;
   }

   int[] getBinEnds() {
      return binEnds;
   }

   double getMedianCount() {
      return medianCount;
   }

   double[] getSysCorrParams() {
      return sysCorrParams;
   }

   @Override
   public boolean hasCorrectedLogRatio() {
      return !Double.isNaN( correctedLogRatio );
   }

   @Override
   public double getCorrectedLogRatio() {
      return correctedLogRatio;
   }

   @Override
   public void setCorrectedLogRatio(final double correctedLogRatio) {
      this.correctedLogRatio = correctedLogRatio;
   }
}
