// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.cdf.FusionCDFProbeGroupInformation (no
// registry serves that SDK): one group (a [UnitN_BlockM] section) of a CDF probe set.
package affymetrix.fusion.cdf;

import java.util.List;

public class FusionCDFProbeGroupInformation {
	List<FusionCDFProbeInformation> cells;

	public int getNumCells() {
		return cells.size();
	}

	public void getCell(int index, FusionCDFProbeInformation info) {
		FusionCDFProbeInformation cell = cells.get(index);
		info.x = cell.x;
		info.y = cell.y;
		info.pbase = cell.pbase;
		info.tbase = cell.tbase;
	}
}
