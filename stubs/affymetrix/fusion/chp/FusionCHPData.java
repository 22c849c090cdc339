// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.chp.FusionCHPData (no registry serves that
// SDK): the base type of a CHP file read by FusionCHPDataReg.
package affymetrix.fusion.chp;

public class FusionCHPData {
	private final String fileName;

	FusionCHPData(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
