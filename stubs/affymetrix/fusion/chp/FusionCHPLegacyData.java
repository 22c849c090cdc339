// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.chp.FusionCHPLegacyData (no registry
// serves that SDK). The legacy (GCOS) CHP layout is not read by the stand-ins: FusionCHPDataReg gives
// null for such a file, so fromBase never finds a legacy file.
package affymetrix.fusion.chp;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;

public class FusionCHPLegacyData extends FusionCHPData {
	/** The header of a legacy file: its probe set count. */
	public static class Header {
		public int getNumProbeSets() {
			return 0;
		}
	}

	private FusionCHPLegacyData(String fileName) {
		super(fileName);
	}

	/** Nothing to register: FusionCHPDataReg knows the layouts the stand-ins read. */
	public static void registerReader() {
	}

	public static FusionCHPLegacyData fromBase(FusionCHPData chp) {
		return chp instanceof FusionCHPLegacyData ? (FusionCHPLegacyData) chp : null;
	}

	public Header getHeader() {
		return new Header();
	}

	public void getGenotypingResults(int index, FusionGenotypeProbeSetResults result)
			throws IOException, UnsignedOutOfLimitsException {
		throw new UnsignedOutOfLimitsException("No probe set " + index);
	}
}
