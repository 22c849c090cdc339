/*
 * Satisfies the probe consumer contract without doing any work: the organism and sort order are
 * discarded, no read is consumed, stringent validation and CNV conversion are both reported off,
 * and extraction returns an empty genome.
 */
package bd.nexus.operations.bam;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.BAMData;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Placeholder consumer that accepts no reads and yields no probes.
 */
public class NgCghBamConsumer implements ProbesBamIterativeConsumer {

  private int refReadsPerCn;

  public NgCghBamConsumer(int refReadsPerCn) {
    this.refReadsPerCn = refReadsPerCn;
  }

  @Override
  public void setOrganism(OrganismInfo organism) {

  }

  @Override
  public void setBamReadMappingSortOrder(SAMFileHeader.SortOrder sortOrder) {

  }

  @Override
  public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex) {
    return false;
  }

  @Override
  public boolean requiresStringentValidation() {
    return false;
  }

  @Override
  public boolean isBamToCnv() {
    return false;
  }

  @Override
  public String getProcessingStatsReadsKey() {
    // Statistics are still filed under the copy-number reads key, the same one SelfRefBamConsumer
    // uses.
    return BAMData.CN_READS();
  }

  @Override
  public GenomeData extractProbes() {
    return GenomeData.empty();
  }
}
