/*
 * Tests two splitters that break a multi-sample report into one temporary file per chosen sample.
 * Both are used in the same order: scanAllSampleNames lists the samples, setIncluedSamples picks a
 * subset, splitToTemporaryFiles writes the files and cleanupTempFiles deletes them. The sequential
 * splitter reads rows tagged with a sample column below [Data]. The methylation splitter reads
 * per-sample column pairs named "<sample>.AVG_Beta" and "<sample>.Intensity". Failure cases check
 * the messages for a missing Log R Ratio column and for an unknown sample.
 */
package bd.nexus.readers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlluminaSplittersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joins the lines with newlines and adds a trailing newline. Each name may be used once per
     * test, since newFile refuses duplicates.
     */
    private File file(String name, String... lines) throws Exception {
        File f = tmp.newFile(name);
        FileUtils.writeStringToFile(f, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        return f;
    }

    private static String read(File f) throws Exception {
        return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
    }

    @Test
    public void finalReportIsSplitPerSample() throws Exception {
        IlluminaSequentialSplitter splitter = new IlluminaSequentialSplitter(file("report.txt",
                "[Header]", "Num Samples\t2", "[Data]",
                "SNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\tGC Score",
                "rs1\tS1\t1\t100\t0.1\t0.5\t0.9", "rs2\tS1\t1\t200\t-0.2\t0\t0.8",
                "rs1\tS2\t1\t100\t0.3\t1\t0.7", "rs2\tS2\t1\t200\t0\t0.5\t0.9"));
        assertArrayEquals(new String[] {"S1", "S2"}, splitter.scanAllSampleNames(new AbsorbingProgressDone()));
        splitter.setIncluedSamples(new String[] {"S2"});
        File[] files = splitter.splitToTemporaryFiles(new AbsorbingProgressDone());
        assertEquals(1, files.length);
        // The output drops the SNP Name and Sample ID columns, keeps the other columns in their
        // order, and holds only S2's two rows.
        assertEquals("Chr\tPosition\tLog R Ratio\tB Allele Freq\tGC Score\n1\t100\t0.3\t1\t0.7\n1\t200\t0\t0.5\t0.9\n",
                read(files[0]));
        // True means the temporary files were removed.
        assertTrue(splitter.cleanupTempFiles());

        // This header has Sample Name instead of Sample ID and no Log R Ratio column, so scanning
        // fails.
        IlluminaSequentialSplitter noLogR = new IlluminaSequentialSplitter(file("nologr.txt",
                "[Header]", "[Data]", "SNP Name\tSample Name\tChr\tPosition", "rs1\tS1\t1\t100"));
        CompletionException e = assertThrows(CompletionException.class,
                () -> noLogR.scanAllSampleNames(new AbsorbingProgressDone()));
        assertEquals("Log R Ratio column missing.", e.getMessage());
    }

    @Test
    public void methylationReportIsSplitPerSample() throws Exception {
        IlluminaMethylationSplitter splitter = new IlluminaMethylationSplitter(file("meth.txt",
                "[Header]", "GenomeStudio Version\t2011.1", "[Sample Methylation Profile]",
                "Index\tTargetID\tS1.AVG_Beta\tS1.Intensity\tS2.AVG_Beta\tS2.Intensity\tCHR\tMAPINFO",
                "1\tcg1\t0.5\t1000\t0.6\t2000\t1\t100", "2\tcg2\t0.1\t1500\t0.2\t2500\t1\t"));
        assertArrayEquals(new String[] {"S1", "S2"}, splitter.scanAllSampleNames(new AbsorbingProgressDone()));
        splitter.setIncluedSamples(new String[] {"S2"});
        File[] files = splitter.splitToTemporaryFiles(new AbsorbingProgressDone());
        // Index is dropped and the sample prefixes are stripped. cg2's empty MAPINFO stays as an
        // empty last field.
        assertEquals("TargetID\tAVG_Beta\tIntensity\tCHR\tMAPINFO\ncg1\t0.6\t2000\t1\t100\ncg2\t0.2\t2500\t1\t\n",
                read(files[0]));
        assertTrue(splitter.cleanupTempFiles());

        // S3 isn't in the file, so splitting fails with a message that lists the missing sample.
        splitter.setIncluedSamples(new String[] {"S3"});
        CompletionException e = assertThrows(CompletionException.class,
                () -> splitter.splitToTemporaryFiles(new AbsorbingProgressDone()));
        assertEquals("The following Sample(s) are not present in file: S3", e.getMessage());
        // Cleanup is still called after the failed split, and its result is not checked.
        splitter.cleanupTempFiles();
    }
}
