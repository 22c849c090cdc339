/*
 * Gathers an HRD result for display: the genome-wide LOH percentage, three scores, the LST
 * breakpoints, the merged LST, LOH and TAI calls, and the thresholds used. The static factory
 * copies all of these out of an HRDData. The public full constructor instead derives the three
 * scores from the sizes of the breakpoint, LOH and TAI data. The view methods walk chromosomeNames
 * in order and turn each table row into "chrom:position" or "chrom:start-end" text joined by a
 * caller-given separator. The has*Info checks treat a NaN score as missing.
 */
package bd.nexus.operations.hrd;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.domainentities.core.HRDData;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class HrdRegionsAndBreakpoints {
    private double percentGLOH; // percentage of the genome with loss of heterozygosity

    private double lstScore;
    private GenomeData lstCalls;
    private GenomeData lstBreakpoints;

    private double lohScore;
    private GenomeData lohCalls;

    private double taiScore;
    private GenomeData taiCalls;

    private final String[] chromosomeNames;
    /**
     * Uses the default locale, so grouping separators vary; in an English locale 1234567 renders
     * as "1,234,567".
     */
    private final Format positionFormat = DecimalFormat.getNumberInstance();
    private final HrdProcessingParameters processingParams;


    /**
     * Scores here come from size(): if it reports 2 breakpoints, 5 LOH calls and 0 TAI calls, the
     * scores are 2.0, 5.0 and 0.0. A null data argument fails at size(), and a null percentGLOH
     * fails on unboxing in the private constructor.
     */
    public HrdRegionsAndBreakpoints(
            Double percentGLOH,
            GenomeData lstBreakpoints,
            GenomeData lstCalls,
            GenomeData lohCalls,
            GenomeData taiCalls,
            HrdProcessingParameters hrdProcessingParameters,
            String[] orderedChromosomeNames
    ) {
        this(
                percentGLOH,
                lstBreakpoints,
                lstCalls,
                lohCalls,
                taiCalls,
                new HrdScores(lstBreakpoints.size(), lohCalls.size(), taiCalls.size()),
                hrdProcessingParameters,
                orderedChromosomeNames
        );
    }

    private HrdRegionsAndBreakpoints(
            Double percentGLOH,
            GenomeData lstBreakpoints,
            GenomeData lstCalls,
            GenomeData lohCalls,
            GenomeData taiCalls,
            HrdScores hrdScores, HrdProcessingParameters hrdProcessingParameters, String[] orderedChromosomeNames) {
        this.percentGLOH = percentGLOH;
        this.lstBreakpoints = lstBreakpoints;
        this.lstCalls = lstCalls;
        this.lohCalls = lohCalls;
        this.taiCalls = taiCalls;

        lstScore = hrdScores.getLstScore();
        lohScore = hrdScores.getLohScore();
        taiScore = hrdScores.getTaiScore();
        chromosomeNames = orderedChromosomeNames;
        processingParams = hrdProcessingParameters;
    }

    /**
     * Scores come straight from the HRDData, so a NaN score passes through and its has*Info check
     * returns false. The LST event size is carried over as well, which the map-based parameters
     * constructor never sets.
     */
    public static HrdRegionsAndBreakpoints createHrdRegionsAndBreakpoints(HRDData hrdData, String[] orderedChromosomeNames) {
        GenomeData lstBreakpoints = hrdData.lstData().breakpoints();
        GenomeData lstCalls = hrdData.lstData().mergedCalls();
        GenomeData lohCalls = hrdData.lohData().mergedCalls();
        GenomeData taiCalls = hrdData.taiData().mergedCalls();

        double percentGLOH = hrdData.percentGLOH();

        double lstScore = hrdData.lstData().score();
        double lohScore = hrdData.lohData().score();
        double taiScore = hrdData.taiData().score();
        HrdScores scores = new HrdScores(lstScore, lohScore, taiScore);

        double minLstEventSize = hrdData.lstData().minEventSize();
        double minLstSegmentSize = hrdData.lstData().minSegmentSize();
        double maxLstGapSize = hrdData.lstData().maxGapSize();
        double minLohEventSize = hrdData.lohData().minEventSize();
        double maxLohGapSize = hrdData.lohData().maxGapSize();
        double minTaiEventSize = hrdData.taiData().minEventSize();
        double maxTaiGapSize = hrdData.taiData().maxGapSize();

        HrdProcessingParameters params = new HrdProcessingParameters(
                minLstEventSize, minLstSegmentSize, maxLstGapSize,
                minLohEventSize, maxLohGapSize,
                minTaiEventSize, maxTaiGapSize
        );

        return new HrdRegionsAndBreakpoints(
                percentGLOH,
                lstBreakpoints, lstCalls, lohCalls, taiCalls,
                scores, params,
                orderedChromosomeNames
        );
    }

    /**
     * Leaves percentGLOH and the scores at 0.0 and every GenomeData field null, so each view
     * method returns an empty string through its null check.
     */
    public HrdRegionsAndBreakpoints(String[] orderedChromosomeNames, HrdProcessingParameters hrdProcessingParams) {
        this.chromosomeNames = orderedChromosomeNames;
        this.processingParams = hrdProcessingParams;
    }


    public double getPercentGLOH() {
        return percentGLOH;
    }

    public double getLstScore() {
        return lstScore;
    }

    public double getLohScore() {
        return lohScore;
    }

    public double getTaiScore() {
        return taiScore;
    }

    public GenomeData getLstBreakpoints() {
        return lstBreakpoints;
    }

    public GenomeData getLstCalls() {
        return lstCalls;
    }

    public GenomeData getLohCalls() {
        return lohCalls;
    }

    public GenomeData getTaiCalls() {
        return taiCalls;
    }

    public boolean hasLstInfo() {
        return !Double.isNaN(lstScore);
    }

    public boolean hasLohInfo() {
        return !Double.isNaN(lohScore);
    }

    public boolean hasTaiInfo() {
        return !Double.isNaN(taiScore);
    }

    /**
     * True when at least one of the three scores is not NaN.
     */
    public boolean exists() {
        return hasLstInfo() || hasLohInfo() || hasTaiInfo();
    }

    /**
     * A null breakpoint set yields "" instead of an exception.
     */
    public String getLstBreakpointsView(String separator) {
        return Optional.ofNullable(lstBreakpoints)
                .map(x -> getCombinedBpListString(x, separator))
                .orElse("");
    }

    /**
     * Output order follows chromosomeNames, not the data. Chromosomes absent from the data are
     * skipped, and chromosomes in the data but missing from chromosomeNames are never listed.
     * Column 0 holds the position: a row of 1234567 on chromosome "3" gives "3:1,234,567".
     */
    private List<String> getBpList(GenomeData genomeData) {
        ArrayList<String> resultList = new ArrayList<>();
        for (String chromosome : chromosomeNames) {
            if (genomeData.chroms().contains(chromosome)) {
                Tbl table = genomeData.chroms().apply(chromosome);
                for (int row = 0; row < table.length(); row++) {
                    resultList.add(chromosome + ":" + positionFormat.format(table.value(row, 0)));
                }
            }
        }
        return resultList;
    }

    public String getLohRegionsView(String separator) {
        return Optional.ofNullable(lohCalls)
                .map(x -> getCombinedRegionListString(x, separator))
                .orElse("");
    }

    public String getTaiRegionsView(String separator) {
        return Optional.ofNullable(taiCalls)
                .map(x -> getCombinedRegionListString(x, separator))
                .orElse("");
    }

    /**
     * Same walk as getBpList, but columns 0 and 1 form the range; a row of 100 and 2000 on "5"
     * gives "5:100-2,000".
     */
    private List<String> getRegionList(GenomeData genomeData) {
        ArrayList<String> resultList = new ArrayList<>();
        for (String chromosome : chromosomeNames) {
            if (genomeData.chroms().contains(chromosome)) {
                Tbl table = genomeData.chroms().apply(chromosome);
                for (int row = 0; row < table.length(); row++) {
                    resultList.add(
                            chromosome + ":"
                                    + positionFormat.format(table.value(row, 0)) + "-"
                                    + positionFormat.format(table.value(row, 1))
                    );
                }
            }
        }
        return resultList;
    }

    /**
     * An empty list joins to "", so a chromosome set with no rows shows as blank text.
     */
    private String getCombinedBpListString(GenomeData gd, String separator) {
        List<String> items = getBpList(gd);
        return String.join(separator, items);
    }

    private String getCombinedRegionListString(GenomeData gd, String separator) {
        List<String> items = getRegionList(gd);
        return String.join(separator, items);
    }

    public HrdProcessingParameters getProcessingParams() {
        return processingParams;
    }
}
