/*
 * Reads genotype calls from an Affymetrix CHP file into parallel name and call arrays. The
 * constructor first tries the multi-data format, which carries each entry's name. Otherwise it
 * reads the legacy format, which has no names, so names come from the CDF probe-set list by
 * position. Legacy calls are checked against the four byte constants here, while multi-data calls
 * are copied as stored.
 */
package bd.nexus.io.affycel;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionCHPMultiDataData;
import affymetrix.fusion.chp.FusionGenotypeProbeSetResults;

import java.io.File;
import java.io.IOException;
import java.util.List;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class GTData {

	static {
		// Registers both readers once at class load, so FusionCHPDataReg.read can recognize either
		// format.
		FusionCHPMultiDataData.registerReader();
		FusionCHPLegacyData.registerReader();
	}
	public static final byte AA = 6;
	public static final byte AB = 8;
	public static final byte BB = 7;
	public static final byte NO_CALL = 11;
	public final String[] names;
	public final byte[] calls;

	/**
	 * Fails with CompletionException for a missing or unreadable file; cdf is used only on the
	 * legacy path.
	 */
	public GTData(File file, CDFData cdf) {
		if (!file.exists()) {
			throw new CompletionException("file " + file.getPath() + " does not exist");
		}
		FusionCHPData chp = FusionCHPDataReg.read(file.getPath());
		if (chp == null) {
			throw new CompletionException("File " + file.getName() + " is not a valid CHP file.");
		}
		// A null here is taken to mean the file is not multi-data, and the legacy path is tried
		// instead.
		FusionCHPMultiDataData dataChp = FusionCHPMultiDataData.fromBase(chp);
		Pair<String[], byte[]> values = null;
		if (dataChp != null) {
			values = extractMultiData(dataChp);
		} else {

			FusionCHPLegacyData legDataChp = FusionCHPLegacyData.fromBase(chp);
			values = extractLegacyData(legDataChp, cdf);
		}
		names = values.first;
		calls = values.second;

	}

	/**
	 * Legacy files hold results by index only, so the CDF probe-set count must equal the file's
	 * count, and each name is taken from the CDF at the same index.
	 */
	private static Pair<String[], byte[]> extractLegacyData(FusionCHPLegacyData dataChp, CDFData cdf) {
		int genotypeCount = dataChp.getHeader().getNumProbeSets();
		if (cdf.probeSetNames.size() != genotypeCount) {
			throw new RuntimeException("CHP CDF mismatch");
		}
		String[] names = new String[genotypeCount];
		byte[] calls = new byte[genotypeCount];
		FusionGenotypeProbeSetResults result = new FusionGenotypeProbeSetResults();
		try {
			for (int i = 0; i < genotypeCount; i++) {
				dataChp.getGenotypingResults(i, result);
				names[i] = cdf.probeSetNames.get(i);
				// Only the four known call codes are accepted; any other value throws
				// IllegalArgumentException and stops the whole read.
				switch (result.getAlleleCall()) {
					case GTData.AA:
						calls[i] = GTData.AA;
						break;
					case GTData.AB:
						calls[i] = GTData.AB;
						break;
					case GTData.BB:
						calls[i] = GTData.BB;
						break;
					case GTData.NO_CALL:
						calls[i] = GTData.NO_CALL;
						break;
					default:
						throw new IllegalArgumentException();
				}
			}
			return Pair.create(names, calls);
		} catch (UnsignedOutOfLimitsException ex) {
			throw new CompletionException(ex, "Error parsing file " + dataChp.getFileName());
		} catch (IOException ioe) {
			throw new CompletionException(ioe, "Error parsing file " + dataChp.getFileName());
		}
	}

	private static Pair<String[], byte[]> extractMultiData(FusionCHPMultiDataData dataChp) {
		int genotypeCount = dataChp.getEntryCount(CHPMultiDataData.MultiDataType.GenotypeMultiDataType);
		String[] names = new String[genotypeCount];
		byte[] calls = new byte[genotypeCount];
		try {
			for (int i = 0; i < genotypeCount; i++) {
				ProbeSetMultiDataGenotypeData gd = dataChp.getGenotypeEntry(CHPMultiDataData.MultiDataType.GenotypeMultiDataType, i);
				List<ParameterNameValue> metrics = gd.getMetrics();
				names[i] = gd.getName();
				// Calls are copied as the file stores them, without the check that the legacy path
				// applies.
				calls[i] = gd.getCall();
				for (ParameterNameValue nv : metrics) {
					nv.getName();
					nv.getParameterType();
				}
			}
			return Pair.create(names, calls);
		} catch (UnsignedOutOfLimitsException ex) {
			throw new CompletionException(ex, "Error parsing file " + dataChp.getFileName());
		} catch (IOException ioe) {
			throw new CompletionException(ioe, "Error parsing file " + dataChp.getFileName());
		}
	}
}
