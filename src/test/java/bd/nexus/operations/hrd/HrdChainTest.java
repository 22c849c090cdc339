package bd.nexus.operations.hrd;

import static bd.nexus.operations.CnTestOrganism.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.HRDData;
import bd.domainentities.core.HRDLstData;
import bd.domainentities.core.HRDScoreData;
import bd.nexus.operations.CnTestOrganism;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.CNSnpRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.CompletionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HRD scores from CN calls, SNP calls and probes, over chr1, chr2, chrX, chrY (centromere 45-55 Mb). */
public class HrdChainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OrganismInfo org;
    private ValuedGenome<CNSnpValue> probes;

    @Before
    public void setUp() throws Exception {
        org = CnTestOrganism.create(tmp.getRoot());
        // 1000-base probes at every Mb of both arms: 1..44 Mb and 56..99 Mb
        ValuedRegionListBuilder<CNSnpValue> b = ValuedRegionLists.create(org, 400);
        for (int c = 0; c < 4; c++) {
            for (int mb = 1; mb < 100; mb++) {
                if (mb < 45 || mb > 55) {
                    b.add(new CNSnpRegion(org, c, mb * MB, mb * MB + 999, 0, 0.5));
                }
            }
        }
        probes = new ValuedGenome<>(b.extract());
    }

    /** Calls as {chrom, start, end, value}, ... */
    private ValuedRegionList<Integer> calls(int... v) {
        ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org, v.length / 4);
        for (int i = 0; i < v.length; i += 4) {
            b.add(ValuedRegions.create(org, v[i], v[i + 1], v[i + 2], v[i + 3]));
        }
        return b.extract();
    }

    /** "chr:pos|chr:pos" of the view, with the locale's digit grouping removed. */
    private static String digits(String view) {
        return view.replaceAll("[^A-Za-z0-9:|-]", "");
    }

    @Test
    public void callsAndProbesGiveTheThreeScores() {
        Map<String, String> config = new HashMap<>();
        config.put("MIN_LST_SEGMENT_SIZE", "10000000");
        config.put("MAX_LST_GAP_SIZE", "3000000");
        config.put("MIN_LOH_EVENT_SIZE", "15000000");
        HrdProcessingParameters params = new HrdProcessingParameters(HrdConfig.getHrdParameters(config));
        // chr1: a single loss on p and AOH on q; chr2: imbalance from the p telomere and a gain to
        // the q telomere; chrX and chrY have no calls.
        ValuedRegionList<Integer> cn = calls(0, 10 * MB + 1, 30 * MB, -1, 1, 60 * MB + 1, 99500000, 1);
        ValuedRegionList<Integer> snp = calls(0, 60 * MB + 1, 80 * MB, 1, 1, 500001, 20 * MB, 3);

        ValuedRegionList<Integer> merged = new HrdCnSnpMerger(org).mergeCnAndSnpTracks(cn, snp);
        ValuedRegionList<Integer> lst = HrdSmootherFactory.createLstSmoother(params, org, merged, probes).calculateSmoothed();
        ValuedRegionList<Integer> loh = HrdSmootherFactory.createLohSmoother(params, org, merged, probes).calculateSmoothed();
        ValuedRegionList<Integer> tai = HrdSmootherFactory.createTaiSmoother(params, org, merged, probes).calculateSmoothed();
        GenomeData breakpoints = new LstEventSelector(params.getMaxLstGapSize(), params.getMinLstSegmentSize())
                .selectCalls(org, new ValuedGenome<>(lst), probes);
        GenomeData lohCalls = new LohEventSelector().selectCalls(org, new ValuedGenome<>(loh), probes);
        GenomeData taiCalls = new TaiEventSelector().selectCalls(org, new ValuedGenome<>(tai), probes);

        HrdRegionsAndBreakpoints result = new HrdRegionsAndBreakpoints(12.5, breakpoints, GenomeData.empty(),
                lohCalls, taiCalls, params, org.chromosomeNames());
        // the chr2 gain reaches the q telomere, so only its start is a breakpoint
        assertEquals(5, result.getLstScore(), 0);
        assertEquals(2, result.getLohScore(), 0);
        assertEquals(2, result.getTaiScore(), 0);
        assertEquals("chr1:10000001|chr1:30000000|chr1:60000001|chr1:80000000|chr2:60000001",
                digits(result.getLstBreakpointsView("|")));
        assertEquals("chr1:10000001-30000000|chr1:60000001-80000000", digits(result.getLohRegionsView("|")));
        // TAI keeps the telomeric chr2 events only
        assertEquals("chr2:500001-20000000|chr2:60000001-99500000", digits(result.getTaiRegionsView("|")));

        HrdRegionsAndBreakpoints shown = HrdRegionsAndBreakpoints.createHrdRegionsAndBreakpoints(new HRDData(12.5,
                new HRDLstData(GenomeData.empty(), 5, Double.NaN, 3 * MB, 10 * MB, breakpoints),
                new HRDScoreData(lohCalls, 2, 15 * MB, 3 * MB), new HRDScoreData(taiCalls, 2, 3 * MB, 3 * MB)),
                org.chromosomeNames());
        assertEquals(result.getLstBreakpointsView("|"), shown.getLstBreakpointsView("|"));
        assertEquals("Minimum LST segment size 10.0 Mb", shown.getProcessingParams().lstMinSizeDisplayName()
                + " " + shown.getProcessingParams().getDisplayMinLstSegmentSize());
    }

    @Test
    public void lstBreakpointsNeedSpacingAndStayOffCentromeresAndWholeChromosomes() {
        ValuedGenome<Integer> calls = new ValuedGenome<>(calls(
                0, 5 * MB + 1, 20 * MB, 3,              // only 5 Mb left of it: no start
                1, 20 * MB + 1, 44000500, 3,            // ends on the last p-arm probe: no end
                2, 1, 100 * MB, 7,                      // whole chromosome: none
                3, 10 * MB + 1, 25 * MB, 3, 3, 26 * MB + 1, 40 * MB, 2)); // 1 Mb apart: the first end is left out
        GenomeData breakpoints = new LstEventSelector(3 * MB, 10 * MB).selectCalls(org, calls, probes);
        HrdRegionsAndBreakpoints view = new HrdRegionsAndBreakpoints(0.0, breakpoints, GenomeData.empty(),
                GenomeData.empty(), GenomeData.empty(), null, org.chromosomeNames());
        assertEquals("chr1:20000000|chr2:20000001|chrY:10000001|chrY:26000001|chrY:40000000",
                digits(view.getLstBreakpointsView("|")));
    }

    @Test
    public void smootherBridgesSmallGapsAndProbeFreeCentromereButNotOverlaps() {
        HrdProcessingParameters params = new HrdProcessingParameters(new HashMap<>());
        // 1 Mb gap, then across the centromere with no probe in between (44000999 .. 56000000)
        ValuedRegionList<Integer> calls = calls(0, 10 * MB, 30 * MB, 3, 0, 31 * MB, 44000999, 2,
                0, 56 * MB, 70 * MB, 6, 1, 10 * MB, 20 * MB, 3, 1, 30 * MB, 40 * MB, 3);
        ValuedRegionList<Integer> loh = HrdSmootherFactory.createLohSmoother(params, org, calls, probes).calculateSmoothed();
        // chr2: the 10 Mb gap is not bridged and each piece is under 15 Mb
        assertEquals(1, loh.size());
        assertEquals(10 * MB + "-" + 70 * MB + ":3", (int) loh.get(0).start() + "-" + (int) loh.get(0).end() + ":" + loh.get(0).getValue());
        try {
            HrdSmootherFactory.createLohSmoother(params, org, calls(0, 10 * MB, 30 * MB, 3, 0, 20 * MB, 40 * MB, 3), probes)
                    .calculateSmoothed();
            assertTrue("overlapping calls must fail", false);
        } catch (CompletionException expected) {
        }
    }
}
