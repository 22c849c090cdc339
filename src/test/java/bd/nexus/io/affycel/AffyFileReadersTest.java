package bd.nexus.io.affycel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import legacy.bd.util.CompletionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class AffyFileReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 16 cells, fewer than 100. */
	private static final float[] CELLS = {300, 300, 50, 0, 100, 100, 200, 200, 200, 200, 400, 400, 100, 100, 100, 0};

	@Test
	public void celHeaderAndCelDataMainsPrintTheChipType() throws IOException {
		File cel = AffyFiles.cel(tmp.getRoot(), "s1", CELLS);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CelHeader.main(new String[] {cel.getPath()});
			CelData.main(new String[] {cel.getPath()});
		}
		finally {
			System.setOut(out);
		}
		assertEquals(2, printed.toString().split("chip type = " + AffyFiles.CHIP, -1).length - 1);
		CelData data = new CelData(cel);
		assertEquals(4, data.cols);
		assertEquals(400.0, data.value(3, 2), 0);
	}

	@Test
	public void cdfDataKeepsThePerfectMatchCellsOfGroupsAAndB() throws IOException {
		CDFData cdf = new CDFData(AffyFiles.cdf(tmp.getRoot()));
		assertEquals(Arrays.asList("SNP_1", "SNP_2", "CN_1", "SNP_X", "CN_Y"), cdf.probeSetNames);
		assertArrayEquals(new int[] {0, 1}, cdf.perfectMatchProbesA.get(0));
		assertArrayEquals(new int[] {4, 5}, cdf.perfectMatchProbesB.get(0));
		assertTrue(cdf.isSnp(3));
		assertFalse(cdf.isSnp(2));
	}

	@Test
	public void gtDataReadsTheCallsOfAMultiDataChp() throws IOException {
		CDFData cdf = new CDFData(AffyFiles.cdf(tmp.getRoot()));
		GTData gt = new GTData(chp(new String[] {"SNP_2", "SNP_1"}, new byte[] {GTData.AB, GTData.NO_CALL}), cdf);
		assertArrayEquals(new String[] {"SNP_2", "SNP_1"}, gt.names);
		assertArrayEquals(new byte[] {GTData.AB, GTData.NO_CALL}, gt.calls);
	}

	@Test
	public void unreadableFilesGiveCompletionExceptions() throws IOException {
		File bad = AffyFiles.write(tmp.newFile("bad.CEL"), "not an Affymetrix file\n");
		for (ThrowingRunnable r : new ThrowingRunnable[] {() -> new CelHeader(bad), () -> new CelData(bad),
				() -> new CDFData(bad), () -> new GTData(bad, null), () -> new GTData(new File(bad + ".chp"), null)})
			assertThrows(CompletionException.class, r);
	}

	/**
	 * A multi-data CHP file in the generic layout: a MultiData group whose Genotype data set holds
	 * ProbeSetName, Call, Confidence and a Signal metric.
	 */
	private File chp(String[] names, byte[] calls) throws IOException {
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
		File f = tmp.newFile("s1.chp");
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
