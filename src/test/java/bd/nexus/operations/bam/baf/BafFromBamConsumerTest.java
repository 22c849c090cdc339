/*
 * Tests B-allele frequency probes from two consumers. BafFromBamConsumer counts alleles at SNPs
 * listed in a BSR file or a .bed.bin file. BafFromOgmBamConsumer takes values from molecule label
 * tags and maps them through a cluster table. Each positive test writes inputs under
 * Organisms/Human/hg0 in the temporary root, fills the shared reads list, builds a BAM and runs it
 * through BamIterativeSupplier. The probes come back as "chrom:pos=baf" text. The error tests skip
 * the BAM: they call only setOrganism and setBamReadMappingSortOrder and expect a
 * CompletionException whose message names the fault.
 */
package bd.nexus.operations.bam.baf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.io.bsr.BsrChromSnps;
import bd.nexus.io.bsr.BsrFileWriter;
import bd.nexus.io.bsr.BsrMain;
import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.operations.bam.BamTestFiles;
import bd.nexus.operations.cram.ProcCramRefManager;

import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SamInputResource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** M6 BAF at known SNPs and M7 BAF from OGM label tags, on an organism chr1, chrM, chrUn (chrM not last). */
public class BafFromBamConsumerTest {
    /**
     * The unplaced contig is listed after chrM in the cytoband, so chrM is not the last
     * chromosome.
     */
    private static final String UN = "chrUn_KI270302v1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File build;
    private OrganismInfo organism;
    /**
     * JUnit 4 creates a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<int[]> reads = new ArrayList<>();

    @Before
    public void organism() throws IOException {
        build = new File(tmp.getRoot(), "Organisms/Human/hg0");
        File cytoband = new File(build, "cytoband.txt");
        // The cytoband end columns give chr1 and the contig 1000 bases and chrM 100 bases.
        // Chromosome indexes are 0 for chr1, 1 for chrM and 2 for the contig.
        write(cytoband, "chr1\t0\t1000\tp1\tgneg\nchrM\t0\t100\tp1\tgneg\n" + UN + "\t0\t1000\tp1\tgneg\n", false);
        organism = new SimpleOrganismInfo("Human", "hg0", ChromosomeInfo.loadChromosomeInfo(cytoband));
    }

    private static void write(File file, String text, boolean gzip) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    /**
     * The same array object is added copies times, so every copy shares one array and must not be
     * changed afterwards.
     */
    private void reads(int copies, int... read) {
        for (int c = 0; c < copies; c++) {
            reads.add(read);
        }
    }

    /** Runs the consumer over the reads through BamIterativeSupplier; gives "chrom:pos=baf ...". */
    private String run(AbstractBafFromBamConsumer<?> consumer, SortOrder sortOrder, List<int[]> bamReads) throws IOException {
        // A fresh temporary BAM is made for each call, so one test can call run several times.
        File bam = BamTestFiles.write(File.createTempFile("reads", ".bam", tmp.getRoot()), BamTestFiles.header(organism, sortOrder), bamReads, null);
        // The store is rooted at the temporary root, which holds Organisms/Human/hg0, so consumers
        // find their files by relative names such as "snps.bsr".
        consumer.setResourceStore(new ResourceStore(tmp.getRoot()));
        new BamIterativeSupplier(ProcCramRefManager.create(null, "Human", "hg0"), consumer)
                .run(organism, SamInputResource.of(bam), SamInputResource.of(bam));
        GenomeData probes = consumer.extractProbes();
        StringBuilder text = new StringBuilder();
        for (ChromosomeInfo chromosome : organism.chromosomes()) {
            // Chromosomes without a probe table, such as chrM here, add nothing. Output follows
            // organism order, not the order of the probe tables.
            Tbl tbl = probes.chroms().contains(chromosome.name) ? (Tbl) probes.chroms().apply(chromosome.name) : null;
            for (int r = 0; tbl != null && r < tbl.length(); r++) {
                // Column 0 is the position and column 2 the BAF. Locale.ROOT keeps '.' as the
                // decimal separator whatever the default locale.
                text.append(String.format(Locale.ROOT, "%s:%s=%.3f ", chromosome.name, tbl.value(r, 0), ((Number) tbl.value(r, 2)).doubleValue()));
            }
        }
        // trim drops the trailing space, and no probes at all gives an empty string.
        return text.toString().trim();
    }

