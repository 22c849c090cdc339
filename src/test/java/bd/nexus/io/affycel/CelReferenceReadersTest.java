/*
 * Checks the readers that turn a CEL file into log2 ratios and normalized B allele frequencies
 * against a hand-built CNF reference: CelToGenomeDataReader, CelToFastGenomeReader and a
 * CelReference that is served the reference as a stream. reference() writes the zip entries a
 * reader expects, with values picked so that quantile normalization and probe effects change
 * nothing and every result can be traced by hand from CELLS. The mirrored-cluster test reruns the
 * two reader tests on the same instance after changing firstAa.
 */
package bd.nexus.io.affycel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.collections.genome.GenomeData;
import bd.common.genome.fast.FloatValRegionList;
import bd.common.genome.fast.ValuedGenome;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CelReferenceReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Medians: SNP_1 A 300 B 100, SNP_2 A 200 B 200, CN_1 400, SNP_X A 100 B 100, CN_Y 100. */
	private static final float[] CELLS = {300, 300, 50, 0, 100, 100, 200, 200, 200, 200, 400, 400, 100, 100, 100, 0};

	/**
	 * AA centre written for the first SNP; JUnit makes a new instance per test, so it is 0.1
	 * unless a test sets it first.
	 */
	private double firstAa = 0.1;

	/**
	 * The reference of the test chip: the profile is the sorted autosomal probe values of CELLS, so
	 * quantile normalization keeps them; no probe effects; reference intensities giving log2 ratios
	 * 1, 0, 0, -1, 0; B allele clusters firstAa (for SNP_1), 0.5, 0.9, else 0.1, 0.5, 0.9. SNP_2 is
	 * on "chr2", the others on names without the chr prefix; probe set i starts and ends at
	 * 1000 * (i + 1).
	 */
	private File reference() throws IOException {
		File f = new File(tmp.getRoot(), AffyFiles.CHIP + ".cnf");
		// The DataOutputStream wraps the zip stream, so each write lands in the entry opened last;
		// closing it also closes the zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)); DataOutputStream out = new DataOutputStream(zip)) {
			zip.putNextEntry(new ZipEntry("probeset_definitions.dat"));
			new CDFData(AffyFiles.cdf(tmp.getRoot())).serialize(out);
			zip.putNextEntry(new ZipEntry("chromosome_regions.dat"));
			String[] chroms = {"1", "chr2", "1", "X", "Y"};
			out.writeInt(chroms.length);
			for (int i = 0; i < chroms.length; i++) {
				out.writeUTF(chroms[i]);
				// Start and end are equal, so each probe set is a single point at 1000, 2000,
				// 3000, 4000 and 5000.
				out.writeDouble(1000 * (i + 1));
				out.writeDouble(1000 * (i + 1));
			}
			// Ten values: the four SNP_1 cells, the four SNP_2 cells and the two CN_1 cells,
			// sorted.
			floats(zip, out, "profile.dat", 100, 100, 200, 200, 200, 200, 300, 300, 400, 400);
			// One zero per perfect-match cell: 4 + 4 + 2 + 2 + 1 = 13.
			floats(zip, out, "probe_effects.dat", new float[13]);
			// The A plus B medians, 400, 400, 400 and 200, and CN_Y's 100 against these give log2
			// ratios 1, 0, 0, −1 and 0.
			floats(zip, out, "probeset_intensities.dat", 200, 400, 400, 400, 100);
			zip.putNextEntry(new ZipEntry("b_allele_freq_clusters.dat"));
			// One AA, AB, BB triple per SNP probe set; only the first takes firstAa.
			for (int i = 0; i < 3; i++) {
				out.writeDouble(i == 0 ? firstAa : 0.1);
				out.writeDouble(0.5);
				out.writeDouble(0.9);
			}
		}
		return f;
	}

	/**
	 * Writes an entry as a count followed by the floats.
	 */
	private static void floats(ZipOutputStream zip, DataOutputStream out, String entry, float... values) throws IOException {
		zip.putNextEntry(new ZipEntry(entry));
		out.writeInt(values.length);
		for (float v : values)
			out.writeFloat(v);
	}

	@Test
	public void readersGiveLog2RatiosAndNormalizedBAlleleFrequencies() throws IOException {
		reference();
		File cel = AffyFiles.cel(tmp.getRoot(), "s1", CELLS);
		Pair<GenomeData, GenomeData> gd = new CelToGenomeDataReader(null).readAsGenomeData(cel, tmp.getRoot(), new AbsorbingProgressDone());
		assertEquals(1.0, (Double) gd.first.chroms().apply("chr1").value(0, 2), 1e-6);
		assertEquals(0.0, (Double) gd.first.chroms().apply("chr2").value(0, 2), 1e-6);
		assertEquals(-1.0, (Double) gd.first.chroms().apply("chrX").value(0, 2), 1e-6);
		// SNP_1's raw 100/400 = 0.25 lies between AA 0.1 and AB 0.5 and maps to 0.5 × (0.25 −
		// 0.1)/(0.5 − 0.1) = 0.1875.
		assertEquals(0.1875, (Double) gd.second.chroms().apply("chr1").value(0, 2), 1e-6);
		// SNPs sit on 1, chr2 and X, so three chromosomes carry B allele frequencies.
		assertEquals(3, gd.second.size());

		Pair<ValuedGenome<FloatValRegionList>, ValuedGenome<FloatValRegionList>> fast =
				new CelToFastGenomeReader().readFastGenomeData(cel, tmp.getRoot(), new AbsorbingProgressDone());
		// chr1 holds SNP_1 and CN_1, in position order.
		assertArrayEquals(new float[] {1, 0}, fast.first.get(0).values, 1e-6f);
		// chr2's only probe set, SNP_2, starts at 2000.
		assertArrayEquals(new int[] {2000}, fast.first.get(1).starts);
		// CN_1 has no B group, so chr1 has a single B allele frequency.
		assertArrayEquals(new float[] {0.1875f}, fast.second.get(0).values, 1e-6f);
	}

	@Test
	public void celReferenceProcessesAndSplitsAgainstTheStreamItIsGiven() throws IOException {
		File ref = reference();
		File cel = AffyFiles.cel(tmp.getRoot(), "s1", CELLS);
		File cytoband = AffyFiles.write(tmp.newFile("cytoband.txt"), "chr1\t0\t9000\tp1\tgneg\nchr2\t0\t9000\tp1\tgneg\n"
				+ "chrX\t0\t9000\tp1\tgneg\nchrY\t0\t9000\tp1\tgneg\n");
		OrganismInfo org = new SimpleOrganismInfo("human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband));
		// Serves the CNF bytes named by chip type from the folder of ref; the I/O failure is
		// rethrown unchecked because the method declares no checked exception.
		CelReference reference = new CelReference() {
			public ByteArrayInputStream getReferenceInputStream(String chipType) {
				try {
					return new ByteArrayInputStream(Files.readAllBytes(new File(ref.getParent(), chipType + ".cnf").toPath()));
				}
				catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}
		};
		Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> cnSnp = reference.process(org, cel, new AbsorbingProgressDone());
		// All five probe sets in probe set order.
		assertArrayEquals(new double[] {1, 0, 0, -1, 0}, ValuedRegionLists.extractDoubleValues(cnSnp.first), 1e-6);
		// SNP_2 and SNP_X both read A equal to B, so each gives 0.5.
		assertArrayEquals(new double[] {0.1875, 0.5, 0.5}, ValuedRegionLists.extractDoubleValues(cnSnp.second), 1e-6);
		Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> split = reference.splitCNAndSnpData(org, cel);
		// The first list holds the copy-number-only probe sets, CN_1 and CN_Y.
		assertArrayEquals(new double[] {0, 0}, ValuedRegionLists.extractDoubleValues(split.first), 1e-6);
		// The second list holds the SNP probe sets, SNP_1, SNP_2 and SNP_X.
		assertArrayEquals(new double[] {1, 0, -1}, ValuedRegionLists.extractDoubleValues(split.second), 1e-6);
	}

	/** A missing AA cluster is mirrored about AB, 0.9 about 0.5 giving 0.1, so every reader keeps 0.1875. */
	@Test
	public void aMissingAaClusterIsMirroredAboutAb() throws IOException {
		firstAa = Double.NaN;
		// Both calls rewrite the CNF and the CEL in the same temporary folder, so each sees the
		// NaN.
		readersGiveLog2RatiosAndNormalizedBAlleleFrequencies();
		celReferenceProcessesAndSplitsAgainstTheStreamItIsGiven();
	}

	@Test
	public void aChipTypeWithoutReferenceIsReported() throws IOException {
		File cel = AffyFiles.cel(tmp.getRoot(), "s1", CELLS);
		// No CNF is written in this test, so the chip type has no reference.
		CompletionException e = assertThrows(CompletionException.class,
				() -> new CelToFastGenomeReader().readFastGenomeData(cel, tmp.getRoot(), new AbsorbingProgressDone()));
		assertTrue(e.getMessage().contains("No reference file for chip type " + AffyFiles.CHIP));
	}
}
