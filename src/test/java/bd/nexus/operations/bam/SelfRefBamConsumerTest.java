/*
 * Builds a small resource store and a coordinate-sorted BAM, runs the BAM through
 * BamIterativeSupplier into SelfRefBamConsumer, and checks the probe ratios. The store holds a
 * masking config, a binary plain-regions file and random reference bases for each chromosome. The
 * BAM gives the second chromosome three reads for every one on the others. The store files are
 * written, and the consumer is given its store and gender, before run. extractProbes is read only
 * after run returns.
 */
package bd.nexus.operations.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.core.ResourceStore;
import bd.nexus.operations.cram.ProcCramRefManager;
import bd.nexus.srbam.SrBamSysCorrNgsCalculator;

import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SamInputResource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** M2: self-reference BAM to probes, with the masking config, BPR and reference sequence of the store. */
public class SelfRefBamConsumerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chromosomeAtThreeTimesTheDepthGetsLog2Of3() throws IOException {
        // Three 10000-base chromosomes, which the assertions below address as chr1, chr2 and chr3.
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 10000, 10000, 10000);
        File root = tmp.newFolder();
        File build = new File(root, "Organisms/Human/hg0");
        new File(build, "GenomeMasking").mkdirs();
        new File(build, "reference_sequence").mkdirs();
        // The set name "default" maps to all.bpr, and the consumer below is built with the same
        // "masking.cfg" and "default" strings.
        Files.write(new File(build, "masking.cfg").toPath(), "default\tall.bpr\n".getBytes());
        // A fixed seed makes the random reference bases the same on every run.
        Random random = new Random(1);
        // DataOutputStream writes big-endian ints and writeUTF strings with a two-byte length
        // prefix, so each chromosome entry is its name followed by the three ints 2, 1 and its
        // size.
        try (DataOutputStream bpr = new DataOutputStream(new FileOutputStream(new File(build, "GenomeMasking/all.bpr")))) {
            bpr.writeBytes("#BinaryPlainRegions-0\n");
            bpr.writeUTF("");
            for (ChromosomeInfo chromosome : organism.chromosomes()) {
                bpr.writeUTF(chromosome.name);
                bpr.writeInt(2);
                bpr.writeInt(1);
                bpr.writeInt(chromosome.size);
                byte[] bases = new byte[chromosome.size];
                for (int b = 0; b < bases.length; b++) {
                    bases[b] = (byte) "ACGT".charAt(random.nextInt(4));
                }
                // Each chromosome's reference is a raw byte file named after the chromosome, with
                // no header or line breaks.
                Files.write(new File(build, "reference_sequence/" + chromosome.name).toPath(), bases);
            }
        }
        List<int[]> reads = new ArrayList<>();
        for (int c = 0; c < 3; c++) {
            // Starts are 1, 101, …, 9901, which is 100 read starts per chromosome.
            for (int start = 1; start < 10000; start += 100) {
                // Chromosome index 1 (chr2) gets three copies of each read, so it has 300 reads
                // against 100 on chr1 and chr3.
                for (int copy = 0; copy < (c == 1 ? 3 : 1); copy++) {
                    reads.add(new int[] {c, start});
                }
            }
        }
        File bam = BamTestFiles.write(tmp.newFile("s.bam"), BamTestFiles.header(organism, SortOrder.coordinate), reads, null);

        SelfRefBamConsumer consumer = new SelfRefBamConsumer("masking.cfg", "default", false, 1000, new SrBamSysCorrNgsCalculator());
        consumer.setResourceStore(new ResourceStore(root));
        consumer.setGenderIsMale(false);
        // The same BAM is passed as both inputs.
        new BamIterativeSupplier(ProcCramRefManager.create(null, "Human", "hg0"), consumer)
                .run(organism, SamInputResource.of(bam), SamInputResource.of(bam));
        GenomeData probes = consumer.extractProbes();

        // This is only a lower bound on the probe count, not an exact count.
        assertTrue(probes.size() >= 24);
        for (String chrom : new String[] {"chr1", "chr2", "chr3"}) {
            Tbl tbl = probes.chroms().apply(chrom);
            for (int r = 0; r < tbl.length(); r++) {
                // Depth on chr2 is three times that on the others, so its column-2 value is
                // log2(3) ≈ 1.585. Equal depth on chr1 and chr3 gives log2(1) = 0.
                double expected = chrom.equals("chr2") ? Math.log(3) / Math.log(2) : 0.0;
                assertEquals(chrom, expected, ((Number) tbl.value(r, 2)).doubleValue(), 1e-6);
            }
        }
    }
}
