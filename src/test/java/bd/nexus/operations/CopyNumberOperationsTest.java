/*
 * Checks copy-number operations on the CnTestOrganism genome: the aberrant cell fraction of CN and
 * AOH events, the control ploidy of X and Y per file type, BAF quality outside CN calls, and
 * merging and splitting CN and BAF tracks. doubles() builds a ValuedGenome from flat quadruples,
 * so each test writes its tracks as plain numbers. setUp writes a new organism into the temporary
 * folder before each test, and every helper reads it from org.
 */
package bd.nexus.operations;

import static bd.nexus.operations.CnTestOrganism.MB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bd.nexus.datatype.AffyCelFileType;
import bd.nexus.datatype.AgilentFEFileType;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.settings.ncn.NCNParam;
import bd.nexus.settings.ncn.NCNProcessingStep;
import bd.nexus.settings.ncn.NCNProcessingType;

import java.util.Arrays;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;

/** Aberrant cell fraction, BAF QC and CN/BAF merge over chr1, chr2, chrX, chrY (hg38 PAR). */
public class CopyNumberOperationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OrganismInfo org;

    @Before
    public void setUp() throws Exception {
        // org must be set before doubles() or acf() run, since both build regions against it.
        org = CnTestOrganism.create(tmp.getRoot());
    }

    /** {chrom, startMb, endMb, value}, ...: the span startMb * MB + 1 .. endMb * MB, or a 1000-base probe at startMb * MB when endMb equals startMb. */
    private ValuedGenome<Double> doubles(double... v) {
        // Each region takes four numbers, so v.length / 4 is the region count.
        ValuedRegionListBuilder<Double> b = ValuedRegionLists.create(org, v.length / 4);
        for (int i = 0; i < v.length; i += 4) {
            double s = v[i + 1] * MB;
            double e = v[i + 2] * MB;
            // {0, 10, 30, x} gives chr index 0 over 10000001..30000000; {0, 5, 5, x} gives the
            // probe 5000000..5000999.
            b.add(new DoubleRegion(org, (int) v[i], e > s ? s + 1 : s, e > s ? e : s + 999, v[i + 3]));
        }
        return new ValuedGenome<>(b.extract());
    }

    @SafeVarargs
    private static <T> Seq<T> seq(T... xs) {
        // The Scala immutable List is the form the Scala NCN settings classes take.
        return JavaConverters.asScalaBuffer(Arrays.asList(xs)).toList();
    }

    private ProcessingAberrantCellFractionCalculator acf(String fileType) {
        // The 40 probes have chromosome slot 4 * mb - 4 left at 0 (chr1) and sit at 1..40 Mb.
        // Those at 10..29 Mb are -0.5 and the rest 0.0.
        double[] probes = new double[4 * 40];
        for (int mb = 1; mb <= 40; mb++) {
            probes[4 * mb - 3] = probes[4 * mb - 2] = mb;
            probes[4 * mb - 1] = mb >= 10 && mb < 30 ? -0.5 : 0.0;
        }
        ValuedRegionListBuilder<Integer> loss = ValuedRegionLists.create(org, 1);
        // One loss call, value -1, spans chr1 10000001..30000000.
        loss.add(ValuedRegions.create(org, 0, 10 * MB + 1, 30 * MB, -1));
        // Both genders are Female. Ploidy and BAF use follow the file type. The third track gives
        // BAF 0.25 over the chr1 loss and 0.3 over chr2 60-80 Mb, which the expected fractions
        // below use.
        return new ProcessingAberrantCellFractionCalculator(org, Option.apply(Gender.Female), Option.apply(Gender.Female),
                1.0, ControlPloidy.fromFileType(fileType), AberrantCellFractionCalculator.shouldIgnoreBaf(fileType),
                doubles(probes), doubles(0, 1, 1, 0.5), doubles(0, 10, 30, 0.25, 1, 60, 80, 0.3),
                new ValuedGenome<>(loss.extract()));
    }

    @Test
    public void aberrantCellFractionFromProbesAndBafSegments() {
        ChromosomeRegion loss = new ChromosomeRegion(org, 0, 10 * MB + 1, 30 * MB);
        // 0.25 * 2 * 0.7071 = 0.3536, and (0.3536 - 1) / -1 = 0.64645, which is 64.645 percent.
        ProcessingAberrantCellFractionCalculator affy = acf(AffyCelFileType.NAME());
        // (0.25 * 2 * 2^-0.5 - 1) / (0 - 1)
        assertEquals(64.645, affy.calculateCNEventFraction(loss, -1, affy.extractProbeMidpointsInt("chr1"),
                affy.extractProbeValuesDouble("chr1")), 1e-3);
        // Agilent FE ignores BAF: (2 * 2^-0.5 - 2) / (1 - 2)
        ProcessingAberrantCellFractionCalculator agilent = acf(AgilentFEFileType.NAME());
        // 2 * 0.7071 - 2 = -0.5858, divided by -1 gives 58.579 percent.
        assertEquals(58.579, agilent.calculateCNEventFraction(loss, -1, agilent.extractProbeMidpointsInt("chr1"),
                agilent.extractProbeValuesDouble("chr1")), 1e-3);
        // an AOH event on chr2, which has no CN call: (1 - 2 * 0.3) * 100
        assertEquals(40.0, affy.calculateSnpEventFraction(new ChromosomeRegion(org, 1, 60 * MB + 1, 80 * MB), 1), 1e-9);
    }

    @Test
    public void controlPloidyOfXAndYFollowsTheFileType() {
        // "other" matches none of the named file types.
        String[] names = {AffyCelFileType.NAME(), BAMSelfRefFileType.NAME(), BAMMultiscaleFileType.NAME(), "other"};
        StringBuilder ploidies = new StringBuilder();
        for (String name : names) {
            ControlPloidy cp = ControlPloidy.fromFileType(name);
            // chrX, chrY outside the PAR, then inside PAR1 (10001-2781479), for a male control
            for (double[] r : new double[][] {{2, 5 * MB}, {3, 5 * MB}, {2, 20000}, {3, 20000}}) {
                // Index 2 is chrX and 3 is chrY; 5 Mb lies outside the PAR, 20000 inside PAR1.
                // Each copy number is cast to int and appended as one digit.
                ploidies.append((int) CnFractionUtil.calcFractionalCopyNumber(org, cp, Gender.Male, 0.0, (int) r[0], r[1], r[1] + 1000, 1.0));
            }
            ploidies.append(' ');
        }
        // Per type the digits are X, Y outside the PAR, then X, Y inside: Affy 2,1,2,1; BAM
        // self-reference 2 everywhere; BAM multiscale 1,1,2,0; others 1 everywhere.
        assertEquals("2121 2222 1120 1111 ", ploidies.toString());
    }

    @Test
    public void bafQualityCountsImbalancedProbesOutsideCalls() {
        // The zygosity thresholds are read from the parameters of an "Analysis" processing step.
        NCNProcessingStep analysis = new NCNProcessingStep("Analysis", seq(), Option.empty(), seq(
                new NCNParam("Homozygous Value Threshold", "0.9"), new NCNParam("Heterozygous Imbalance Threshold", "0.4")));
        Map<String, String> thresholds = JavaConverters.mapAsJavaMap(
                new NCNProcessingType("t", seq(), seq(analysis)).getZygosityThresholds());
        // Five probes on chr1 at 1..5 Mb lie outside the 10-20 Mb call, and the probe at 15 Mb
        // lies inside it.
        ValuedRegionList<Double> baf = doubles(0, 1, 1, 0.05, 0, 2, 2, 0.3, 0, 3, 3, 0.5, 0, 4, 4, 0.7,
                0, 5, 5, 0.95, 0, 15, 15, 0.3).allRegions();
        // 0.3 and 0.7 lie in the imbalance bands; the probe at 15 Mb is under a CN call
        assertEquals(0.4, new BafQC(thresholds).getQuality(baf, doubles(0, 10, 20, 1)), 1e-6);
    }

    @Test
    public void cnAndBafTracksMergeAndSplit() {
        // CN probes sit at chr1 1 and 2 Mb; BAF probes at chr1 1 and 3 Mb and chr2 1 Mb.
        ValuedGenome<Double> cns = doubles(0, 1, 1, 0.1, 0, 2, 2, 0.2);
        ValuedGenome<CNSnpValue> merged = SnpFasst2.mergeVGs(cns, doubles(0, 1, 1, 0.5, 0, 3, 3, 0.6, 1, 1, 1, 0.7));
        // chr1 merges to three regions (1, 2 and 3 Mb), and unzip fills NaN where one track has no
        // value.
        Pair.Of<ValuedRegionList<Double>> chr1 = SnpFasst2.unzip(merged.get(0));
        assertArrayEquals(new double[] {0.1, 0.2, Double.NaN}, ValuedRegionLists.extractDoubleValues(chr1.first), 0);
        assertArrayEquals(new double[] {0.5, Double.NaN, 0.6}, ValuedRegionLists.extractDoubleValues(chr1.second), 0);
        // chr2 has BAF only
        assertTrue(Double.isNaN(merged.get(1).get(0).getValue().cn));
        assertEquals(0.7, merged.get(1).get(0).getValue().balleleFreq, 0);
        try {
            // The CN regions are given 2 Mb before 1 Mb, so merging must throw
            // CompletionException.
            SnpFasst2.mergeVGs(doubles(0, 2, 2, 0.2, 0, 1, 1, 0.1), cns);
            assertTrue("unsorted CN regions must fail", false);
        } catch (CompletionException expected) {
        }
    }
}
