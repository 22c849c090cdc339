/*
 * Exercises region loading through RegionManager. A region list written to the system data store
 * is read synchronously and then asynchronously, with its colours, links and annotations. CNVs
 * come from the DGV file, with cnvs.txt used when that file is absent. CNVLoader's annotation
 * table reads DGV columns by header name. Each test builds a new manager over the shared test user
 * directories.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.domainentities.newregions.RegionFile;

import java.awt.Color;
import java.io.StringReader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.io.FileFormatException;
import legacy.bd.util.CompletionException;

public class RegionManagerTest {
    /**
     * One tab-separated DGV row: esv1 on chromosome 1 from 100 to 200, 0 observed gains and 3
     * losses, PubMed id 123 and sample size 100.
     */
    private static final String DGV = "variantaccession\tchr\tstart\tend\tvarianttype\treference\tmethod\tobservedgains"
            + "\tobservedlosses\tpubmedid\tsamplesize\nesv1\t1\t100\t200\tCNV\tSmith\tSNP array\t0\t3\t123\t100\n";

    @Test
    public void regionListsLoadSyncAndAsyncWithTheirColours() throws Exception {
        OrganismInfo org = RegionTestFiles.organism("t1");
        // chr3 is not a chromosome of the organism
        RegionTestFiles.writeRegions("t1", "Genes", "chrom\tstart\tend\tannotation\tcolor\tlink\n"
                + "chr1\t100\t200\tA\t[255,0,0]\thttp://a\nchr3\t1\t2\tX\t\t\nchr2\t300\t400\tB\t\t\n");
        RegionManager rm = new RegionManager();
        RegionFile genes = rm.getRegionFiles("Human", "t1")[0];
        assertEquals("Human/t1/Genes", RegionManager.getFullName(rm.getRegionLists("Human", "t1")[0]));
        ValuedGenome<RegionManager.RegionValue> vg = rm.getRegionSynchronous(org, genes);
        // Three rows were written, but the chr3 row is dropped, which leaves 2 regions.
        assertEquals(2, vg.allRegions().size());
        RegionManager.RegionValue a = vg.get("chr1").get(0).getValue();
        // The colour [255,0,0] parses to red, while the chr2 row with an empty colour comes out
        // black.
        assertEquals(Color.RED, a.getColor());
        assertEquals("http://a", a.getURL());
        // The header has no event column, so the event reads as the empty string.
        assertEquals("", a.getEvent());
        assertEquals(Color.BLACK, vg.get("chr2").get(0).getValue().getColor());
        // The synchronous load also caches the genome under its short name, so the cached entry is
        // the same object.
        assertSame(vg, rm.getLoadedRegionList("Genes").second);

        // Invalidation drops the cached genome, so the next request loads it again and yields a
        // new object.
        rm.invalidate(genes.fullName());
        BlockingQueue<ValuedGenome<RegionManager.RegionValue>> loaded = new ArrayBlockingQueue<>(1);
        // a callback that asks for the same list again is answered too
        rm.getRegion(org, genes, g -> {
            rm.getRegion(org, genes, h -> {
                loaded.add(h);
                return null;
            });
            return null;
        });
        // The wait is at most 10 s; on timeout poll gives null and the annotation lookup below
        // fails.
        ValuedGenome<RegionManager.RegionValue> again = loaded.poll(10, TimeUnit.SECONDS);
        assertNotSame(vg, again);
        assertEquals("B", again.get("chr2").get(0).getValue().getAnnotation());
    }

    @Test
    public void dgvCnvsFallBackToTheOlderFile() throws Exception {
        TestUserDirs.writeResource("Organisms/Human/t1/DGV_variants.txt", DGV);
        TestUserDirs.writeResource("Organisms/Human/t2/cnvs.txt", "Chr\tStart\tEnd\tVariationType\tGain\nchr2\t5\t50\tCopyNumber\t2\n");
        RegionManager rm = new RegionManager();
        // t1 has a DGV file, so its Loss is the observedlosses value 3. t2 has only cnvs.txt,
        // whose Gain column gives 2.
        assertEquals("3", rm.getCNVs(RegionTestFiles.organism("t1")).valuedGenome().get("chr1").get(0).getValue().getAnnotation("Loss"));
        assertEquals("2", rm.getCNVs(RegionTestFiles.organism("t2")).valuedGenome().get("chr2").get(0).getValue().getAnnotation("Gain"));
        // t3 has neither file, and the error message names the fallback cnvs.txt.
        CompletionException none = assertThrows(CompletionException.class, () -> rm.getCNVs(RegionTestFiles.organism("t3")));
        assertTrue(none.getMessage(), none.getMessage().contains("cnvs.txt"));
    }

    @Test
    public void cnvAnnotationTableReadsColumnsByName() throws Exception {
        OrganismInfo org = RegionTestFiles.organism("t1");
        TestUserDirs.writeResource("Organisms/Human/t1/DGV_variants.txt", DGV);
        CNVLoader.ExplicitAnnotationMap.Creator<ChromosomeRegion> creator = new CNVLoader.ExplicitAnnotationMap.Creator<>(org, false);
        ValuedGenome<String> cnvs = CNVLoader.load(org, creator, "DGV_variants.txt");
        assertEquals("CNV", cnvs.get("chr1").get(0).getValue());
        CNVLoader.CnvAnnotTableModel table = new CNVLoader.CnvAnnotTableModel(creator.create(), cnvs.get("chr1"));
        // Columns are found by name, not position; sample size comes back typed Integer and PubMed
        // id as a String.
        int size = table.getColumnIndex(CNVLoader.CnvAnnotTableModel.SAMPLE_SIZE);
        int pubmed = table.getColumnIndex(CNVLoader.CnvAnnotTableModel.PUBMED_ID);
        assertEquals(Integer.class, table.getColumnClass(size));
        assertEquals(100, table.getValueAt(0, size));
        assertEquals(String.class, table.getColumnClass(pubmed));
        assertEquals("123", table.getValueAt(0, pubmed));

        // A file whose header lacks VariationType is rejected with an error naming that column.
        FileFormatException bad = assertThrows(FileFormatException.class, () -> new CNVLoader(org).loadCNVs(
                new StringReader("Chr\tStart\tEnd\nchr1\t1\t2\n"), new CNVLoader.ExplicitAnnotationMap.Creator<ChromosomeRegion>(org, false)));
        assertTrue(bad.getMessage(), bad.getMessage().contains("VariationType"));
    }
}
