/*
 * DNA processing types for custom copy-number data. The two probe types take correction choices
 * from the caller, while the segment type offers no corrections.
 */
package bd.nexus.settings.custom

import bd.nexus.DNAProcessingType

class CustomCNProbesProcessingType(corrections: List[String])
  extends DNAProcessingType(CustomCNProbesProcessingType.NAME, corrections)
object CustomCNProbesProcessingType { val NAME = "Custom CN Probes" }

class CustomCNSNPProbesProcessingType(corrections: List[String])
  extends DNAProcessingType(CustomCNSNPProbesProcessingType.NAME, corrections)
object CustomCNSNPProbesProcessingType { val NAME = "Custom CN SNP Probes" }

class CustomCNSegmentProcessingType extends DNAProcessingType(CustomCNSegmentProcessingType.NAME)
object CustomCNSegmentProcessingType { val NAME = "Custom CN Segments" }
