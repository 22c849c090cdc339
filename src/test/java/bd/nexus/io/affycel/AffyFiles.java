package bd.nexus.io.affycel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Small test inputs: a text CDF of a 4x4 chip with five probe sets and text CEL files (version 3)
 * of that chip.
 */
public class AffyFiles {
	public static final String CHIP = "TestChip";

	/**
	 * Probe sets, each cell "x y" plus P (perfect match) or M (mismatch), group A then group B:
	 * SNP_1, SNP_2 and SNP_X have both groups, CN_1 and CN_Y only A. Cells (3,0) and (3,3) are in
	 * no probe set.
	 */
	public static File cdf(File dir) throws IOException {
		StringBuilder s = new StringBuilder("[CDF]\nVersion=GC3.0\n\n[Chip]\nName=" + CHIP + "\nRows=4\nCols=4\nNumberOfUnits=5\n\n");
		unit(s, 1, "SNP_1", "0 0 P;1 0 P;2 0 M", "0 1 P;1 1 P");
		unit(s, 2, "SNP_2", "2 1 P;3 1 P", "0 2 P;1 2 P");
		unit(s, 3, "CN_1", "2 2 P;3 2 P");
		unit(s, 4, "SNP_X", "0 3 P", "1 3 P");
		unit(s, 5, "CN_Y", "2 3 P");
		return write(new File(dir, CHIP + ".cdf"), s);
	}

	private static void unit(StringBuilder s, int n, String name, String... blocks) {
		s.append("[Unit").append(n).append("]\nName=").append(name).append("\nNumberBlocks=").append(blocks.length).append("\n\n");
		for (int b = 0; b < blocks.length; b++) {
			s.append("[Unit").append(n).append("_Block").append(b + 1).append("]\nName=").append(name)
					.append("\nCellHeader=X\tY\tPROBE\tFEAT\tQUAL\tEXPOS\tPOS\tCBASE\tPBASE\tTBASE\tATOM\tINDEX\n");
			String[] cells = blocks[b].split(";");
			for (int c = 0; c < cells.length; c++) {
				String[] f = cells[c].split(" ");
				// PBASE T against TBASE A is a perfect match, A against A a mismatch
				s.append("Cell").append(c + 1).append('=').append(f[0]).append('\t').append(f[1])
						.append("\tN\tcontrol\t\t0\t13\tA\t").append(f[2].equals("P") ? 'T' : 'A').append("\tA\t0\t0\n");
			}
			s.append('\n');
		}
	}

	/** A CEL of the chip; values[y * 4 + x] is the intensity of cell (x, y). */
	public static File cel(File dir, String name, float... values) throws IOException {
		StringBuilder s = new StringBuilder("[CEL]\nVersion=3\n\n[HEADER]\nCols=4\nRows=4\n"
				+ "DatHeader=[0..46001]  " + name + ":CLS=4 RWS=4 XIN=1 YIN=1 VE=17 2.0 01/02/24 10:00:00 \u0014 \u0014 " + CHIP + ".1sq \u0014 \u0014\n"
				+ "Algorithm=Percentile\n\n[INTENSITY]\nNumberCells=16\nCellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n");
		for (int i = 0; i < values.length; i++)
			s.append(i % 4).append('\t').append(i / 4).append('\t').append(values[i]).append("\t1.0\t16\n");
		s.append("\n[MASKS]\nNumberCells=0\nCellHeader=X\tY\n\n[OUTLIERS]\nNumberCells=0\nCellHeader=X\tY\n");
		return write(new File(dir, name + ".CEL"), s);
	}

	public static File write(File f, CharSequence text) throws IOException {
		Files.write(f.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/**
	 * A multi-data CHP file in the generic layout: a MultiData group whose Genotype data set holds
	 * ProbeSetName, Call, Confidence and a Signal metric; written to f.
	 */
	public static File chp(File f, String[] names, byte[] calls) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(1024);
		b.put((byte) 59).put((byte) 1).putInt(1).putInt(0);
		string(b, "affymetrix-multi-data-type-analysis");
		string(b, "0");
		wstring(b, "");
		wstring(b, "en-US");
		b.putInt(0).putInt(0); // no parameters, no parent headers
		int group = b.position();
		b.putInt(6, group);
		b.putInt(0).putInt(0).putInt(1);
		wstring(b, "MultiData");
		int set = b.position();
		b.putInt(group + 4, set);
		b.putInt(0).putInt(0);
		wstring(b, "Genotype");
		b.putInt(0).putInt(4);
		column(b, "ProbeSetName", 7, 12);
		column(b, "Call", 1, 1);
		column(b, "Confidence", 6, 4);
		column(b, "Signal", 6, 4);
		b.putInt(names.length);
		b.putInt(set, b.position());
		for (int i = 0; i < names.length; i++) {
			int row = b.position();
			string(b, names[i]);
			b.position(row + 12);
			b.put(calls[i]).putFloat(0.01f).putFloat(1000f);
		}
		b.putInt(set + 4, b.position());
		Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
		return f;
	}

	private static void column(ByteBuffer b, String name, int type, int size) {
		wstring(b, name);
		b.put((byte) type).putInt(size);
	}

	private static void string(ByteBuffer b, String s) {
		b.putInt(s.length()).put(s.getBytes(StandardCharsets.US_ASCII));
	}

	private static void wstring(ByteBuffer b, String s) {
		b.putInt(s.length()).put(s.getBytes(StandardCharsets.UTF_16BE));
	}
}
