/*
 * DNA processing type named Affymetrix CYCHP, with no systematic corrections.
 */
package bd.nexus.process.affycychp

import bd.nexus.DNAProcessingType

class AffyCYCHPDNAProcessType extends DNAProcessingType(AffyCYCHPDNAProcessType.NAME)

object AffyCYCHPDNAProcessType { val NAME = "Affymetrix CYCHP" }
