/*
 * Pairs the packed log-ratio genome data with the percentage of input probes the filter discarded,
 * exposed through Lombok getters.
 */
package bd.nexus.methcn;

import bd.collections.genome.GenomeData;

import lombok.Getter;

@Getter
public class MethCnProbesWithStats {
  private final GenomeData probes;
  private final double percentDiscarded;

  MethCnProbesWithStats(GenomeData probes, double percentDiscarded) {
    this.probes = probes;
    this.percentDiscarded = percentDiscarded;
  }
}
