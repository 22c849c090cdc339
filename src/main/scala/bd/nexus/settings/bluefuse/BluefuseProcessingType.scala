/*
 * BlueFuse DNA processing type, whose systematic correction choices come from the caller.
 */
package bd.nexus.settings.bluefuse

import bd.nexus.DNAProcessingType

class BluefuseProcessingType(corrections: List[String]) extends DNAProcessingType(BluefuseProcessingType.NAME, corrections)

object BluefuseProcessingType { val NAME = "BlueFuse" }
