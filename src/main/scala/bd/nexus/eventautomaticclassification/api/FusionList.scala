package bd.nexus.eventautomaticclassification.api

import legacy.bd.cgh.ChromosomeRegion

/**
 * Named fusions of a region list, each a pair of regions.
 */
case class FusionList(fusions: scala.collection.Map[String, (ChromosomeRegion, ChromosomeRegion)])