    private static void assertFails(String message, ThrowingRunnable run) {
        // The message is matched as a substring, so wrapping text around it is allowed.
        CompletionException e = assertThrows(CompletionException.class, run);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void snpBafsFromSortedAndUnsortedBamsWithBsrFromStoreAndLocalBedBin() throws IOException {
        File table = new File(tmp.getRoot(), "snps.txt.gz");
        // chromStart is 0-based and chromEnd is the 1-based position, so the row 149–150 is
        // reported as chr1:150.
        write(table, "#filter: none\n#chrom\tchromStart\tchromEnd\talleles\talleleFreqs\nchr1\t149\t150\tA,G\t0.6,0.4\n"
                + "chr1\t249\t250\tA,G\t0.6,0.4\nchr1\t399\t400\tA,G\t0.6,0.4\n" + UN + "\t149\t150\tA,G\t0.6,0.4\n", true);
        new File(build, "BafSnps").mkdirs();
        // build.getParentFile().getParent() is the Organisms directory. The BSR file is written
        // into BafSnps, where the consumer finds it by the bare name "snps.bsr".
        BsrMain.main(new String[] {"CreateBsrFile", "0", build.getParentFile().getParent(), "Human", "hg0",
                table.getPath(), build + "/BafSnps/snps.bsr"});
        // a .bed.bin holds for each chromosome but chrM a count and positions, here unsorted and with a duplicate
        File bedBin = tmp.newFile("snps.bed.bin");
        // ObjectOutputStream writes its own stream header before the ints. Each list is a count
        // and then that many positions: chr1 has 5 positions (400, 250, 150, 250, 600, with 250
        // twice) and the contig has 1 (150).
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bedBin))) {
            for (int[] positions : new int[][] {{5, 400, 250, 150, 250, 600}, {1, 150}}) {
                for (int value : positions) {
                    out.writeInt(value);
                }
            }
        }
        // With 100-base reads, 101 and 121 cover chr1:150, 201 and 231 cover chr1:250, and only
        // the single read at 351 covers chr1:400.
        reads(4, 0, 101, 100, 'A');
        reads(4, 0, 121, 100, 'G');
        reads(3, 0, 201, 100, 'A');
        reads(1, 0, 231, 100, 'G');
        reads(1, 0, 351, 100, 'G');
        // Both contig read groups cover position 150, with 2 A and 2 G, giving 0.5.
        reads(2, 2, 101, 100, 'A');
        reads(2, 2, 111, 100, 'G');
        // Reversing gives descending positions, which is valid only under an unsorted header.
        List<int[]> unsortedReads = new ArrayList<>(reads);
        Collections.reverse(unsortedReads);

        for (String snpFile : new String[] {"snps.bsr", bedBin.getPath()}) {
            // 4 A + 4 G at chr1:150; 3 A + 1 G at chr1:250, reported as 1-BAF; one read at chr1:400 is too few
            String expected = "chr1:150=0.500 chr1:250=0.750 " + UN + ":150=0.500";
            // At chr1:250, 3 A and 1 G give a G fraction of 0.25, which is shown as 0.750. Sorted
            // reads with a coordinate header and reversed reads with an unsorted header must give
            // the same text.
            assertEquals(snpFile, expected, run(new BafFromBamConsumer(2, 20, 20, snpFile), SortOrder.coordinate, reads));
            assertEquals(snpFile, expected, run(new BafFromBamConsumer(2, 20, 20, snpFile), SortOrder.unsorted, unsortedReads));
        }
        // A coordinate-sorted header over reversed reads must be rejected while reading.
        assertFails("BAM file is not properly sorted", () -> run(new BafFromBamConsumer(2, 20, 20, "snps.bsr"), SortOrder.coordinate, unsortedReads));
    }

    /**
     * The writer takes the positions in the order given and does not check them, which lets tests
     * build invalid BSR files with chr1 SNPs only.
     */
    private String bsr(int... chr1Positions) throws IOException {
        BsrChromSnps snps = new BsrChromSnps(0);
        for (int position : chr1Positions) {
            snps.addSnp(position, (byte) 'A', (byte) 'G');
        }
        LinkedHashMap<String, BsrChromSnps> snpsByChrom = new LinkedHashMap<>();
        snpsByChrom.put("chr1", snps);
        File file = File.createTempFile("snps", ".bsr", tmp.getRoot());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new BsrFileWriter().write(out, snpsByChrom);
        }
        return file.getPath();
    }

    /**
     * Validation of the SNP file happens at this setup stage, so no BAM or run is needed to reach
     * the errors.
     */
    private void startBsr(String snpFile, SortOrder sortOrder) {
        BafFromBamConsumer consumer = new BafFromBamConsumer(2, 20, 20, snpFile);
        consumer.setOrganism(organism);
        consumer.setBamReadMappingSortOrder(sortOrder);
    }

    @Test
    public void badSnpListsAreRejected() throws IOException {
        // The cases are, in order: descending positions, a position past chr1's 1000-base end
        // under both sort orders, and an unknown file extension.
        assertFails("SNP positions must be unique and in ascending order (chr1:150 <= 250)", () -> startBsr(bsr(250, 150), SortOrder.coordinate));
        assertFails("BSR SNP ends after chromosome: chr1 (1000 < 1500)", () -> startBsr(bsr(150, 1500), SortOrder.coordinate));
        assertFails("BSR SNP ends after chromosome: chr1 (1000 < 1500)", () -> startBsr(bsr(150, 1500), SortOrder.unsorted));
        assertFails("Unrecognized BAF SNP file type (snps.txt)", () -> startBsr("snps.txt", SortOrder.unsorted));
    }

    /**
     * The column order is homalt, het, homref, and the file header must match it exactly.
     */
    private static final String CLUSTER_HEADER = "Chrom\tPosition\tgmm_mean_homalt\tgmm_mean_het\tgmm_mean_homref\n";

    @Test
    public void ogmBafsFromLabelTagsWithClusterFileFromStore() throws IOException {
        write(new File(build, "OgmBafClusters/c.tsv.gz"), CLUSTER_HEADER + "chr1\t150\t0.1\t0.5\t0.9\nchr1\t450\t0.1\t0.5\t0.9\n"
                + "chr1\t750\t0.1\t0.5\t0.9\n" + UN + "\t150\t0.1\t0.5\t0.9\nchr1\t900\t0.1\t0.5\t0.9\n", true);
        // molecules with a label (6 bases from ls) over the GT, or with a label elsewhere only; the last only 4 deep
        reads(1, 0, 101, 100, 'A', 148);
        // Nine molecules whose labels lie away from the site at chr1:150, next to the one labelled
        // at 148.
        reads(9, 0, 101, 100, 'A', 120, 180);
        reads(5, 0, 401, 100, 'A', 448);
        reads(5, 0, 401, 100, 'A', 480);
        reads(9, 0, 701, 100, 'A', 748);
        reads(1, 0, 701, 100, 'A', 780);
        reads(4, 0, 851, 100, 'A', 898);
        reads(5, 2, 101, 100, 'A', 148);
        // This molecule's tag carries a negative label value.
        reads(1, 2, 101, 100, 'A', -147);
        reads(4, 2, 101, 100, 'A', 180);

        // raw 0.1, 0.5, 0.9, 0.6 cluster to 0.1, 0.55, 0.9: the het center moves up 0.05 from the file's
        assertEquals("chr1:150=0.000 chr1:450=0.556 chr1:750=1.000 " + UN + ":150=0.571",
                run(new BafFromOgmBamConsumer(new OgmBafCalcParams(5, 0, "c.tsv.gz")), SortOrder.unsorted, reads));
    }

    /**
     * Only the cluster file is checked here, through setOrganism and setBamReadMappingSortOrder,
     * without any BAM.
     */
    private void startOgm(String clusters) throws IOException {
        File file = File.createTempFile("clusters", ".tsv.gz", tmp.getRoot());
        write(file, clusters, true);
        BafFromOgmBamConsumer consumer = new BafFromOgmBamConsumer(new OgmBafCalcParams(1, 0, file.getPath()));
        consumer.setOrganism(organism);
        consumer.setBamReadMappingSortOrder(SortOrder.unsorted);
    }

    @Test
    public void badClusterFilesAreRejected() {
        // The same three columns in a different order are refused by the header check.
        assertFails("Unexpected OGM BAF cluster file header (Chrom\tPosition\thomref\thet\thomalt)",
                () -> startOgm("Chrom\tPosition\thomref\thet\thomalt\nchr1\t150\t0.1\t0.5\t0.9\n"));
        // chrM is part of the organism, yet a cluster row on it is reported as an extra
        // chromosome.
        assertFails("OGM BAF cluster file has extra chromosomes: chrM", () -> startOgm(CLUSTER_HEADER + "chrM\t50\t0.1\t0.5\t0.9\n"));
        assertFails("OGM BAF cluster ends after chr1 end 1000: 1500", () -> startOgm(CLUSTER_HEADER + "chr1\t1500\t0.1\t0.5\t0.9\n"));
        // The values are reversed, so het 0.5 is not above homref 0.9 and the row is refused.
        assertFails("OGM BAM cluster Het <= HomRef (0.5 <= 0.9)", () -> startOgm(CLUSTER_HEADER + "chr1\t150\t0.9\t0.5\t0.1\n"));
        assertFails("OGM BAF cluster duplicate position (chr1:150)",
                () -> startOgm(CLUSTER_HEADER + "chr1\t150\t0.1\t0.5\t0.9\nchr1\t150\t0.2\t0.5\t0.9\n"));
    }
}
