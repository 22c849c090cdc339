/*
 * Affymetrix CEL DNA processing type, whose correction choices come from the caller.
 */
package bd.nexus.settings.affycel

import bd.nexus.DNAProcessingType

class AffyCelProcessingType(corrections: List[String]) extends DNAProcessingType(AffyCelProcessingType.NAME, corrections)

object AffyCelProcessingType { val NAME = "Affymetrix CEL" }
