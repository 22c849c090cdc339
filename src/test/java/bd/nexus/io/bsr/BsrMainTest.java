/*
 * Runs BsrMain in a child JVM for its CreateBsrFile and BsrFileToTsv tasks, and checks exit codes,
 * stderr text and the gzipped TSV that the two tasks produce in turn. Inputs are an Organisms
 * folder holding an hg19 cytoband for chr1 and chr2, plus gzipped SNP tables with two header
 * lines. As the assertions show, exit code 0 marks success, 1 follows a call with no arguments,
 * and 2 follows argument or input errors.
 */
package bd.nexus.io.bsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BsrMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] runMain(String... args) throws Exception {
        return runMain(BsrMain.class, args);
    }

    /** Runs a program in a child JVM, as main ends with System.exit on errors; returns exit code and stderr. */
    public static String[] runMain(Class<?> main, String... args) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Four fixed slots hold the java binary, "-cp", the test's own class path and the main
        // class name; the program arguments are copied in after them.
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = main.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Stdout is discarded and stderr is read to its end before waitFor, so the child cannot
        // stall on a full stderr pipe while the parent waits.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {Integer.toString(process.waitFor()), err};
    }

    private String organisms() throws IOException {
        // The Organisms/human/hg19/cytoband.txt layout matches the "human" and "hg19" arguments
        // that the tests pass to CreateBsrFile.
        Path buildDir = Files.createDirectories(tmp.getRoot().toPath().resolve("Organisms/human/hg19"));
        Files.write(buildDir.resolve("cytoband.txt"),
                ("chr1\t0\t1000\tp1\tgneg\nchr2\t0\t500\tp1\tgneg\n").getBytes(StandardCharsets.US_ASCII));
        return tmp.getRoot().toPath().resolve("Organisms").toString();
    }

    private String snpTable(String rows) throws IOException {
        File file = tmp.newFile();
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file.toPath()))) {
            // The table starts with a filter line and a column header, and its rows use 0-based
            // chromStart with 1-based chromEnd.
            out.write(("#filter: none\n#chrom\tchromStart\tchromEnd\talleles\talleleFreqs\n" + rows)
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        return file.getPath();
    }

    @Test
    public void createBsrFileThenBsrFileToTsv() throws Exception {
        // Expected TSV traced with min_freq 0.01: chr1 100 keeps A,G. The two rows at 200 (one
        // with a zero-frequency N) give one C/T row. The 300 row drops because G at 0.005 is below
        // 0.01. chr3 is not in the cytoband. chr2 10 comes out as G T, with the 0.9 allele first.
        String snps = snpTable("chr1\t99\t100\tA,G,\t0.6,0.4,\n"
                + "chr1\t199\t200\tC,T,N,\t0.5,0.5,0.0,\n"
                + "chr1\t199\t200\tC,T\t0.5,0.5\n"
                + "chr1\t299\t300\tA,G\t0.995,0.005\n"
                + "chr3\t9\t10\tA,G\t0.5,0.5\n"
                + "chr2\t9\t10\tT,G\t0.1,0.9\n");
        String bsr = tmp.getRoot() + "/out.bsr";
        String tsv = tmp.getRoot() + "/out.tsv.gz";

        assertEquals("0", runMain("CreateBsrFile", "0.01", organisms(), "human", "hg19", snps, bsr)[0]);
        // BsrFileToTsv reads the file that CreateBsrFile just wrote, so the two tasks must run in
        // this order.
        assertEquals("0", runMain("BsrFileToTsv", bsr, tsv)[0]);

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(Paths.get(tsv)))) {
            in.transferTo(text);
        }
        assertEquals("chr1\t100\tA\tG\nchr1\t200\tC\tT\nchr2\t10\tG\tT\n", text.toString("US-ASCII"));
    }

    @Test
    public void argumentErrorsEndWithMessageAndExitCode() throws Exception {
        assertEquals("1", runMain()[0]);

        String[] result = runMain("NoSuchTask");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Unrecognized task name (NoSuchTask)"));

        result = runMain("BsrFileToTsv", "in.bsr");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Usage: $ ... BsrFileToTsv in.bsr out.tsv.gz"));

        String snps = snpTable("chr1\t99\t100\tA,G\t0.6,0.4\n");
        // min_freq must lie between 0.0 and 1.0 and must parse as a number; 1.5 fails the range
        // check and "abc" fails parsing, and both give exit code 2.
        result = runMain("CreateBsrFile", "1.5", organisms(), "human", "hg19", snps, tmp.getRoot() + "/x.bsr");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Expected 0.0 <= min_freq <= 1.0 (1.5)"));

        result = runMain("CreateBsrFile", "abc", organisms(), "human", "hg19", snps, tmp.getRoot() + "/x.bsr");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Unable to parse min_freq (abc)"));
    }

    @Test
    public void unsortedSnpTableIsRejected() throws Exception {
        String bsr = tmp.getRoot() + "/out.bsr";

        // The two chr1 rows appear with 200 before 100, which must be refused with exit code 2.
        String[] result = runMain("CreateBsrFile", "0", organisms(), "human", "hg19",
                snpTable("chr1\t199\t200\tA,G\t0.5,0.5\nchr1\t99\t100\tA,G\t0.5,0.5\n"), bsr);
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Expected coordinates in ascending order (100 < 200)"));

        // A chromosome that comes back after another one used to be written out of order.
        result = runMain("CreateBsrFile", "0", organisms(), "human", "hg19",
                snpTable("chr1\t199\t200\tA,G\t0.5,0.5\nchr2\t9\t10\tA,G\t0.5,0.5\nchr1\t99\t100\tA,G\t0.5,0.5\n"), bsr);
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("Expected rows grouped by chromosome (chr1)"));
    }
}
