/*
 * Fits on every systematic-correction type, except that word-count types are left out when the
 * whole data set has fewer bin groups than the minimum, and a warning records the total.
 */
package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.Arrays;

public class SrBamSysCorrNgsCalculator extends SrBamSysCorrCalculator {
	private static final int MIN_BIN_GROUPS_FOR_WORDS_SYS_CORR = 500;

	@Override
	SrBamSysCorrCalculator.SysCorrParamsSelector selectParamsForLeastSquaresSysCorr(
		SrBamSysCorrType[] sysCorrTypes, SrBamBinGroups allBinGroups, ArrayList<String> warnings) {
		boolean[] isSelected = new boolean[sysCorrTypes.length];
		Arrays.fill(isSelected, true);
		excludeSysCorrWordsIfTooFewBinGroups(sysCorrTypes, allBinGroups, warnings, isSelected);
		return createSysCorrParamsSelector(sysCorrTypes, isSelected);
	}

	private void excludeSysCorrWordsIfTooFewBinGroups(SrBamSysCorrType[] sysCorrTypes,
													  SrBamBinGroups allBinGroups,
													  ArrayList<String> warnings,
													  boolean[] isSelected) {
		// Example: 499 bin groups drop all word-count types; 500 keep them. If every type is a
		// word count, the selector ends with zero parameters and the base class skips the fit.
		if ( allBinGroups.nTotalBinGroups() < MIN_BIN_GROUPS_FOR_WORDS_SYS_CORR ) {
			warnings.add("Excluding systematic correction words because " +
						 "not enough probes (" + allBinGroups.nTotalBinGroups() + ")");
			for ( int sct = 0; sct < sysCorrTypes.length; ++sct )
				if ( sysCorrTypes[sct].isWordCount() )
					isSelected[sct] = false;
		}
	}
}
