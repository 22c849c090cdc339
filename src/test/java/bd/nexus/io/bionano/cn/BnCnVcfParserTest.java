/*
 * Feeds a small copy-number VCF through BnCnVcfParser for a male sample and checks each GenomeData
 * table the parsed sample exposes: segments, gain/loss events, filter tags, start and end
 * confidence ranges, and AOH regions. The organism is built from a cytoband file that lists only
 * chr1 and chrX, each 10000 long. The rows helper flattens every table into "chrom value value;"
 * text, so each table is compared as one string.
 */
package bd.nexus.io.bionano.cn;

import static org.junit.Assert.assertEquals;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.process.ogm.OgmSegmentCaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.collection.JavaConverters;

public class BnCnVcfParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The records are a chr1 gain, a loss written with the bare chromosome name "1", a small chrX
     * gain, three AOH records on chr1, and a loss on chrUn, which the cytoband file does not list.
     */
    private static final String VCF = "##fileformat=VCFv4.2\n"
            + "##INFO=<ID=BNGTYPE,Number=1,Type=String,Description=\"t\">\n"
            + "##INFO=<ID=END,Number=1,Type=Integer,Description=\"e\">\n"
            + "##INFO=<ID=CIPOS,Number=2,Type=Integer,Description=\"c\">\n"
            + "##INFO=<ID=CIEND,Number=2,Type=Integer,Description=\"c\">\n"
            + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"g\">\n"
            + "##FORMAT=<ID=CNF,Number=1,Type=Float,Description=\"c\">\n"
            + "##FORMAT=<ID=ABK,Number=1,Type=Integer,Description=\"a\">\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS\n"
            + "chr1\t1000\tc1\tN\t<DUP>\t.\tPASS\tBNGTYPE=gain;END=5000;CIPOS=-10,10;CIEND=-10,20\tGT:CNF\t0/1:3.1\n"
            + "1\t6000\tc2\tN\t<DEL>\t.\tLowQual\tBNGTYPE=loss;END=8000;CIPOS=-10,10;CIEND=-10,10\tGT:CNF\t0/1:1.2\n"
            + "chrX\t100\tc3\tN\t<DUP>\t.\tPASS\tBNGTYPE=gain;END=900;CIPOS=-10,10;CIEND=-10,10\tGT:CNF\t0/1:1.1\n"
            + "chr1\t100\ta1\tN\t<AOH>\t.\tPASS\tBNGTYPE=aoh;CIPOS=-10,10\tGT:ABK\t1/1:1\n"
            + "chr1\t900\ta2\tN\t<AOH>\t.\tPASS\tBNGTYPE=aoh;CIPOS=-10,10\tGT:ABK\t1/1:1\n"
            + "chr1\t9990\ta3\tN\t<AOH>\t.\tPASS\tBNGTYPE=aoh;CIPOS=-10,30\tGT:ABK\t1/1:2\n"
            + "chrUn\t10\tc4\tN\t<DEL>\t.\tPASS\tBNGTYPE=loss;END=20;CIPOS=0,0;CIEND=0,0\tGT:CNF\t0/1:0\n";

    @Test
    public void gainLossAndAohRecordsBecomeSegmentsEventsAndAohRegions() throws Exception {
        File cytoband = tmp.newFile();
        Files.write(cytoband.toPath(), "chr1\t0\t10000\tp11\tgneg\nchrX\t0\t10000\tp11\tgneg\n".getBytes(StandardCharsets.UTF_8));
        BnCnVcfParser parser = new BnCnVcfParser(new OgmSegmentCaller(),
                new SimpleOrganismInfo("Human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband)), Gender.Male);
        // Expected values traced: POS 1000 becomes segment start 1001 while END 5000 stays. The
        // start confidence 991..1011 is that shifted start plus CIPOS -10,10, and the end
        // confidence 4990..5020 is END plus CIEND -10,20. The loss on "1" is reported under chr1.
        ParsedBnCnSample sample = parser.parseSample(new ByteArrayInputStream(VCF.getBytes(StandardCharsets.UTF_8)));

        // the male chrX gain of 1.1 copies is no event; chrUn is not the organism's
        assertEquals("chr1 1001 5000 3.1;chr1 6001 8000 1.2;chrX 101 900 1.1;", rows(sample.getSegments()));
        assertEquals("chr1 1001 5000 1;chr1 6001 8000 -1;", rows(sample.getEvents()));
        assertEquals("chr1 1001 5000 PASS;chr1 6001 8000 LowQual;", rows(sample.getFilterTags()));
        assertEquals("chr1 991 1011;chr1 5991 6011;", rows(sample.getStartConfidences()));
        assertEquals("chr1 4990 5020;chr1 7990 8010;", rows(sample.getEndConfidences()));
        // The AOH records at 100 and 900 come out as one region, 90..910, that is, the first POS
        // minus 10 up to the second POS plus 10. The record at 9990 with CIPOS -10,30 gives 9980
        // up to 10000, the end of chr1 in the cytoband file.
        assertEquals("chr1 90 910 1;chr1 9980 10000 1;", rows(sample.getAohEvents()));
    }

    private static String rows(GenomeData data) {
        StringBuilder result = new StringBuilder();
        // The expected strings list chr1 before chrX, so they depend on the iteration order of the
        // map in data.chroms().
        for (Map.Entry<String, Tbl> chrom : JavaConverters.mapAsJavaMap(data.chroms()).entrySet()) {
            Tbl tbl = chrom.getValue();
            for (int row = 0; row < tbl.length(); row++) {
                result.append(chrom.getKey());
                // The column count is taken from each row, so tables of different widths all
                // print: segments have three values and confidence ranges have two.
                for (int col = 0; col < tbl.rows().apply(row).length(); col++) {
                    result.append(' ').append(tbl.value(row, col));
                }
                result.append(';');
            }
        }
        return result.toString();
    }
}
