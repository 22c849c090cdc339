package bd.dnacomputation.score;

import bd.nexus.CNVLoader;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.data.AnnotatedRegions;

/**
 * How closely an event matches known CNVs of its direction: a loss is compared with the CNVs
 * observed as losses, a gain with those observed as gains.
 */
public class DGVSimilarity {

    /** The best match of an event. */
    public static class Similarity {
        private final double maxAdjustedOverlap;

        Similarity(double maxAdjustedOverlap) {
            this.maxAdjustedOverlap = maxAdjustedOverlap;
        }

        /**
         * The largest reciprocal overlap, from 0 (none) to 1 (the same region): the shared bases
         * over the length of the longer of event and CNV.
         */
        public double maxAdjustedOverlap() {
            return maxAdjustedOverlap;
        }
    }

    /**
     * @param callValue negative for a loss, otherwise a gain
     */
    public Similarity score(ValuedGenome<AnnotatedRegions.RegionData> cnvs, ChromosomeRegion event, int callValue) {
        String countColumn = callValue < 0 ? CNVLoader.CnvAnnotTableModel.LOSS : CNVLoader.CnvAnnotTableModel.GAIN;
        double max = 0;
        for (ValuedRegion<AnnotatedRegions.RegionData> cnv : cnvs.getOverlapping(event)) {
            if (count(cnv.getValue().getAnnotation(countColumn)) > 0) {
                ChromosomeRegion region = cnv.getRegion();
                double longer = Math.max(event.inclusiveLength(), region.inclusiveLength());
                max = Math.max(max, event.overlapLength(region) / longer);
            }
        }
        return new Similarity(max);
    }

    /** The number of observations; 0 when blank or not a number. */
    private static int count(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
