// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.cdf.FusionCDFProbeInformation (no registry
// serves that SDK): one cell of a CDF probe group, as read by FusionCDFData.
package affymetrix.fusion.cdf;

public class FusionCDFProbeInformation {
	int x, y;
	char pbase, tbase;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public char getPBase() {
		return pbase;
	}

	public char getTBase() {
		return tbase;
	}
}
