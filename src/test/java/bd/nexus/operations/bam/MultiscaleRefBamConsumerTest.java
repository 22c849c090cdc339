/*
 * Checks MultiscaleRefBamConsumer as driven by BamIterativeSupplier. reference() writes a binary
 * multiscale reference and stores it as a BamReference, BamTestFiles writes BAMs of made reads,
 * and run() reads the reference with MsBamRefReader, streams the BAM through the supplier, keeps
 * the supplier's stats and extracts per-group log2-ratio probes. The tests check that sorted and
 * unsorted BAMs give one profile and that the NGS calculator removes bin-width bias and the OGM
 * calculator label-density bias. They also check the errors for another build, an unknown magic
 * line and reads out of order.
 */
package bd.nexus.operations.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.BamReference;
import bd.nexus.msbam.MsBamRefReader;
import bd.nexus.msbam.MsBamSysCorrCalculator;
import bd.nexus.msbam.MsBamSysCorrNgsCalculator;
import bd.nexus.msbam.MsBamSysCorrOgmCalculator;
import bd.nexus.operations.cram.ProcCramRefManager;

import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SamInputResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntUnaryOperator;
import java.util.zip.GZIPOutputStream;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.runtime.BoxedUnit;

/** M1: MultiScale reference + BAM to log2-ratio probes through BamIterativeSupplier. */
public class MultiscaleRefBamConsumerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the stats of the most recent run() only.
     */
    private Map<String, String> stats;

    /** A reference of single-bin groups of 1 kb, median count 1 and one parameter, g % 5. */
    private BamReference reference(OrganismInfo organism, String magic, String build) throws IOException {
        // Every group is 1000 bases wide, so a 10000-base chromosome gets 10 groups.
        return reference(organism, magic, build, g -> 1000);
    }

    /** Groups g = 0, 1, ... of the given widths from position 1 while they fit in the chromosome. */
    private BamReference reference(OrganismInfo organism, String magic, String build, IntUnaryOperator width) throws IOException {
        // Layout: text lines ending in a blank line; the chromosome count; then per chromosome its
        // UTF name, its group count and per group the bin count (1), start, end, median count 1.0
        // and parameter g % 5.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic + "\ngenomeSpecies=Human\ngenomeBuild=" + build + "\nminimumBinWidth=1000\nsysCorrParams=gc\n\n");
        out.writeInt(organism.chromosomes().length);
        for (ChromosomeInfo chromosome : organism.chromosomes()) {
            out.writeUTF(chromosome.name);
            int nGroups = 0;
            // end is the last base of group nGroups, and counting stops at the first group that
            // would pass the chromosome end. With widths 1000 + g, groups 0..249 sum to 250000 +
            // 31125 = 281125, so that chromosome gets exactly 250 groups.
            for (int end = width.applyAsInt(0); end <= chromosome.size; end += width.applyAsInt(++nGroups));
            out.writeInt(nGroups);
            // start moves past the group just written, so groups are contiguous from base 1.
            for (int g = 0, start = 1; g < nGroups; start += width.applyAsInt(g++)) {
                out.writeInt(1);
                out.writeInt(start);
                out.writeInt(start + width.applyAsInt(g) - 1);
                out.writeDouble(1.0);
                out.writeDouble(g % 5);
            }
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes.toByteArray());
        BamReference reference = new BamReference(new DataStore(tmp.newFolder()), build, "ref");
        // The file is stored under the given build and the name "ref"; the progress callback does
        // nothing.
        reference.storeRefFile(file, progress -> BoxedUnit.UNIT);
        return reference;
    }

    private MultiscaleRefBamConsumer consumer;

    private GenomeData run(MsBamSysCorrCalculator calculator, OrganismInfo organism, BamReference reference, File bam, ResourceStore store) {
        // The consumer is kept in a field so a test can read its capture score after run().
        consumer = new MultiscaleRefBamConsumer(calculator);
        consumer.setReferenceInfo(new MsBamRefReader().read(reference, organism));
        consumer.setResourceStore(store);
        // The same BAM is passed as both inputs, and the CRAM reference manager gets no directory
        // for Human hg0.
        stats = new BamIterativeSupplier(ProcCramRefManager.create(null, "Human", "hg0"), consumer)
                .run(organism, SamInputResource.of(bam), SamInputResource.of(bam));
        return consumer.extractProbes();
    }

    private static double logRatio(GenomeData probes, String chrom, int row) {
        // Column 2 holds the log2 ratio.
        Tbl tbl = probes.chroms().apply(chrom);
        return ((Number) tbl.value(row, 2)).doubleValue();
    }

    @Test
    public void sortedAndUnsortedBamsGiveOneProfile() throws IOException {
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 10000, 10000, 10000);
        List<int[]> reads = new ArrayList<>();
        for (int c = 0; c < 3; c++) {
            // Starts 1, 101, ... 9901 give 100 reads of 100 bases per chromosome, and chr2 gets
            // each read twice.
            for (int start = 1; start < 10000; start += 100) {
                reads.add(new int[] {c, start});
                if (c == 1) {
                    reads.add(new int[] {c, start}); // chr2 at twice the depth
                }
            }
        }
        BamReference reference = reference(organism, "#MultiScaleBamReference-1", "hg0");
        File sorted = BamTestFiles.write(tmp.newFile("s.bam"), BamTestFiles.header(organism, SortOrder.coordinate), reads, null);
        // A fixed seed keeps the shuffled order, and thus the unsorted file, the same on every
        // run.
        Collections.shuffle(reads, new Random(1));
        File unsorted = BamTestFiles.write(tmp.newFile("u.bam"), BamTestFiles.header(organism, SortOrder.unsorted), reads, null);

        // The unsorted run goes first, so stats comes from the sorted run.
        GenomeData fromUnsorted = run(new MsBamSysCorrNgsCalculator(), organism, reference, unsorted, null);
        GenomeData fromSorted = run(new MsBamSysCorrNgsCalculator(), organism, reference, sorted, null);
        // 100 + 200 + 100 = 400 reads.
        assertEquals("400", stats.get(BAMData.CN_READS()));
        // 400 reads of 100 bases over 30000 bases gives a depth of 40000 / 30000.
        assertEquals(40000 / 30000.0, Double.parseDouble(stats.get(BAMData.AVG_COVERAGE_DEPTH())), 1e-9);
        // 10 groups on each of 3 chromosomes gives 30 probes.
        assertEquals(30, fromSorted.size());
        for (int r = 0; r < 10; r++) {
            // raw log2 ratios 0.75 and 1.5, less their mean: -1/3 and 2/3
            assertEquals(-1 / 3.0, logRatio(fromSorted, "chr1", r), 1e-9);
            // chr2 differs from chr1 and chr3 by 1, which is log2 of its doubled depth.
            assertEquals(2 / 3.0, logRatio(fromSorted, "chr2", r), 1e-9);
            assertEquals(-1 / 3.0, logRatio(fromSorted, "chr3", r), 1e-9);
            for (String chrom : new String[] {"chr1", "chr2", "chr3"}) {
                assertEquals(logRatio(fromSorted, chrom, r), logRatio(fromUnsorted, chrom, r), 1e-9);
            }
        }
    }

    @Test
    public void binWidthCorrectionRemovesWidthBiasAndGivesCaptureScore() throws IOException {
        // 250 groups of widths 1000..1249 with reference count 1, read evenly: raw log2 ratios
        // log2(width / 1000)
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 281125);
        List<int[]> reads = new ArrayList<>();
        for (int start = 1; start <= 281125; start += 10000) {
            // Reads start at 1, 10001, ... 280001, and the last one is cut to 281126 - 280001 =
            // 1125 bases, so every base is read once.
            reads.add(new int[] {0, start, Math.min(10000, 281126 - start)});
        }
        File bam = BamTestFiles.write(tmp.newFile("w.bam"), BamTestFiles.header(organism, SortOrder.coordinate), reads, null);
        GenomeData probes = run(new MsBamSysCorrNgsCalculator(), organism,
                reference(organism, "#MultiScaleBamReference-1", "hg0", g -> 1000 + g), bam, null);
        assertEquals(250, probes.size());
        for (int r = 0; r < 250; r++) {
            // With bin width corrected, every group is 0 within 1e-4.
            assertEquals(0.0, logRatio(probes, "chr1", r), 1e-4);
        }
        // median ratio of the widest 12 less that of the narrowest 12, about log2(1243.5 / 1005.5)
        assertEquals(Math.log(1243.5 / 1005.5) / Math.log(2), consumer.getCaptureScore().get(), 1e-6);
    }

    @Test
    public void ogmLabelCountCorrectionRemovesLabelDensityBias() throws IOException {
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 12000, 12000, 12000);
        File storeRoot = tmp.newFolder();
        // The labels file lives under Organisms/Human/hg0 in the store root, where the OGM
        // calculator finds it by the name it is given.
        File labels = new File(storeRoot, "Organisms/Human/hg0/labels.cmap.gz");
        labels.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder("# labels\n#h CMapId\tContigLength\tNumSites\tSiteID\tLabelChannel\tPosition\tStdDev\tCoverage\tOccurrence\n"
                + "#f int\tfloat\tint\tint\tint\tfloat\tfloat\tint\tint\n");
        List<int[]> reads = new ArrayList<>();
        for (int c = 0; c < 3; c++) {
            for (int g = 0; g < 12; g++) {
                // a bin with a label is read at 1.2 times the depth of a bin without
                boolean labelled = g % 2 == 0;
                if (labelled) {
                    text.append(c + 1).append("\t12000.0\t6\t").append(g).append("\t1\t").append(g * 1000 + 501).append(".0\t1.0\t1\t1\n");
                }
                for (int k = 0; k < (labelled ? 12 : 10); k++) {
                    reads.add(new int[] {c, g * 1000 + 1 + k * (labelled ? 75 : 100)});
                }
            }
            // Each chromosome ends with a channel-0 row at the contig length, after its 6 label
            // rows.
            text.append(c + 1).append("\t12000.0\t6\t13\t0\t12000.0\t0.0\t1\t0\n");
        }
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(labels))) {
            out.write(text.toString().getBytes());
        }
        // Reads are sorted by chromosome then start, so the coordinate-sorted header holds true.
        reads.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        File bam = BamTestFiles.write(tmp.newFile("o.bam"), BamTestFiles.header(organism, SortOrder.coordinate), reads, null);

        GenomeData probes = run(new MsBamSysCorrOgmCalculator("labels.cmap.gz"), organism,
                reference(organism, "#MultiScaleBamReference-1", "hg0"), bam, new ResourceStore(storeRoot));
        // 12 groups on each of 3 chromosomes gives 36 probes.
        assertEquals(36, probes.size());
        for (String chrom : new String[] {"chr1", "chr2", "chr3"}) {
            for (int r = 0; r < 12; r++) {
                assertEquals(0.0, logRatio(probes, chrom, r), 1e-9); // raw: 0.126 with a label, -0.138 without
            }
        }
    }

    @Test
    public void rejectsOtherBuildUnknownFormatAndUnsortedReads() throws IOException {
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 10000, 10000);
        List<int[]> reads = new ArrayList<>();
        reads.add(new int[] {0, 5001});
        // The read at 1 comes after the read at 5001 in a file marked coordinate-sorted; the
        // writer writes it because BamTestFiles turns off its sort check.
        reads.add(new int[] {0, 1});
        File bam = BamTestFiles.write(tmp.newFile("x.bam"), BamTestFiles.header(organism, SortOrder.coordinate), reads, null);

        // The reference is hg1 and the organism hg0; the build error comes before the out-of-order
        // reads are met.
        String message = assertThrows(CompletionException.class, () -> run(new MsBamSysCorrNgsCalculator(), organism,
                reference(organism, "#MultiScaleBamReference-1", "hg1"), bam, null)).getMessage();
        assertTrue(message, message.contains("build mismatch"));
        // The magic "-9" is not a known reference format.
        message = assertThrows(CompletionException.class, () -> run(new MsBamSysCorrNgsCalculator(), organism,
                reference(organism, "#MultiScaleBamReference-9", "hg0"), bam, null)).getMessage();
        assertTrue(message, message.contains("unrecognized magic header"));
        // With a valid hg0 reference, the only fault left is the order of the reads.
        message = assertThrows(CompletionException.class, () -> run(new MsBamSysCorrNgsCalculator(), organism,
                reference(organism, "#MultiScaleBamReference-1", "hg0"), bam, null)).getMessage();
        assertTrue(message, message.contains("not properly sorted"));
    }
}
