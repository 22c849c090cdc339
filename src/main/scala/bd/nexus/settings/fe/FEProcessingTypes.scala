/*
 * Agilent FE DNA processing types, plain and SNP, both taking their systematic correction choices
 * from the caller.
 */
package bd.nexus.settings.fe

import bd.nexus.DNAProcessingType

class FEProcessingType(corrections: List[String]) extends DNAProcessingType(FEProcessingType.NAME, corrections)
object FEProcessingType { val NAME = "Agilent FE" }

class FESNPProcessingType(corrections: List[String]) extends DNAProcessingType(FESNPProcessingType.NAME, corrections)
object FESNPProcessingType { val NAME = "Agilent FE SNP" }
