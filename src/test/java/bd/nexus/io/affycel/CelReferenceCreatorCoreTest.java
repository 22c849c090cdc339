/*
 * Builds a CNF reference from a small cohort with CelReferenceCreatorCore.create and checks that
 * the readers use it, that CHP genotype calls stay with the sample of the same name, how EMHelper
 * places cut points between genotype clusters, and that a missing CDF is refused. create takes the
 * CDF, annotation files, folders of CEL and CHP files and an output folder, and returns the CNF
 * zip it writes there, named after the chip. The tests read the b_allele_freq_clusters.dat entry
 * of that zip as raw doubles.
 */
package bd.nexus.io.affycel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipFile;

import legacy.bd.framework.AbsorbingProgressDone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CelReferenceCreatorCoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Netaffx-style annotation for the five probe sets; chromosome names come both with and
	 * without the chr prefix.
	 */
	private static final String ANNOTATION = "#%netaffx-annotation\n"
			+ "\"Probe Set ID\",\"Chromosome\",\"Physical Position\"\n\"SNP_1\",\"1\",\"1000\"\n\"SNP_2\",\"chr2\",\"2000\"\n"
			+ "\"CN_1\",\"1\",\"3000\"\n\"SNP_X\",\"X\",\"4000\"\n\"CN_Y\",\"Y\",\"5000\"\n";

	/** A sample whose SNP_1 probes read a for allele A and b for allele B; the other probe sets are alike in all. */
	private File cel(File dir, String name, float a, float b) throws IOException {
		// Indices 0 and 1 are the A perfect-match cells of SNP_1 and indices 4 and 5 its B cells;
		// index 2 is its mismatch cell, and the remaining cells are the same in every sample.
		return AffyFiles.cel(dir, name, a, a, 20, 0, b, b, 300, 300, 300, 300, 400, 400, 200, 200, 50, 0);
	}

	@Test
	public void aCohortGivesAReferenceTheReadersUse() throws IOException {
		File cels = tmp.newFolder("cels");
		// aa has ten times more A than B, bb the reverse, and ab equal signals, giving one sample
		// per genotype.
		File aa = cel(cels, "aa", 1000, 100), ab = cel(cels, "ab", 550, 550), bb = cel(cels, "bb", 100, 1000);
		File annotation = AffyFiles.write(tmp.newFile("annot.csv"), ANNOTATION);
		File out = tmp.newFolder("out");

		File cnf = CelReferenceCreatorCore.create(AffyFiles.cdf(tmp.getRoot()), Collections.singletonList(annotation),
				Collections.singletonList(cels), out.getPath(), null, new AbsorbingProgressDone());

		// The CNF lands in the given output folder and is named after the chip type of the CDF.
		assertEquals(new File(out, AffyFiles.CHIP + ".cnf"), cnf);
		try (ZipFile zip = new ZipFile(cnf);
				DataInputStream in = new DataInputStream(zip.getInputStream(zip.getEntry("b_allele_freq_clusters.dat")))) {
			// The first three doubles are the AA, AB and BB centres, which must increase.
			double aaCluster = in.readDouble(), abCluster = in.readDouble(), bbCluster = in.readDouble();
			assertTrue(aaCluster + " < " + abCluster + " < " + bbCluster, aaCluster < abCluster && abCluster < bbCluster);
		}
		CelToGenomeDataReader reader = new CelToGenomeDataReader(null);
		// The reader finds the CNF in out by chip type; each sample's B allele frequency on chr1
		// must land at its genotype: 0, 0.5 or 1.
		for (Object[] sampleBaf : new Object[][] {{aa, 0.0}, {ab, 0.5}, {bb, 1.0}})
			assertEquals((Double) sampleBaf[1], (Double) reader.readAsGenomeData((File) sampleBaf[0], out,
					new AbsorbingProgressDone()).second.chroms().apply("chr1").value(0, 2), 1e-6);
	}

	/** The calls of a CHP file without a CEL file ("a0", first by name) are left out, not paired with another sample. */
	@Test
	public void chpCallsStayWithTheirOwnSamples() throws IOException {
		File dir = tmp.newFolder("cels");
		String[] snp1 = {"SNP_1"};
		// a0 has a BB call but no CEL; sorting first by name, it would take aa's place if calls
		// were paired by position.
		for (Object[] sample : new Object[][] {{"a0", GTData.BB}, {"aa", GTData.AA}, {"ab", GTData.AB}, {"bb", GTData.BB}})
			AffyFiles.chp(new File(dir, sample[0] + ".chp"), snp1, new byte[] {(Byte) sample[1]});
		cel(dir, "aa", 1000, 100);
		cel(dir, "ab", 550, 550);
		cel(dir, "bb", 100, 1000);
		File annotation = AffyFiles.write(tmp.newFile("annot.csv"), ANNOTATION);

		File cnf = CelReferenceCreatorCore.create(AffyFiles.cdf(tmp.getRoot()), Collections.singletonList(annotation),
				Collections.singletonList(dir), tmp.getRoot().getPath(), null, new AbsorbingProgressDone());

		try (ZipFile zip = new ZipFile(cnf);
				DataInputStream in = new DataInputStream(zip.getInputStream(zip.getEntry("b_allele_freq_clusters.dat")))) {
			double aaCluster = in.readDouble(), abCluster = in.readDouble(), bbCluster = in.readDouble();
			assertTrue(aaCluster + " < " + abCluster + " < " + bbCluster, aaCluster < abCluster && abCluster < bbCluster);
			// AB sits at exactly 0.5 because ab reads 550 for both alleles and keeps its own AB
			// call.
			assertEquals(0.5, abCluster, 1e-6);
		}
	}

	/** Where a narrow and a wide genotype cluster cross: equal densities at 0.347 between means 0 and 1, variances 0.01 and 0.04. */
	@Test
	public void unequalClustersCrossWhereTheirDensitiesMeet() {
		// Only intersectionPoints is used, so the constructor gets null and an empty array.
		legacy.bd.util.Pair<Double, Double> cuts = new EMHelper(null, new float[0])
				.intersectionPoints(new double[] {0, 1, 2}, new double[] {0.01, 0.04, 0.01});
		// Equating N(0, 0.01) and N(1, 0.04) densities gives 37.5x² + 25x − 13.19 = 0, root
		// 0.3471; the third cluster mirrors the first about 1, so the second cut is 2 − 0.3471.
		assertEquals(0.3471, cuts.first, 1e-4);
		assertEquals(1.6529, cuts.second, 1e-4);
	}

	@Test
	public void aMissingCdfIsRefused() {
		// A CDF path that does not exist is refused even though every other input is empty.
		assertThrows(IllegalArgumentException.class, () -> CelReferenceCreatorCore.create(new File(tmp.getRoot(), "none.cdf"),
				Collections.emptyList(), Collections.emptyList(), null, null, new AbsorbingProgressDone()));
	}
}
