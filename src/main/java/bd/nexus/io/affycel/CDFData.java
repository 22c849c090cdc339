/*
 * Loads a CDF probe-set definition file through the Fusion library and keeps, for each probe set,
 * its name plus the cell positions (y*cols+x) of the perfect-match probes in groups 0 and 1,
 * treated as alleles A and B. The three lists are filled in step, so index i in each refers to the
 * same probe set. The same data can be written to a binary stream with serialize and rebuilt with
 * fromSerialized, which read and write fields in the same order. A probe set whose B list is empty
 * is reported as copy-number, otherwise as SNP.
 */
package bd.nexus.io.affycel;

import affymetrix.fusion.cdf.FusionCDFData;
import affymetrix.fusion.cdf.FusionCDFProbeGroupInformation;
import affymetrix.fusion.cdf.FusionCDFProbeInformation;
import affymetrix.fusion.cdf.FusionCDFProbeSetInformation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.util.CompletionException;

public class CDFData {
	public final String chipType;

	/**
	 * Same length and order as both probe lists; position i names the probe set whose probes are
	 * at position i there.
	 */
	public final List<String> probeSetNames;
	// for a given probe set, the indexes of the perfect match probes for
	// allele A
	public final List<int[]> perfectMatchProbesA;
	/**
	 * Empty array when the probe set has fewer than two groups or its second group has no
	 * perfect-match cells.
	 */
	public final List<int[]> perfectMatchProbesB;

	/**
	 * Layout is chip type, probe set count, then per set its name, A array and B array, each array
	 * as a length followed by its values; writeUTF throws if a string encodes to more than 65535
	 * bytes.
	 */
	public void serialize(DataOutputStream out) throws IOException {
		out.writeUTF(chipType);
		out.writeInt(probeSetNames.size());
		for (int i = 0; i < probeSetNames.size(); i++) {
			out.writeUTF(probeSetNames.get(i));
			writeArray(out, perfectMatchProbesA.get(i));
			writeArray(out, perfectMatchProbesB.get(i));
		}
	}

	/**
	 * Reads exactly the layout serialize writes, so any change to one must be mirrored in the
	 * other.
	 */
	public static CDFData fromSerialized(DataInputStream in) throws IOException {
		String chipType = in.readUTF();
		int count = in.readInt();
		List<String> probeSetNames = new ArrayList<String>(count);
		List<int[]> perfectMatchProbesA = new ArrayList<int[]>(count);
		List<int[]> perfectMatchProbesB = new ArrayList<int[]>(count);
		for (int i = 0; i < count; i++) {
			probeSetNames.add(in.readUTF());
			perfectMatchProbesA.add(readArray(in));
			perfectMatchProbesB.add(readArray(in));
		}
		return new CDFData(chipType,
				probeSetNames, perfectMatchProbesA, perfectMatchProbesB);
	}

	/**
	 * One shared zero-length array for every empty group; having no elements, it cannot carry
	 * changes from one probe set to another.
	 */
	private static final int[] empty = new int[0];
	
