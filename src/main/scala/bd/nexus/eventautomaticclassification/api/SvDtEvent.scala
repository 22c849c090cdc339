package bd.nexus.eventautomaticclassification.api

import java.util.UUID

import legacy.bd.cgh.ChromosomeRegion

/**
 * A structural variant as the classification sees it: its type name, id, affected regions and fusions.
 */
case class SvDtEvent(svTypeName: String, uid: UUID, regions: Iterable[ChromosomeRegion], fusions: Iterable[DtSvFusion])

/**
 * The confidence regions of the break ends joined by one fusion.
 */
case class DtSvFusion(breakEndRegions: Iterable[ChromosomeRegion])
