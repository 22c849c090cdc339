/*
 * Tests the reader against a small HDF5 resource. One compound data set is dumped to a
 * tab-separated file with a header line, and the gender is read from the key/value data set. A
 * missing data set, or a file that isn't HDF5, raises CompletionException with a message naming
 * it.
 */
package bd.nexus.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import legacy.bd.util.CompletionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * oncoscan.cnchp.h5 (made with h5py) holds the compound data sets /ProbeSets/CopyNumber
 * (ProbeSetName, Chromosome int16, Position int32, Log2Ratio float32) and /Dset_IO_HDF5_Gdh/_&keyvals
 * (key, value).
 */
public class AffyOncoScanV3ReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolved relative to this test class's package.
	 */
	private final String h5 = getClass().getResource("oncoscan.cnchp.h5").getPath();

	@Test
	public void aCompoundDataSetIsWrittenAsTsv() throws IOException {
		File tsv = tmp.newFile("cn.tsv");
		// An empty return goes with success. The values are written as stored: chromosome 23 isn't
		// remapped, and float 1 prints as 1.0.
		assertEquals("", new AffyOncoScanV3Reader().readDataSet(h5, "/ProbeSets/CopyNumber", tsv));
		assertEquals(Arrays.asList("ProbeSetName\tChromosome\tPosition\tLog2Ratio", "C-1\t1\t1000\t0.25",
				"C-2\t23\t2000\t-0.5", "S-3\t24\t3000\t1.0"), Files.readAllLines(tsv.toPath()));
	}

	@Test
	public void theGenderComesFromTheKeyvals() {
		assertEquals("female", new AffyOncoScanV3Reader().readGender(h5));
	}

	@Test
	public void aMissingDataSetOrACorruptFileIsReported() throws IOException {
		File tsv = tmp.newFile("x.tsv");
		CompletionException missing = assertThrows(CompletionException.class,
				() -> new AffyOncoScanV3Reader().readDataSet(h5, "/ProbeSets/AllelePeaks", tsv));
		// Checks that the text contains the data set name rather than matching it exactly, since
		// the full message may carry more text.
		assertTrue(missing.getMessage().contains("/ProbeSets/AllelePeaks was not found"));
		File corrupt = tmp.newFile("corrupt.cnchp");
		Files.write(corrupt.toPath(), "not an HDF5 file".getBytes());
		CompletionException failed = assertThrows(CompletionException.class,
				() -> new AffyOncoScanV3Reader().readGender(corrupt.getPath()));
		// A file that fails to open as HDF5 gives a message beginning with "Opening of" and the
		// path.
		assertTrue(failed.getMessage().startsWith("Opening of " + corrupt.getPath()));
	}
}