	private static int[] readArray(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len == 0) {
			return empty;
		}
		int[] result = new int[len];
		for (int i = 0; i < len; i++) {
			result[i] = in.readInt();
		}
		return result;
	}

	/**
	 * DataOutputStream writes each int as four big-endian bytes, matching readInt in readArray.
	 */
	private void writeArray(DataOutputStream out, int[] vals)
			throws IOException {
		out.writeInt(vals.length);
		for (int i = 0; i < vals.length; i++) {
			out.writeInt(vals[i]);
		}
	}

	/**
	 * Used only by fromSerialized; keeps the given lists as they are rather than copying them.
	 */
	private CDFData(String ct, List<String> names, List<int[]> as,
			List<int[]> bs) {
		this.chipType = ct;
		this.probeSetNames = names;
		this.perfectMatchProbesA = as;
		this.perfectMatchProbesB = bs;
	}

	public CDFData(File cdfFile) {
		FusionCDFData cdf = new FusionCDFData();
		cdf.setFileName(cdfFile.getAbsolutePath());
		// A failed read stops construction with a CompletionException carrying the library's error
		// text.
		if (!cdf.read()) {
			throw new CompletionException("Unable to read CDF file "
					+ cdfFile.getAbsolutePath() + " Error: " + cdf.getError());
		}
		this.chipType = cdf.getChipType();

		int probeSetCount = cdf.getHeader().getNumProbeSets();

		this.probeSetNames = new ArrayList<String>(probeSetCount);
		this.perfectMatchProbesA = new ArrayList<int[]>(probeSetCount);
		this.perfectMatchProbesB = new ArrayList<int[]>(probeSetCount);

		FusionCDFProbeSetInformation info = new FusionCDFProbeSetInformation();
		// Row width, used below to turn each probe's (x, y) into a single cell position.
		int cols = cdf.getHeader().getCols();

		// group 0 fills allele A, group 1 fills allele B
		List<List<int[]>> entries = Arrays.asList(perfectMatchProbesA, perfectMatchProbesB);

		FusionCDFProbeGroupInformation group = new FusionCDFProbeGroupInformation();
		FusionCDFProbeInformation probe = new FusionCDFProbeInformation();
		for (int psInd = 0; psInd < probeSetCount; psInd++) {
			probeSetNames.add(cdf.getProbeSetName(psInd));
			cdf.getProbeSetInformation(psInd, info);
			int ngroups = info.getNumGroups();
			// Only groups 0 and 1 are examined; further groups are ignored, and a missing group
			// still adds an entry so all three lists stay aligned.
			for (int groupInd = 0; groupInd < 2 ; groupInd++) {
				if (groupInd >= ngroups) {
					entries.get(groupInd).add(empty);
				}
				else {
					info.getGroup(groupInd, group);
					
					int ncells = group.getNumCells();
					// Sized for every cell because the perfect-match count is unknown until the
					// loop ends; the copy below trims it, e.g. 8 cells with 4 matches gives a
					// length-4 array.
					int[] locs = new int[ncells];
					int pmCount = 0;
					for (int icell = 0; icell < ncells; icell++) {
						group.getCell(icell, probe);
						if (isPerfectMatch(probe)) {
							// Row-major position, e.g. cols 100, x 5, y 3 gives 305, the same
							// formula CelData.index uses.
							locs[pmCount] = probe.getY()*cols+probe.getX();
							pmCount++;
						}
					}
					int[] pmLocs = new int[pmCount];
					System.arraycopy(locs, 0, pmLocs, 0, pmCount);
					
					entries.get(groupInd).add(pmLocs);
				}
			}

		}

		// All needed values have been copied out, so the library's loaded data can be released.
		cdf.clear();
	}

	public boolean isCopyNumber(int ind) {
		return perfectMatchProbesB.get(ind).length == 0;
	}

	public boolean isSnp(int ind) {
		return !isCopyNumber(ind);
	}

	/**
	 * A cell counts as perfect match when probe and target bases are complementary, ignoring case;
	 * e.g. 'A' with 't' is true, 'a' with 'a' is false.
	 */
	private boolean isPerfectMatch(FusionCDFProbeInformation cell) {
		char pbase = Character.toLowerCase(cell.getPBase());
		char tbase = Character.toLowerCase(cell.getTBase());
		return (pbase == 'a' && tbase == 't') || (pbase == 't' && tbase == 'a')
				|| (pbase == 'g' && tbase == 'c')
				|| (pbase == 'c' && tbase == 'g');
	}

	/**
	 * Parses the CDF named by the first argument and discards the result, so failure shows only as
	 * an exception.
	 */
	public static void main(String[] args) {
		File f = new File(args[0]);
		new CDFData(f);
	}
}
