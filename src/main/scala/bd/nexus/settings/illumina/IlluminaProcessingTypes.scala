/*
 * Illumina DNA processing types for standard and methylation copy-number data. Both take their
 * systematic correction choices from the caller.
 */
package bd.nexus.settings.illumina

import bd.nexus.DNAProcessingType

class IlluminaProcessingType(corrections: List[String]) extends DNAProcessingType(IlluminaProcessingType.NAME, corrections)
object IlluminaProcessingType { val NAME = "Illumina" }

class IlluminaMethylationCNProcessingType(corrections: List[String])
  extends DNAProcessingType(IlluminaMethylationCNProcessingType.NAME, corrections)
object IlluminaMethylationCNProcessingType { val NAME = "Illumina Methylation CN" }
