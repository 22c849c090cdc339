/*
 * Tests that the loader reads a sample's raw.txt probe table and raw_snps.txt table out of a
 * DataStore into three genomes: the requested value column, BAF and allelic difference. sample()
 * stores both texts as files of sample s1 and returns a Sample over that store. The first test
 * checks the chromosome mapping and how SNP rows are joined to probe positions. The second checks
 * the message given when a column is missing.
 */
package bd.nexus.readers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bd.common.io.Outputable$;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.FileReference;
import bd.dbentities.core.LPath;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.domainentities.core.StoredEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.StreamSupport;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Triple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.collection.JavaConverters;

public class AffyOncoScanV3LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Can run only once per test, because TemporaryFolder's newFolder and newFile refuse a name
	 * that already exists.
	 */
	private Sample sample(String raw, String rawSnps) throws IOException {
		DataStore store = new DataStore(tmp.newFolder("store"));
		String[][] files = {{"raw.txt", raw}, {"raw_snps.txt", rawSnps}};
		for (String[] file : files) {
			File f = tmp.newFile(file[0]);
			Files.write(f.toPath(), file[1].getBytes());
			// Stores each text under the sample's files path, which is built from the Scala
			// constants. The loader finds both files there by name.
			store.store(new LPath(JavaConverters.asScalaBuffer(Arrays.asList(Sample.SAMPLES(), "s1", DNASampleData.KEY(),
					StoredEntity.FILES(), file[0])).toSeq()), Outputable$.MODULE$.toOutputable(f), FileReference.SYS());
		}
		return new Sample(store, "s1");
	}

	@Test
	public void snpRowsTakeThePositionOfTheirProbe() throws Exception {
		// Raw chromosomes 1, 24 and 25 come back as indices 0, 22 and 23, as the check two lines
		// down shows.
		Sample sample = sample("ProbeSetName\tChromosome\tPosition\tLog2Ratio\nC-1\t1\t1000\t0.25\nS-2\t24\t2000\t-0.5\nS-3\t25\t3000\t1\n",
				"ProbeSetName\tBAF\tAllelicDifference\nS-2\t0.5\t0.1\nS-3\tNaN\t0.2\nS-9\t0.3\t0\n");
		Triple<ValuedGenome<Double>, ValuedGenome<Double>, ValuedGenome<Double>> probes =
				new AffyOncoScanV3Loader(sample, "Log2Ratio").loadProbes(null);
		assertArrayEquals(new double[] {0.25, -0.5, 1}, ValuedRegionLists.extractDoubleValues(probes.first.allRegions()), 0);
		assertArrayEquals(new int[] {0, 22, 23}, StreamSupport.stream(probes.first.allRegions().spliterator(), false)
				.mapToInt(ValuedRegion::chromosome).toArray());
		ValuedRegion<Double> baf = probes.second.allRegions().get(0);
		// Packs one row of facts into a list: the BAF genome holds 1 region, on chromosome 22,
		// starting at 2000 (taken from S-2's probe row), with value 0.5. S-3, whose BAF is NaN,
		// and S-9, which has no probe row, appear in neither the BAF nor the allelic difference
		// genome.
		assertEquals(Arrays.asList(1, 22, 2000.0, 0.5), Arrays.asList(probes.second.allRegions().size(), baf.chromosome(), baf.start(), baf.getValue()));
		assertArrayEquals(new double[] {0.1}, ValuedRegionLists.extractDoubleValues(probes.third.allRegions()), 0);
	}

	@Test
	public void aMissingColumnIsReported() throws Exception {
		Sample sample = sample("ProbeSetName\tChromosome\tPosition\n", "ProbeSetName\tBAF\tAllelicDifference\n");
		DataCheckException e = assertThrows(DataCheckException.class, () -> new AffyOncoScanV3Loader(sample, "Log2Ratio").loadProbes(null));
		// The message names the file, the sample and the requested column.
		assertEquals("raw.txt of s1 doesn't contain column Log2Ratio", e.getMessage());
	}
}
