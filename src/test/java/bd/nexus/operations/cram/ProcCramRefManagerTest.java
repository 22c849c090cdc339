/*
 * Checks that CRAM reads are decoded with a reference that ProcCramRefManager resolves from the
 * resource store's cram_reference directory. The test writes a FASTA and its index into the store
 * and points user.home at a temporary folder. It then writes CRAM files whose sequence records all
 * carry one chosen URI tag, and reads them through BamIterativeSupplier with a
 * ReadDepthTrackBamConsumer. A URI ending in ref.fa but pointing elsewhere succeeds and leaves an
 * index in the local cache. A name absent from the store and a missing URI both fail with
 * CompletionException.
 */
package bd.nexus.operations.cram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.operations.bam.BamTestFiles;
import bd.nexus.operations.bam.ReadDepthTrackBamConsumer;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** M5: a CRAM read with its reference fetched from the resource store into the local cache. */
public class ProcCramRefManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String userHome = System.getProperty("user.home");

    @After
    public void restoreUserHome() {
        System.setProperty("user.home", userHome);
    }

    private File cram(OrganismInfo organism, File fasta, String uri) throws IOException {
        SAMFileHeader header = BamTestFiles.header(organism, SAMFileHeader.SortOrder.coordinate);
        // Every sequence record gets the same URI value, including null for the no-URI case.
        for (SAMSequenceRecord sequence : header.getSequenceDictionary().getSequences()) {
            sequence.setAttribute(SAMSequenceRecord.URI_TAG, uri);
        }
        List<int[]> reads = new ArrayList<>();
        for (int c = 0; c < 2; c++) {
            // Starts step by 20 while the 100-base read fits. chr1 (2000) has starts 1 to 1901,
            // which is 96 reads, and chr2 (1000) has 1 to 901, which is 46 reads, 142 in all.
            for (int start = 1; start + 99 <= organism.chromosomes()[c].size; start += 20) {
                reads.add(new int[] {c, start});
            }
        }
        // The FASTA is passed so the CRAM can be encoded against the same bases.
        return BamTestFiles.write(File.createTempFile("sample", ".cram", tmp.getRoot()), header, reads, fasta);
    }

    private Map<String, String> run(OrganismInfo organism, ResourceStore store, File cram) {
        return new BamIterativeSupplier(ProcCramRefManager.create(store, "Human", "hg0"), new ReadDepthTrackBamConsumer())
                .run(organism, SamInputResource.of(cram), SamInputResource.of(cram));
    }

    @Test
    public void readsCramWithReferenceFromStoreAndRejectsMissingReference() throws IOException {
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 2000, 1000);
        File root = tmp.newFolder();
        File refDir = new File(root, "Organisms/Human/hg0/cram_reference");
        refDir.mkdirs();
        File fasta = new File(refDir, "ref.fa");
        StringBuilder text = new StringBuilder();
        Random random = new Random(1);
        for (ChromosomeInfo chromosome : organism.chromosomes()) {
            text.append('>').append(chromosome.name).append('\n');
            for (int b = 0; b < chromosome.size; b++) {
                // A line break follows every 60th base.
                text.append("ACGT".charAt(random.nextInt(4))).append(b % 60 == 59 ? "\n" : "");
            }
            text.append('\n');
        }
        Files.write(fasta.toPath(), text.toString().getBytes());
        FastaSequenceIndexCreator.create(fasta.toPath(), true);
        File home = tmp.newFolder();
        // Redirects the cache under .bionano/via into a temporary folder, and @After restores the
        // property.
        System.setProperty("user.home", home.toString());
        ResourceStore store = new ResourceStore(root);

        // Only the file name ref.fa in the URI matches the store copy, since its directory does
        // not exist. All 142 reads are counted, and the index lands in the local cache.
        Map<String, String> stats = run(organism, store, cram(organism, fasta, "file:///elsewhere/ref.fa"));
        assertEquals("142", stats.get(BAMData.TOTAL_READS()));
        assertEquals("142", stats.get(BAMData.DEPTH_READS()));
        assertTrue(new File(home, ".bionano/via/cram_reference/ref.fa.fai").isFile());

        // other.fa is not in the store's cram_reference directory.
        String message = assertThrows(CompletionException.class, () -> run(organism, store, cram(organism, fasta, "other.fa"))).getMessage();
        assertTrue(message, message.contains("(other.fa) with index files is missing"));
        // An empty store together with records that carry no URI tag.
        message = assertThrows(CompletionException.class, () -> run(organism, new ResourceStore(tmp.newFolder()),
                cram(organism, fasta, null))).getMessage();
        assertTrue(message, message.contains("has no URI"));
    }
}
