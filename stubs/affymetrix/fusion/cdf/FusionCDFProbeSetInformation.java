// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.cdf.FusionCDFProbeSetInformation (no
// registry serves that SDK): the groups of one CDF probe set (a [UnitN] section).
package affymetrix.fusion.cdf;

import java.util.List;

public class FusionCDFProbeSetInformation {
	List<List<FusionCDFProbeInformation>> groups;

	public int getNumGroups() {
		return groups.size();
	}

	public void getGroup(int index, FusionCDFProbeGroupInformation group) {
		group.cells = groups.get(index);
	}
}
