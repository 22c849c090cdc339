/*
 * Writes three region lists for build t2 and reads them by name through the converter. It checks
 * that a list loads, and that two rows sharing an annotation pair up as a fusion. It also checks
 * that an annotation with three rows is rejected, an unknown name fails, and a list that fails to
 * load ends in the timeout.
 */
package bd.nexus.eventautomaticclassification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.nexus.RegionManager;
import bd.nexus.RegionTestFiles;

import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import scala.Tuple2;

public class RegionListNameToValuedGenomeConverterImplTest {
    @Test
    public void regionListsAndFusionsByName() throws Exception {
        String header = "chrom\tstart\tend\tannotation\n";
        // Both rows are annotated BCR-ABL1; the chr2 row is written first.
        RegionTestFiles.writeRegions("t2", "Fusions", header + "chr2\t30\t40\tBCR-ABL1\nchr1\t10\t20\tBCR-ABL1\n");
        RegionTestFiles.writeRegions("t2", "Three ends", header + "chr1\t1\t2\tX\nchr1\t3\t4\tX\nchr2\t5\t6\tX\n");
        // A colour value of 300 is outside 0..255, so this list fails to load.
        RegionTestFiles.writeRegions("t2", "Bad colour", "chrom\tstart\tend\tcolor\nchr1\t1\t2\t[300,0,0]\n");
        // 1000 is the wait in ms, which appears in the timeout message below.
        RegionListNameToValuedGenomeConverterImpl byName =
                new RegionListNameToValuedGenomeConverterImpl(new RegionManager(), RegionTestFiles.organism("t2"), 1000);

        assertEquals(2, byName.getValuedGenome("Fusions").allRegions().size());
        Tuple2<ChromosomeRegion, ChromosomeRegion> fusion = byName.getFusionList("Fusions").fusions().apply("BCR-ABL1");
        // The fusion's first end is the chr1 row, though that row was written second.
        assertEquals("chr1:10-20 chr2:30-40", fusion._1() + " " + fusion._2());

        IllegalArgumentException three = assertThrows(IllegalArgumentException.class, () -> byName.getFusionList("Three ends"));
        assertTrue(three.getMessage(), three.getMessage().contains("found 3: X"));
        // A name with no list throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> byName.loadRegionsByName("Missing"));
        // a failed load never answers: the wait ends in the timeout
        RuntimeException bad = assertThrows(RuntimeException.class, () -> byName.loadRegionsByName("Bad colour"));
        assertEquals("Timeout (1000 ms) while waiting for region 'Bad colour'.", bad.getMessage());
    }
}
