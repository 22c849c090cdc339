package bd.nexus.operations.bam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Iterative BAM processor / BAM consumer.
 * Can consume statistics on BAM reads.
 * Can also be used to process / consume the BAM for copy number analysis.
 */
public interface BamIterativeConsumer {
  void setOrganism(OrganismInfo organism);

  void setBamReadMappingSortOrder(SAMFileHeader.SortOrder mappingSortOrder);

  /**
   * Process a read mapping.
   * @param read input read mapping
   * @param chromIndex the index of the chromosome used in the organism info object set by setOrganism(...)
   * @return boolean indicating whether the read mapping was usable for copy number detection. When true, the read
   * mappings are used for detection.
   */
  boolean consumeReadMapping(SAMRecord read, int chromIndex);

  /** Use stringent validation of the input file */
  boolean requiresStringentValidation();

  /**
   * True when this consumer feeds copy number calling rather than only gathering statistics.
   */
  boolean isBamToCnv();

  /** The key required to obtain the proportion of reads that were processed in processingStats */
  String getProcessingStatsReadsKey();
}
