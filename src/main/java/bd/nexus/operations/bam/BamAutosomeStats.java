/*
 * Counts reads that fall on autosomes and totals their aligned bases. It records each autosome's
 * length the first time a read lands on it. From these, coverageDepth gives aligned bases per
 * autosome base and moleculeLength gives aligned bases per read, both as strings. Each returns
 * "0.0" when its denominator is zero.
 */
package bd.nexus.operations.bam;

import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.Array;

/**
 * Calculates autosome stats e.g. coverage depth
 */
class BamAutosomeStats {

  private final ChromosomeInfo[] chromosomes;
  private final int[] autosomeLengths;
  private long nUsableReadsForAutosomes = 0;
  private long totalAutosomeNucLength = 0;

  BamAutosomeStats(ChromosomeInfo[] chromosomes) {
    this.chromosomes = chromosomes;
    this.autosomeLengths = new int[chromosomes.length];
  }

  void count(int chromIndex, SAMRecord samRecord) {
    ChromosomeInfo chromInfo = chromosomes[chromIndex];

    if (chromInfo.isAutosome()) {
      // Length is stored once, on the first read. Autosomes that receive no reads add no length,
      // so depth is measured over covered autosomes only.
      if (autosomeLengths[chromIndex] == 0) {
        autosomeLengths[chromIndex] = chromInfo.size;
      }

      nUsableReadsForAutosomes++;
      // The alignment span is inclusive: start 100 and end 199 count as 100 bases.
      totalAutosomeNucLength += samRecord.getAlignmentEnd() - samRecord.getAlignmentStart() + 1;
    }
  }

  /** Returns the autosome-only coverage depth */
  String coverageDepth() {
    long totalAutosomeLengths = Array.sum(autosomeLengths);
    // For example, 3,000,000 aligned bases over 1,000,000 bases of autosome length gives "3.0".
    double depth = totalAutosomeLengths == 0 ? 0.0 : ((double) totalAutosomeNucLength / totalAutosomeLengths);
    return Double.toString(depth);
  }

  /** Returns the autosome-only molecule length */
  String moleculeLength() {
    double molLen = nUsableReadsForAutosomes == 0 ? 0.0 : ((double) totalAutosomeNucLength / nUsableReadsForAutosomes);
    return Double.toString(molLen);
  }
}
