package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.Arrays;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.PARRegionData;

/**
 * A temporary structure that is used to help decide where the bins within each binGroup are positioned.
 */
class SrBamBinGroupsZone {
  
  private static final SrBamBinGroupBin[] EMPTY_BINS = new SrBamBinGroupBin[0];
  
  // Constants
  private final boolean maleParUseChrX;
  private final int maximumBinWidth;
  private final int targetBinWidth;
  private final int minimumBinWidth;
  private final int nSysCorrTypes;
  private final PARRegionData parRegionData;
  private final boolean genderIsMale;
  
  // States
  private final ArrayList<SrBamBinGroup> binGroups = new ArrayList<>();
  /**
   * The currently inspected bins that has yet to been assigned to a bin-group.
   */
  private final ArrayList<SrBamBinGroupBin> bins = new ArrayList<>();
  private int binsWidth = 0;
  
  SrBamBinGroupsZone(SrBamConfig config, PARRegionData parRegionData, boolean genderIsMale) {
    this.maleParUseChrX = config.isMaleParUseChrX();
    this.parRegionData = parRegionData;
    this.maximumBinWidth = config.getMaximumBinWidth();
    this.targetBinWidth = config.getTargetBinWidth();
    this.minimumBinWidth = config.getMinimumBinWidth();
    this.nSysCorrTypes = config.getSysCorrTypes().length;
    this.genderIsMale = genderIsMale;
  }
  
  /**
   * For males on chrX/chrY the target doubles for non-PAR bases, scaled by PAR fraction. For
   * example, a target of 1000 with a quarter PAR gives round(1000*1.75)=1750. PAR bases are
   * counted only if maleParUseChrX; otherwise the full 2x applies.
   */
  int computeCorrectedBinWidth(String chromosomeName, int regionStart, int regionEnd) {
    final int correctedTargetWidth;
    if (this.genderIsMale && Arrays.asList("chrX", "chrY").contains(chromosomeName)) {
      // Correct for potential PAR regions. Non-PAR regions get 2x the target width.
      int parCount = 0;
      if (maleParUseChrX) {
        ChromosomeRegion[] regions = parRegionData.splitRangeIntoPARAndNonPARRegions(chromosomeName, regionStart, regionEnd);
        for (var region : regions) {
          if (parRegionData.isPARRegion(chromosomeName, region.start(), region.end())) {
            parCount += region.inclusiveLength();
          }
        }
      }
      double parFraction = (double) parCount / (regionEnd - regionStart + 1);
      correctedTargetWidth = (int) Math.round(targetBinWidth * (2.0 - parFraction));
    } else {
      correctedTargetWidth = targetBinWidth;
    }
    return correctedTargetWidth;
  }
  
  void addRegion(int correctedTargetWidth, int regionStart, int regionEnd) {
    int regionWidth = regionEnd - regionStart + 1;
    while (regionWidth > 0) {
      // Uses >= so a group exactly reaching the target is closed immediately; a region can be
      // split over several groups.
      if (binsWidth + regionWidth >= correctedTargetWidth) {
        // We're going over the target length, so adjust the bins and move over into the next group.
        // Bins carried over from a region with a wider target (male non-PAR) may already fill
        // this region's target; the group then closes with no bin from this region.
        int binWidth = Math.max(0, correctedTargetWidth - binsWidth);
        if (binWidth > 0) {
          bins.add(new SrBamBinGroupBin(regionStart, regionStart + binWidth - 1));
        }
        regionStart += binWidth;
        regionWidth -= binWidth;
        // Store in group.
        binGroups.add(new SrBamBinGroup(bins.toArray(EMPTY_BINS), nSysCorrTypes));
        // Prepare for the next.
        bins.clear();
        binsWidth = 0;
        // Repeat cycle.
      } else {
        // Grow the current group, and move onto the next chrom region.
        bins.add(new SrBamBinGroupBin(regionStart, regionEnd));
        binsWidth += regionWidth;
        regionWidth = 0;
        // End cycle.
      }
    }
  }
  
  void resolveRemainingBins(int correctedTargetWidth) {
    if (!bins.isEmpty()) {
      // A leftover at or above minimumBinWidth stands alone; below it, it is merged into the
      // previous group if one exists and there is room above the target, otherwise it is
      // discarded.
      if (binsWidth >= minimumBinWidth) {
        // This last group is large enough to be its own group. So we're done.
        binGroups.add(new SrBamBinGroup(bins.toArray(EMPTY_BINS), nSysCorrTypes));
      } else if (!binGroups.isEmpty() && maximumBinWidth > correctedTargetWidth) {
        // Mix this into the previous group.
        int lastBinGroupIndex = binGroups.size() - 1;
        // Previous group's bins go first, so the rebuilt group stays in position order.
        bins.addAll(0, Arrays.asList(binGroups.get(lastBinGroupIndex).getBins()));
        // This is total rebuild of the bin-group.
        binsWidth = 0;
        int binIndex = 0;
        // Stops at the first bin that brings the total to or past maximumBinWidth; later bins are
        // dropped.
        while (binsWidth < maximumBinWidth && binIndex < bins.size()) {
          var bin = bins.get(binIndex);
          binsWidth += (bin.getEnd() - bin.getStart() + 1);
          binIndex++;
        }
        if (binIndex < bins.size()) {
          // We've breached the group size limit. Chop off bins from the end.
          bins.subList(binIndex, bins.size()).clear();
        }
        if (binsWidth > maximumBinWidth) {
          // The group has gone over the maximumBinWidth boundary.
          SrBamBinGroupBin lastBin = bins.get(binIndex - 1);
          int start = lastBin.getStart();
          // Trims the overshoot from the last bin's end so the group width equals maximumBinWidth
          // exactly.
          int end = lastBin.getEnd() - (binsWidth - maximumBinWidth);
          if (end < start) {
            throw new IllegalStateException("end < start");
          }
          bins.set(binIndex - 1, new SrBamBinGroupBin(start, end));
        }
        // We're good. Update the bin-group with the rebuild.
        binGroups.set(lastBinGroupIndex, new SrBamBinGroup(bins.toArray(EMPTY_BINS), nSysCorrTypes));
      }
      // Runs whether the leftover was kept, merged or dropped, leaving the zone empty for the next
      // one.
      bins.clear();
      binsWidth = 0;
    }
  }
  
  /**
   * Moves finished groups out, so each group is emitted once.
   */
  void dumpBinGroupsTo(ArrayList<SrBamBinGroup> destBinGroups) {
    destBinGroups.addAll(binGroups);
    binGroups.clear();
  }
  
}
