/*
 * Drives the command-line program through BsrMainTest.runMain. That call returns the exit code as
 * text in element 0 and the output text, searched for messages, in element 1. setUp builds a fresh
 * organisms tree for human/hg19 whose cytoband gives chr1 length 100 and chr2 and chr3 length 50
 * each. The tests cover the bed2bpr/bpr2bed round trip, fa2bpr with hard and soft masking, ref2bpr
 * with a merge distance, and exit codes 1 and 2 for bad calls.
 */
package bd.nexus.srbam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import bd.nexus.io.bsr.BsrMainTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SrBamBinRegMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path root;
    private String organisms;

    @Before
    public void setUp() throws IOException {
        root = tmp.getRoot().toPath();
        // The program takes the organisms folder, organism and build as three separate arguments,
        // and this path matches them.
        Path buildDir = Files.createDirectories(root.resolve("Organisms/human/hg19"));
        write(buildDir.resolve("cytoband.txt"), "chr1\t0\t100\tp1\tgneg\nchr2\t0\t50\tp1\tgneg\nchr3\t0\t50\tp1\tgneg\n");
        organisms = root.resolve("Organisms").toString();
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    }

    private String[] runMain(String... args) throws Exception {
        return BsrMainTest.runMain(SrBamBinRegMain.class, args);
    }

    private static Map<String, int[]> readBpr(Path file) {
        BinaryPlainRegions bpr = new BinaryPlainRegions();
        new BinaryPlainRegionsFileReader(bpr).readFile(file);
        return bpr.getRawPackedRegions();
    }

    @Test
    public void bedToBprAndBack() throws Exception {
        // Unsorted, duplicate and overlapping lines are sorted and merged; unknown chromosomes are dropped.
        Path bed = root.resolve("in.bed");
        // Traced: chr1's 40–60 twice plus 55–70 merge to 40–70, and 0–10 stays apart. chr2 keeps
        // 10–20 and has 30–80 cut to 50. chrZ and the track line are dropped.
        write(bed, "track name=x\nchr2\t10\t20\nchr1\t40\t60\nchr1\t0\t10\nchr1\t40\t60\nchr1\t55\t70\nchrZ\t0\t5\nchr2\t30\t80\n");
        Path bpr = root.resolve("out.bpr");
        Path bedOut = root.resolve("out.bed");

        // Exit code 0 means success.
        assertEquals("0", runMain("bed2bpr", organisms, "human", "hg19", bed.toString(), bpr.toString())[0]);
        assertEquals("0", runMain("bpr2bed", organisms, "human", "hg19", bpr.toString(), bedOut.toString())[0]);

        assertEquals("chr1\t0\t10\nchr1\t40\t70\nchr2\t10\t20\nchr2\t30\t50\n",
                new String(Files.readAllBytes(bedOut), StandardCharsets.US_ASCII));
    }

    @Test
    public void fastaToBprWithHardAndSoftMasking() throws Exception {
        // chr3 is missing from the FASTA: it gets no regions instead of failing. The blank last line is
        // allowed.
        Path fasta = root.resolve("in.fa");
        // The name ends at the first space, and ">2" maps to chr2. chr1's sequence is the 16 bases
        // ACGTNNNNacgtACGT, and chr2's is the 6 bases NNacGT.
        write(fasta, ">chr1 first\nACGTNNNNacgt\nACGT\n>2\nNNacGT\n\n");
        Path hard = root.resolve("hard.bpr");
        Path soft = root.resolve("soft.bpr");

        // The mode is matched regardless of case ("HARD" and "soft"). Hard masking drops only N,
        // giving chr1 1–4 and 9–16 and chr2 3–6. Soft masking also drops lowercase, giving chr1
        // 1–4 and 13–16 and chr2 5–6.
        assertEquals("0", runMain("fa2bpr", organisms, "human", "hg19", "HARD", "0", fasta.toString(), hard.toString())[0]);
        assertEquals("0", runMain("fa2bpr", organisms, "human", "hg19", "soft", "0", fasta.toString(), soft.toString())[0]);

        Map<String, int[]> regions = readBpr(hard);
        assertArrayEquals(new int[] {1, 4, 9, 16}, regions.get("chr1"));
        assertArrayEquals(new int[] {3, 6}, regions.get("chr2"));
        // chr3 gets no key at all, not an empty array.
        assertEquals(2, regions.size());
        regions = readBpr(soft);
        assertArrayEquals(new int[] {1, 4, 13, 16}, regions.get("chr1"));
        assertArrayEquals(new int[] {5, 6}, regions.get("chr2"));
    }

    @Test
    public void refSeqToBprMergesNearbyRegions() throws Exception {
        Path refSeqDir = Files.createDirectories(root.resolve("Organisms/human/hg19/reference_sequence"));
        // Each chromosome is a bare sequence file. Under distance 4, chr1's four-N gap merges 1–4
        // and 9–12 into 1–12. chr2's six-N gap keeps 3–6 and 13–14 apart. chr3, all N, yields
        // nothing.
        write(refSeqDir.resolve("chr1"), "ACGTNNNNACGT");
        write(refSeqDir.resolve("chr2"), "NNACGTNNNNNNAC");
        write(refSeqDir.resolve("chr3"), "NNNN");
        Path bpr = root.resolve("ref.bpr");

        assertEquals("0", runMain("ref2bpr", organisms, "human", "hg19", "hard", "4", bpr.toString())[0]);

        Map<String, int[]> regions = readBpr(bpr);
        assertArrayEquals(new int[] {1, 12}, regions.get("chr1"));
        assertArrayEquals(new int[] {3, 6, 13, 14}, regions.get("chr2"));
        assertEquals(2, regions.size());
    }

    @Test
    public void errorsEndWithMessageAndExitCode() throws Exception {
        // No arguments give exit code 1.
        assertEquals("1", runMain()[0]);

        String[] result = runMain("bed2fa");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Unrecognized task (bed2fa)"));

        // Too few arguments give that task's usage text and exit code 2.
        result = runMain("bpr2bed", organisms);
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Usage: $ java SrBamBinRegMain bpr2bed"));

        Path fasta = root.resolve("dup.fa");
        // ">1" also maps to chr1, so the second record duplicates the first.
        write(fasta, ">chr1\nACGT\n>1\nACGT\n");
        result = runMain("fa2bpr", organisms, "human", "hg19", "hard", "0", fasta.toString(), root + "/x.bpr");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Duplicate chromosome 'chr1'"));
    }
}
