/*
 * Builds structural-variant events of Bionano types on a two-chromosome organism, with chr1 and
 * chr2 each 10000 long, and checks two conversions. SvDtUtil turns a paired inversion into a
 * classification event whose regions merge nearby breakends, keeping each fusion's breakend
 * confidence regions. SvEffectiveRegionVisitor picks effective regions by BngType and throws for
 * GAIN. Both go through the same end and event helpers, so only positions, directions and the type
 * differ between cases.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.eventautomaticclassification.api.DtSvFusion;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvGenotypeInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.collection.JavaConverters;

public class SvDtUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt before each test from a fresh temporary cytoband file.
     */
    private OrganismInfo organism;

    @Before
    public void createOrganism() throws Exception {
        File cytoband = tmp.newFile();
        Files.write(cytoband.toPath(), "chr1\t0\t10000\tp11\tgneg\nchr2\t0\t10000\tp11\tgneg\n".getBytes(StandardCharsets.UTF_8));
        organism = new SimpleOrganismInfo("Human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband));
    }

    /**
     * Breakend at pos with a confidence interval from pos-5 to pos+5; for example, 4000 gives 3995
     * to 4005.
     */
    private static SvBreakEnd end(String chr, int pos, SvBreakEnd.Direction direction) {
        return new SvBreakEnd(chr, pos, pos - 5, pos + 5, direction);
    }

    /**
     * Fixed filter, genotype, quality and score values, so only the BngType and the fusions vary
     * between cases.
     */
    private static SvEvent event(BngType type, SvFusion... fusions) {
        return new SvEvent(null, 0, 30, Collections.singleton("PASS"), new SvGenotypeInfo(1, 1, 0), 0.5,
                Arrays.asList(fusions), new BnSvInfo("SMAP1", type, 0, null));
    }

    /**
     * Effective regions reached through the vendor info's visitor and compared as the list's
     * string form.
     */
    private String regions(SvEvent event) {
        return event.getVendorSvInfo().accept(new SvEffectiveRegionVisitor(event, organism)).toString();
    }

    private static final SvBreakEnd.Direction L = SvBreakEnd.Direction.LEFT;
    private static final SvBreakEnd.Direction R = SvBreakEnd.Direction.RIGHT;

    @Test
    public void pairedInversionBecomesClassificationEventOfItsTwoMergedSides() {
        // Right-facing ends at 6000 and 4000 and left-facing ends at 4001 and 6001.
        SvEvent inversion = event(BngType.PAIRED_INVERSION,
                new SvFusion(end("chr1", 6000, R), end("chr1", 4000, R)), new SvFusion(end("chr1", 4001, L), end("chr1", 6001, L)));
        // Ends 4000 and 4001 have intervals 3995..4005 and 3996..4006, which merge into
        // 3995..4006. Likewise 6000 and 6001 merge into 5995..6006.
        SvDtEvent dtEvent = SvDtUtil.asDtSvEventDetails(organism, inversion);

        assertEquals("PAIRED_INVERSION", dtEvent.svTypeName());
        assertEquals(inversion.getUid(), dtEvent.uid());
        // left sides merged, right sides merged
        assertEquals(Arrays.asList(new ChromosomeRegion(organism, 0, 3995, 4006), new ChromosomeRegion(organism, 0, 5995, 6006)),
                JavaConverters.seqAsJavaList(dtEvent.regions().toList()));
        // Each fusion's breakend confidence regions, in fusion order and in the order its two ends
        // were given.
        StringBuilder fusions = new StringBuilder();
        for (DtSvFusion fusion : JavaConverters.asJavaIterable(dtEvent.fusions())) {
            fusions.append(JavaConverters.seqAsJavaList(fusion.breakEndRegions().toList())).append(' ');
        }
        assertEquals(Arrays.asList(end("chr1", 6000, R).createConfidenceRegion(organism),
                end("chr1", 4000, R).createConfidenceRegion(organism)) + " "
                + Arrays.asList(end("chr1", 4001, L).createConfidenceRegion(organism),
                end("chr1", 6001, L).createConfidenceRegion(organism)) + " ", fusions.toString());
    }

    @Test
    public void effectiveRegionsFollowTheBngType() {
        // The chr2 end is given first, yet the expected list starts with the chr1 end.
        SvFusion translocation = new SvFusion(end("chr2", 500, L), end("chr1", 100, R));
        SvFusion deletion = new SvFusion(end("chr1", 1000, R), end("chr1", 2001, L));
        assertEquals(Arrays.asList(end("chr1", 100, R).createConfidenceRegion(organism),
                end("chr2", 500, L).createConfidenceRegion(organism)).toString(),
                regions(event(BngType.INTERCHR_TRANSLOCATION, translocation)));
        // A deletion gives one region, from the first end's low bound 995 to the second end's high
        // bound 2006.
        assertEquals("[" + new ChromosomeRegion(organism, 0, 995, 2006) + "]",
                regions(event(BngType.DELETION, deletion)));
        // GAIN must throw IllegalStateException; if regions returns, the AssertionError fails the
        // test.
        try {
            regions(event(BngType.GAIN, deletion));
            throw new AssertionError("GAIN has no effective regions");
        } catch (IllegalStateException expected) {
            assertEquals("Unsupported type: GAIN", expected.getMessage());
        }
    }
}
