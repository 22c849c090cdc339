// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.cdf.FusionCDFFileHeader (no registry
// serves that SDK): the [Chip] section values of a CDF file that FusionCDFData.getHeader() returns.
package affymetrix.fusion.cdf;

public class FusionCDFFileHeader {
	final int cols;
	final int numProbeSets;

	FusionCDFFileHeader(int cols, int numProbeSets) {
		this.cols = cols;
		this.numProbeSets = numProbeSets;
	}

	public int getCols() {
		return cols;
	}

	public int getNumProbeSets() {
		return numProbeSets;
	}
}
