package bd.nexus.process

import bd.collections.genome.GenomeData
import bd.domainentities.core.Sample
import legacy.bd.cgh.model.OrganismInfo

/**
 * Turns a sample's data files into genome data: the probe values and a second track, or null
 * when the process gives none.
 */
trait FileProcess {
  def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData)
}
