/*
 * Computes 1 kb read-depth bins from a small coordinate-sorted BAM found through the sample's data
 * store and stores them with both the NGS and the OGM storer. The NGS storer computes and stores
 * the bins; the OGM storer is handed those same bins and stores its own copy. The stored IVG is
 * read back with GenomeIvgParser and compared bin by bin, and the two stored files must match byte
 * for byte.
 */
package bd.nexus.io.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.LPath;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.Sample;
import bd.nexus.io.indexed.GenomeIvgParser;
import bd.nexus.operations.bam.BamTestFiles;

import htsjdk.samtools.SAMFileHeader.SortOrder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** M4: read depth in 1 kb bins from a sample's BAM, stored as IVG on the sample (NGS and OGM). */
public class NgsBamDepthStorerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesBinnedDepthThatReadsBack() throws IOException {
        // An organism with chromosomes of 3500 and 2000 bases.
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 3500, 2000);
        // Each pair is a chromosome index and a read start.
        File bam = BamTestFiles.write(tmp.newFile("s.bam"), BamTestFiles.header(organism, SortOrder.coordinate),
                Arrays.asList(new int[] {0, 1}, new int[] {0, 51}, new int[] {0, 951}, new int[] {0, 2001},
                        new int[] {0, 3401}, new int[] {1, 1901}), null);
        File root = tmp.newFolder();
        DataStore store = new DataStore(root);
        // computeDepthBins is given no BAM, so this key is how the sample points to it.
        store.update(LPath.toLPath("samples:s1:dna:bam:file_uri"), bam.toURI().toString());
        Sample sample = new Sample(store, "s1");

        // Try-with-resources closes both storers, including when an assertion inside fails.
        try (NgsBamDepthStorer storer = new NgsBamDepthStorer(sample); OgmBamDepthStorer ogmStorer = new OgmBamDepthStorer(sample)) {
            // The opener turns the stored URI into a file stream.
            storer.computeDepthBins(organism, null, uri -> Files.newInputStream(Paths.get(uri.getUri())));
            assertSame(organism, storer.depthBins.getOrganism());
            storer.storeDepthBins(organism);
            // The OGM storer reuses the computed bins rather than reading the BAM again.
            ogmStorer.setDepthBins(storer.depthBins);
            ogmStorer.storeDepthBins(organism);
        }

        File stored = new File(root, "samples/s1/dna/bam/files/read_depth");
        ValuedGenome<Integer> depth = GenomeIvgParser.readIntValuedGenome(organism, new IvgDataStream(new FileInputStream(stored)));
        // bases of reads in bins 1-1000, 1001-2000, 2001-3000, 3001-3500 of chr1 and 1001-2000 of chr2
        assertEquals("1-1000:250 1001-2000:50 2001-3000:100 3001-3500:100 ", text(depth, 0));
        // chr2's first bin has no bases and does not show up.
        assertEquals("1001-2000:100 ", text(depth, 1));
        // Files.mismatch gives −1 only when the two files are identical.
        assertEquals(-1, Files.mismatch(stored.toPath(), new File(root, "samples/s1/dna/files/ogm_depth").toPath()));
    }

    /**
     * Renders a chromosome's regions as start-end:value, each followed by a space.
     */
    private static String text(ValuedGenome<Integer> genome, int chromosome) {
        StringBuilder text = new StringBuilder();
        for (ValuedRegion<Integer> region : genome.get(chromosome)) {
            text.append((int) region.start()).append('-').append((int) region.end()).append(':').append(region.getValue()).append(' ');
        }
        return text.toString();
    }
}
