// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.chp.FusionCHPMultiDataData (no registry
// serves that SDK). Reads the genotype calls of a multi-data CHP file in the Command Console generic
// layout (big-endian; STRING = int length + bytes, WSTRING = int length + UTF-16 chars):
//   file header: ubyte magic 59, ubyte version 1, int group count, uint position of the first group;
//   data header: STRING data type id ("affymetrix-multi-data-type-analysis"), STRING file id, WSTRING
//     creation time, WSTRING locale, int parameter count and parameters (WSTRING name, STRING value,
//     WSTRING type), int parent header count and parent headers (same layout);
//   group: uint next group position, uint first data set position, int data set count, WSTRING name;
//   data set: uint first row position, uint next data set position, WSTRING name, parameters as above,
//     uint column count and columns (WSTRING name, byte type, int size), uint row count; each row holds
//     every column in its size, strings as int length + bytes.
// The data set named "Genotype" gives the entries: column 0 the probe set name, column 1 the call,
// column 2 the confidence and any later column a metric.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.CHPMultiDataData.MultiDataType;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FusionCHPMultiDataData extends FusionCHPData {
	private static final String[] TYPES = {"byte", "ubyte", "short", "ushort", "int", "uint", "float", "text/ascii", "text/plain"};
	private final List<ProbeSetMultiDataGenotypeData> genotypes;

	private FusionCHPMultiDataData(String fileName, List<ProbeSetMultiDataGenotypeData> genotypes) {
		super(fileName);
		this.genotypes = genotypes;
	}

	/** Nothing to register: FusionCHPDataReg knows the layouts the stand-ins read. */
	public static void registerReader() {
	}

	public static FusionCHPMultiDataData fromBase(FusionCHPData chp) {
		return chp instanceof FusionCHPMultiDataData ? (FusionCHPMultiDataData) chp : null;
	}

	public int getEntryCount(MultiDataType type) {
		return genotypes.size();
	}

	public ProbeSetMultiDataGenotypeData getGenotypeEntry(MultiDataType type, int index)
			throws IOException, UnsignedOutOfLimitsException {
		if (index < 0 || index >= genotypes.size())
			throw new UnsignedOutOfLimitsException("No genotype entry " + index);
		return genotypes.get(index);
	}

	/** Null when the file is not a multi-data CHP file with a Genotype data set. */
	static FusionCHPMultiDataData read(String fileName) {
		try {
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(fileName)));
			if (b.get() != 59 || b.get() != 1)
				return null;
			int groups = b.getInt();
			int groupPos = b.getInt();
			if (!string(b).equals("affymetrix-multi-data-type-analysis"))
				return null;
			for (int g = 0; g < groups; g++) {
				b.position(groupPos);
				groupPos = b.getInt();
				int setPos = b.getInt();
				int sets = b.getInt();
				wstring(b);
				for (int s = 0; s < sets; s++) {
					b.position(setPos);
					int rowPos = b.getInt();
					setPos = b.getInt();
					String name = wstring(b);
					skipParameters(b);
					int cols = b.getInt();
					String[] colNames = new String[cols];
					byte[] colTypes = new byte[cols];
					int[] offsets = new int[cols + 1];
					for (int c = 0; c < cols; c++) {
						colNames[c] = wstring(b);
						colTypes[c] = b.get();
						offsets[c + 1] = offsets[c] + b.getInt();
					}
					int rows = b.getInt();
					if (name.equals("Genotype"))
						return new FusionCHPMultiDataData(fileName, genotypes(b, rowPos, rows, colNames, colTypes, offsets));
				}
			}
			return null;
		}
		catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	private static List<ProbeSetMultiDataGenotypeData> genotypes(ByteBuffer b, int rowPos, int rows, String[] colNames,
			byte[] colTypes, int[] offsets) {
		List<ProbeSetMultiDataGenotypeData> result = new ArrayList<>(rows);
		int rowSize = offsets[colNames.length];
		for (int r = 0; r < rows; r++) {
			int pos = rowPos + r * rowSize;
			b.position(pos);
			String name = string(b);
			byte call = b.get(pos + offsets[1]);
			List<ParameterNameValue> metrics = new ArrayList<>();
			for (int c = 3; c < colNames.length; c++)
				metrics.add(new ParameterNameValue(colNames[c], TYPES[colTypes[c]]));
			result.add(new ProbeSetMultiDataGenotypeData(name, call, metrics));
		}
		return result;
	}

	private static void skipParameters(ByteBuffer b) {
		int n = b.getInt();
		for (int i = 0; i < n; i++) {
			wstring(b);
			string(b);
			wstring(b);
		}
	}

	private static String string(ByteBuffer b) {
		byte[] bytes = new byte[b.getInt()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	private static String wstring(ByteBuffer b) {
		byte[] bytes = new byte[2 * b.getInt()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_16BE);
	}
}
