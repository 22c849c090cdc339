/*
 * Checks BnSvVcfParser on small structural-variant VCFs built from a shared header plus
 * space-separated records. A cytoband file lists chr1 and chr2, each 10000 long. One test parses
 * one record of each kind and compares a text summary of the SMAP ids, BNG types and break ends.
 * Another feeds single broken records and expects a CompletionException carrying a given message.
 * The last calls BnVcfParseUtil.guardedGetMateId directly on a record whose MATEID list is empty.
 */
package bd.nexus.io.bionano.sv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BnSvVcfParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String HEADER = "##fileformat=VCFv4.2\n"
            + "##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"t\">\n"
            + "##INFO=<ID=BNGTYPE,Number=1,Type=String,Description=\"t\">\n"
            + "##INFO=<ID=END,Number=1,Type=Integer,Description=\"e\">\n"
            + "##INFO=<ID=SVLEN,Number=1,Type=Integer,Description=\"l\">\n"
            + "##INFO=<ID=CIPOS,Number=2,Type=Integer,Description=\"c\">\n"
            + "##INFO=<ID=CIEND,Number=2,Type=Integer,Description=\"c\">\n"
            + "##INFO=<ID=MATEID,Number=1,Type=String,Description=\"m\">\n"
            + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"g\">\n"
            + "##FORMAT=<ID=VAF,Number=1,Type=Float,Description=\"v\">\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS\n";

    /**
     * BND1 and BND2 name each other through MATEID and form one translocation pair. BND2 names its
     * chromosome "2" instead of "chr2". DEL and BND1 are reused by the refusal cases.
     */
    public static final String DEL = "chr1 1000 SMAP1 N <DEL> 30 PASS BNGTYPE=deletion;SVTYPE=DEL;END=2000;SVLEN=-1000;CIPOS=-5,5;CIEND=-5,5 GT:VAF 0/1:0.5";
    static final String BND1 = "chr1 100 bnd_SMAP7_1 N N[chr2:500[ 30 PASS BNGTYPE=translocation_interchr;SVTYPE=BND;MATEID=bnd_SMAP7_2;SVLEN=0;CIPOS=0,0 GT:VAF 0/1:0.5";
    static final String BND2 = "2 500 bnd_SMAP7_2 N ]chr1:100]N 30 PASS BNGTYPE=translocation_interchr;SVTYPE=BND;MATEID=bnd_SMAP7_1;SVLEN=0;CIPOS=0,0 GT:VAF 0/1:0.5";

    public static String vcf(String... records) {
        StringBuilder result = new StringBuilder(HEADER);
        for (String record : records) {
            // Records are written with spaces for readability, and each space becomes the tab that
            // VCF needs, so no field value in a record may contain a space.
            result.append(record.replace(' ', '\t')).append('\n');
        }
        return result.toString();
    }

    private List<SvEvent> parse(String vcf) throws Exception {
        // Each call writes a fresh cytoband file into the temporary folder, so parse can run
        // several times within one test.
        File cytoband = tmp.newFile();
        Files.write(cytoband.toPath(), "chr1\t0\t10000\tp11\tgneg\nchr2\t0\t10000\tp11\tgneg\n".getBytes(StandardCharsets.UTF_8));
        BnSvVcfParser parser = new BnSvVcfParser(new SimpleOrganismInfo("Human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband)));
        return parser.parseSample(new ByteArrayInputStream(vcf.getBytes(StandardCharsets.UTF_8))).getSvEventList();
    }

    /** Per event: SMAP id, BNG type, then each fusion's break ends as chr:pos(start-end)direction. */
    private static String describe(List<SvEvent> events) {
        StringBuilder result = new StringBuilder();
        for (SvEvent event : events) {
            BnSvInfo info = (BnSvInfo) event.getVendorSvInfo();
            result.append(info.getSmapId()).append(' ').append(info.getBngType());
            for (SvFusion fusion : event.getSvFusions()) {
                result.append(" |");
                for (SvBreakEnd end : fusion.getBreakEnds()) {
                    // An end with no direction prints "-" in place of the direction name.
                    result.append(' ').append(end.getChr()).append(':').append(end.getPos())
                            .append('(').append(end.getStart()).append('-').append(end.getEnd()).append(')')
                            .append(end.getDirection().map(d -> d.name()).orElse("-"));
                }
            }
            result.append('\n');
        }
        return result.toString();
    }

    @Test
    public void eachKindOfRecordBecomesItsEvent() throws Exception {
        // Expected output traced: DEL POS 1000 with CIPOS -5,5 gives 1000(995-1005) RIGHT, and END
        // 2000 gives 2001 LEFT. INS yields two fusions of one end each. INV yields two two-ended
        // fusions. The unknown BNGTYPE becomes UNDEFINED, with a single undirected end and no
        // range because it has no CI. The BND pair becomes one SMAP7 event listed after SMAP9,
        // where BND2 stands. chrUn is dropped.
        List<SvEvent> events = parse(vcf(DEL,
                "chr1 3000 SMAP2 N <INS> 30 PASS BNGTYPE=insertion;SVTYPE=INS;END=3100;SVLEN=500;CIPOS=-5,5;CIEND=-9,9 GT:VAF 0/1:0.5",
                "chr1 8000 SMAP3 N <DUP> 30 PASS BNGTYPE=duplication;SVTYPE=DUP;END=12000;SVLEN=4000;CIPOS=-5,5;CIEND=-5,5 GT:VAF 1/1:1",
                "chr1 4000 SMAP4 N <INV> 30 PASS BNGTYPE=inversion_paired;SVTYPE=INV;END=6000;SVLEN=0;CIPOS=-5,5;CIEND=-5,5 GT:VAF 0/1:0.5",
                BND1,
                "chr2 9000 SMAP9 N <DEL> 30 PASS BNGTYPE=deletion_of_a_new_kind;SVTYPE=DEL;SVLEN=-10 GT:VAF 0/1:0.5",
                BND2,
                "chrUn 10 SMAP5 N <DEL> 30 PASS BNGTYPE=deletion;SVTYPE=DEL;END=20;SVLEN=-10;CIPOS=0,0;CIEND=0,0 GT:VAF 0/1:0.5"));
        // the duplication's END lies past the chromosome end and is clamped to it
        assertEquals("SMAP1 DELETION | chr1:1000(995-1005)RIGHT chr1:2001(1996-2006)LEFT\n"
                + "SMAP2 INSERTION | chr1:3000(2995-3005)RIGHT | chr1:3101(3096-3106)LEFT\n"
                + "SMAP3 TANDEM_DUPLICATION | chr1:8001(7996-8006)LEFT chr1:10000(9995-10000)RIGHT\n"
                + "SMAP4 PAIRED_INVERSION | chr1:4000(3995-4005)RIGHT chr1:6000(5995-6005)RIGHT"
                + " | chr1:4001(3996-4006)LEFT chr1:6001(5996-6006)LEFT\n"
                + "SMAP9 UNDEFINED | chr2:9000(9000-9000)-\n"
                + "SMAP7 INTERCHR_TRANSLOCATION | chr1:100(100-100)RIGHT chr2:500(500-500)LEFT\n", describe(events));
    }

    @Test
    public void malformedRecordsAreRefused() throws Exception {
        // Each case pairs an expected message fragment with a VCF body. The cases cover a missing
        // BNGTYPE, an SVTYPE that contradicts BNGTYPE, a one-number CIPOS, a non-numeric CIEND, a
        // BND whose mate is absent, and a mate whose alt allele has an extra bracket.
        String[][] cases = {
                {"BNGTYPE not found", DEL.replace("BNGTYPE=deletion;", "")},
                {"BNGTYPE=DELETION expected [DEL] but got INS", DEL.replace("SVTYPE=DEL", "SVTYPE=INS")},
                {"Unrecognized confidence interval", DEL.replace("CIPOS=-5,5", "CIPOS=5")},
                {"Unexpected non-numerical confidence interval", DEL.replace("CIEND=-5,5", "CIEND=a,5")},
                {"Missing paired breakends for: bnd_SMAP7_1", BND1},
                {"Unrecognized alt allele format", BND1 + "\n" + BND2.replace("]chr1:100]N", "]]chr1:100]N")},
        };
        for (String[] c : cases) {
            try {
                parse(vcf(c[1]));
                // fail runs only if parse returns, and its AssertionError is not a
                // CompletionException, so it escapes the catch and reports the case's text.
                fail(c[0]);
            } catch (CompletionException e) {
                // contains is used instead of equals, so the message may carry extra text around
                // the fragment, and the full message is shown when the check fails.
                assertTrue(e.getMessage(), e.getMessage().contains(c[0]));
            }
        }
    }

    @Test(expected = CompletionException.class)
    public void anEmptyMateIdListIsRefused() {
        // The record is built in memory with htsjdk so that MATEID can be an empty list; the
        // helper must throw CompletionException instead of returning.
        BnVcfParseUtil.guardedGetMateId(new VariantContextBuilder("x", "chr1", 100, 100, Collections.singletonList(Allele.REF_N))
                .attribute("MATEID", Collections.emptyList()).make());
    }
}
