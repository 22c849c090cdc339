// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.chp.FusionGenotypeProbeSetResults (no
// registry serves that SDK): the call of one probe set of a legacy CHP file.
package affymetrix.fusion.chp;

public class FusionGenotypeProbeSetResults {
	byte alleleCall;

	public byte getAlleleCall() {
		return alleleCall;
	}
}
