package bd.nexus.eventautomaticclassification.api

import legacy.bd.cgh.ValuedGenome

/**
 * Resolves a region list name to its regions and to its fusions.
 */
abstract class RegionListNameToValuedGenomeConverter {
  def getValuedGenome(regionListName: String): ValuedGenome[_]

  def getFusionList(name: String): FusionList
}
