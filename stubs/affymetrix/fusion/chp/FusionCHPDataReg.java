// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.chp.FusionCHPDataReg (no registry serves
// that SDK). Reads a CHP file of the one layout the stand-ins know, the multi-data genotype layout (see
// FusionCHPMultiDataData); any other file gives null.
package affymetrix.fusion.chp;

public class FusionCHPDataReg {
	public static FusionCHPData read(String fileName) {
		return FusionCHPMultiDataData.read(fileName);
	}
}
