/*
 * Checks the methylation copy-number path: MethCnFinalReportParser reads tab-separated probe rows
 * into probes by chromosome, and MethCnProbeCalculator, once loaded with a reference, turns them
 * into per-chromosome log-ratio tables for an hg38 organism with chr1 and chrX. The reference text
 * is a magic line, a JSON config line and probe/value rows. The second test checks the errors for
 * a missing Intensity column, an unknown reference header and reference probes absent from the
 * sample.
 */
package bd.nexus.methcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bd.collections.tbl.Tbl;
import bd.common.io.InputStreamStreamable;
import bd.common.io.Streamable;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MethCnTest {

    /**
     * The JSON config names hg38, the same build organism() returns.
     */
    private static final String REF_HEAD = "#MethCnReference-1\n{\"config\":{\"genomeBuild\":\"hg38\"}}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The stream is wrapped together with its byte length, taken from the UTF-8 bytes rather than
     * the character count.
     */
    private static Streamable text(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new InputStreamStreamable(new ByteArrayInputStream(bytes), bytes.length);
    }

    private MethCnProbeCalculator calculator(String refProbes) {
        MethCnProbeCalculator calculator = new MethCnProbeCalculator();
        // loadReference must run before calculateProbes, which uses the loaded reference values.
        calculator.loadReference(text(REF_HEAD + refProbes));
        return calculator;
    }

    private SimpleOrganismInfo organism() throws Exception {
        File cytoband = tmp.newFile("cytoband.txt");
        FileUtils.writeStringToFile(cytoband, "chr1\t0\t1000\tp11\tgneg\nchrX\t0\t1000\tp11\tgneg\n", StandardCharsets.UTF_8);
        return new SimpleOrganismInfo("Human", "hg38", ChromosomeInfo.loadChromosomeInfo(cytoband));
    }

    @Test
    public void finalReportProbesAndReferenceGiveLogRatioTrack() throws Exception {
        // cg3 has no intensity, cg5 no chromosome, cg6 no reference: all three are dropped.
        MethCnProbesByChrom probes = new MethCnFinalReportParser().parseRawProbes(text(
                "TargetID\tAVG_Beta\tIntensity\tCHR\tMAPINFO\n"
                        + "cg1\t0.5\t1000\t1\t100\ncg2\t0.5\t3000\t1\t200\ncg3\t0.5\t.\t1\t300\n"
                        + "cg4\t0.5\t500\tX\t50\ncg5\t0.5\t700\t\t\ncg6\t0.5\t800\t1\t400"));
        // The reference gives cg1 1, cg2 2 and cg4 0.5. The autosome median is the median of
        // chr1's kept intensities 1000 and 3000, which is 2000.
        MethCnProbesWithStats stats = calculator("cg1\t1\ncg2\t2\ncg4\t0.5\n").calculateProbes(organism(), probes);

        // Log ratios are log2(intensity / autosome median (2000) / reference median).
        Tbl chr1 = stats.getProbes().chroms().apply("chr1");
        assertEquals(2, chr1.length());
        // cg1: 1000 / 2000 / 1 = 0.5, and log2 gives -1.
        assertEquals(-1.0, (double) chr1.value(0, 2), 1e-12);
        // cg2: 3000 / 2000 / 2 = 0.75.
        assertEquals(Math.log(0.75) / Math.log(2), (double) chr1.value(1, 2), 1e-12);
        // Column 0 holds the probe position, which is MAPINFO 200 for cg2.
        assertEquals(200, chr1.value(1, 0));
        // cg4 on chrX: 500 / 2000 / 0.5 = 0.5, which is -1; X intensities do not enter the
        // autosome median.
        assertEquals(-1.0, (double) stats.getProbes().chroms().apply("chrX").value(0, 2), 1e-12);
        // 3 of the 6 probes are dropped, which is 50 percent.
        assertEquals(50.0, stats.getPercentDiscarded(), 1e-9);
    }

    @Test
    public void missingColumnBadReferenceAndProbesMissingFromSampleAreRejected() throws Exception {
        CompletionException e = assertThrows(CompletionException.class,
                () -> new MethCnFinalReportParser().parseRawProbes(text("TargetID\tCHR\tMAPINFO\n")));
        // The message ends with the header's columns in parentheses.
        assertEquals("Raw sample probes file is missing Intensity column (TargetID\tCHR\tMAPINFO)", e.getMessage());

        // A reference whose first line is not the MethCnReference magic must be refused.
        assertThrows(CompletionException.class,
                () -> new MethCnProbeCalculator().loadReference(text("#Other-1\n{}\n")));

        MethCnProbesByChrom probes = new MethCnFinalReportParser().parseRawProbes(text(
                "TargetID\tIntensity\tCHR\tMAPINFO\ncg1\t1000\t1\t100"));
        e = assertThrows(CompletionException.class,
                () -> calculator("cg1\t1\ncg2\t1\n").calculateProbes(organism(), probes));
        // The reference has cg1 and cg2 but the sample only cg1, so one reference probe is
        // missing.
        assertEquals("Reference contains 1 probes not present in sample", e.getMessage());
    }
}
