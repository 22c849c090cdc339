/*
 * Exercises the Affymetrix readers on the small text CEL, text CDF and binary multi-data CHP files
 * that AffyFiles writes into a temporary folder. CelHeader and CelData read a CEL, CDFData a CDF,
 * and GTData a CHP matched against a CDFData; every reader is also fed a file that is not an
 * Affymetrix file, or a path that does not exist, and must throw CompletionException. Cell values
 * are laid out as values[y * 4 + x].
 */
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
		// System.out is swapped to capture what the two main methods print and is put back in
		// finally even if one of them throws.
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
		// Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts every
		// printed chip-type line: one per main.
		assertEquals(2, printed.toString().split("chip type = " + AffyFiles.CHIP, -1).length - 1);
		CelData data = new CelData(cel);
		assertEquals(4, data.cols);
		// Cell (3, 2) is index 2 * 4 + 3 = 11 of CELLS, which holds 400.
		assertEquals(400.0, data.value(3, 2), 0);
	}

	@Test
	public void cdfDataKeepsThePerfectMatchCellsOfGroupsAAndB() throws IOException {
		CDFData cdf = new CDFData(AffyFiles.cdf(tmp.getRoot()));
		assertEquals(Arrays.asList("SNP_1", "SNP_2", "CN_1", "SNP_X", "CN_Y"), cdf.probeSetNames);
		// SNP_1 group A has perfect-match cells (0,0) and (1,0), indices 0 and 1; its mismatch
		// cell (2,0) is left out.
		assertArrayEquals(new int[] {0, 1}, cdf.perfectMatchProbesA.get(0));
		// Group B cells (0,1) and (1,1) are indices 4 and 5.
		assertArrayEquals(new int[] {4, 5}, cdf.perfectMatchProbesB.get(0));
		// Probe set 3 is SNP_X, which has a B group; probe set 2, CN_1, has only an A group.
		assertTrue(cdf.isSnp(3));
		assertFalse(cdf.isSnp(2));
	}

	@Test
	public void gtDataReadsTheCallsOfAMultiDataChp() throws IOException {
		CDFData cdf = new CDFData(AffyFiles.cdf(tmp.getRoot()));
		// Names and calls come back in the CHP's own row order, not the CDF's probe set order.
		GTData gt = new GTData(AffyFiles.chp(tmp.newFile("s1.chp"), new String[] {"SNP_2", "SNP_1"}, new byte[] {GTData.AB, GTData.NO_CALL}), cdf);
		assertArrayEquals(new String[] {"SNP_2", "SNP_1"}, gt.names);
		assertArrayEquals(new byte[] {GTData.AB, GTData.NO_CALL}, gt.calls);
	}

	@Test
	public void unreadableFilesGiveCompletionExceptions() throws IOException {
		File bad = AffyFiles.write(tmp.newFile("bad.CEL"), "not an Affymetrix file\n");
		// The last case points at bad.CEL.chp, which is never written, so a missing file is
		// refused as well as a wrong one.
		for (ThrowingRunnable r : new ThrowingRunnable[] {() -> new CelHeader(bad), () -> new CelData(bad),
				() -> new CDFData(bad), () -> new GTData(bad, null), () -> new GTData(new File(bad + ".chp"), null)})
			assertThrows(CompletionException.class, r);
	}
}
