package bd.nexus.operations.bam;

import bd.collections.genome.GenomeData;

/**
 * Adds probe extraction to the per-read consumer contract.
 */
public interface ProbesBamIterativeConsumer extends BamIterativeConsumer {

  /**
   * Returns the probes built from the consumed reads.
   */
  public GenomeData extractProbes();

}
