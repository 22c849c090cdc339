/*
 * Copy-number DNA processing types, each a DNAProcessingType under its own name. Only the classes
 * that take a corrections list offer systematic correction choices. The rest use the one-argument
 * constructor, which gives an empty list.
 */
package bd.nexus.settings

import bd.nexus.DNAProcessingType

class AffyOncoScanSnpFasst2ProcessingType extends DNAProcessingType(AffyOncoScanSnpFasst2ProcessingType.NAME)
object AffyOncoScanSnpFasst2ProcessingType { val NAME = "Affymetrix OncoScan SNP-FASST2" }

/**
 * The caller's list becomes the correction choices these settings offer, and an empty list offers
 * none.
 */
class AffyCytoScanXONFasst2ProcessingType(corrections: List[String])
  extends DNAProcessingType(AffyCytoScanXONFasst2ProcessingType.NAME, corrections)
object AffyCytoScanXONFasst2ProcessingType { val NAME = "Affymetrix CytoScan XON SNP-FASST2" }

class AffyOncoScanV3ProcessingType extends DNAProcessingType(AffyOncoScanV3ProcessingType.NAME)
object AffyOncoScanV3ProcessingType { val NAME = "Affymetrix OncoScan V3" }

class AffyCytoScanXONProcessingType extends DNAProcessingType(AffyCytoScanXONProcessingType.NAME)
object AffyCytoScanXONProcessingType { val NAME = "Affymetrix CytoScan XON" }

/**
 * The plain name BAM differs from the BAM Multiscale and BAM Self Reference names of the bam
 * package types.
 */
class BAMProcessingType extends DNAProcessingType(BAMProcessingType.NAME)
object BAMProcessingType { val NAME = "BAM" }

class OgmCnvProcessingType extends DNAProcessingType(OgmCnvProcessingType.NAME)
object OgmCnvProcessingType { val NAME = "OGM CNV" }
