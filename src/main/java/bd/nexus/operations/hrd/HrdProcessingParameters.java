/*
 * Holds the seven size thresholds, in bases, used for LST, LOH and TAI processing, and renders
 * them as megabase strings for display. Values come either from a map keyed by the public
 * display-name constants, with a default for each missing key, or from explicit constructor
 * arguments. All fields are final, so an instance never changes after construction. Every display
 * getter goes through convertDoubleToMb. The LST minimum picks both its label and its value by
 * whether the segment size is NaN.
 */
package bd.nexus.operations.hrd;

import java.util.Map;

public class HrdProcessingParameters {
    /**
     * Read only as the label that lstMinSizeDisplayName returns; the map constructor reads no
     * entry under this key.
     */
    private static final String LST_MIN_EVENT_SIZE = "Minimum LST event size";
    static final String LST_MIN_SEGMENT_SIZE = "Minimum LST segment size";
    public static final String LST_MAX_GAP = "Maximum LST gap size";
    public static final String LOH_MIN_SIZE = "Minimum LOH event size";
    public static final String LOH_MAX_GAP = "Maximum LOH gap size";
    public static final String TAI_MIN_SIZE = "Minimum TAI event size";
    public static final String TAI_MAX_GAP = "Maximum TAI gap size";

    /**
     * Used when the map lacks the matching key; 10000000 displays as "10.0 Mb" through
     * convertDoubleToMb.
     */
    static final double DEFAULT_MIN_LST_SEGMENT_SIZE = 10000000d;
    static final double DEFAULT_MAX_LST_GAP_SIZE = 3000000d;
    static final double DEFAULT_MIN_LOH_EVENT_SIZE = 15000000d;
    private static final double DEFAULT_MAX_LOH_GAP_SIZE = 3000000d;
    static final double DEFAULT_MIN_TAI_EVENT_SIZE = 3000000d;
    private static final double DEFAULT_MAX_TAI_GAP_SIZE = 3000000d;

    private final double minLstEventSize;
    private final double  minLstSegmentSize;
    private final double  maxLstGapSize;
    private final double  minLohEventSize;
    private final double  maxLohGapSize;
    private final double  minTaiEventSize;
    private final double  maxTaiGapSize;

    /**
     * A key missing from params takes its default. A key mapped to null makes getOrDefault return
     * null, and unboxing that into a double field throws NullPointerException. The LST event size
     * is always NaN on this path.
     */
    public HrdProcessingParameters(Map<String, Double> params) {
        minLstEventSize = Double.NaN;
        minLstSegmentSize = params.getOrDefault(LST_MIN_SEGMENT_SIZE, DEFAULT_MIN_LST_SEGMENT_SIZE);
        maxLstGapSize = params.getOrDefault(LST_MAX_GAP, DEFAULT_MAX_LST_GAP_SIZE);
        minLohEventSize = params.getOrDefault(LOH_MIN_SIZE, DEFAULT_MIN_LOH_EVENT_SIZE);
        maxLohGapSize = params.getOrDefault(LOH_MAX_GAP, DEFAULT_MAX_LOH_GAP_SIZE);
        minTaiEventSize = params.getOrDefault(TAI_MIN_SIZE, DEFAULT_MIN_TAI_EVENT_SIZE);
        maxTaiGapSize = params.getOrDefault(TAI_MAX_GAP, DEFAULT_MAX_TAI_GAP_SIZE);
    }

    /**
     * Delegates with NaN as the LST event size, so the segment label and value are shown unless
     * minLstSegmentSize is itself NaN.
     */
    public HrdProcessingParameters(
            double minLstSegmentSize, double maxLstGapSize, double minLohEventSize,
            double maxLohGapSize, double minTaiEventSize, double maxTaiGapSize) {
        this(Double.NaN, minLstSegmentSize, maxLstGapSize, minLohEventSize,
                maxLohGapSize, minTaiEventSize, maxTaiGapSize
        );
    }

    public HrdProcessingParameters(
            double minLstEventSize, double minLstSegmentSize, double maxLstGapSize, double minLohEventSize,
            double maxLohGapSize, double minTaiEventSize, double maxTaiGapSize) {
        this.minLstEventSize = minLstEventSize;
        this.minLstSegmentSize = minLstSegmentSize;
        this.maxLstGapSize = maxLstGapSize;
        this.minLohEventSize = minLohEventSize;
        this.maxLohGapSize = maxLohGapSize;
        this.minTaiEventSize = minTaiEventSize;
        this.maxTaiGapSize = maxTaiGapSize;
    }

    public double getMinLstSegmentSize() {
        return minLstSegmentSize;
    }

    public double getMaxLstGapSize() {
        return maxLstGapSize;
    }

    public double getMinLohEventSize() {
        return minLohEventSize;
    }

    public double getMaxLohGapSize() {
        return maxLohGapSize;
    }

    public double getMinTaiEventSize() {
        return minTaiEventSize;
    }

    public double getMaxTaiGapSize() {
        return maxTaiGapSize;
    }

    /**
     * A NaN segment size means only the event size applies, so the event label is shown;
     * getDisplayMinLstSegmentSize makes the same NaN test, and the two must stay in step.
     */
    public String lstMinSizeDisplayName() {
        return Double.isNaN(minLstSegmentSize) ? LST_MIN_EVENT_SIZE : LST_MIN_SEGMENT_SIZE;
    }

    public String getDisplayMinLstSegmentSize() {
        double param = Double.isNaN(minLstSegmentSize) ? minLstEventSize : minLstSegmentSize;
        return convertDoubleToMb(param);
    }

    public String getDisplayMaxLstGapSize() {
        return convertDoubleToMb(maxLstGapSize);
    }

    public String getDisplayMinLohEventSize() {
        return convertDoubleToMb(minLohEventSize);
    }

    public String getDisplayMaxLohGapSize() {
        return convertDoubleToMb(maxLohGapSize);
    }

    public String getDisplayMinTaiEventSize() {
        return convertDoubleToMb(minTaiEventSize);
    }

    public String getDisplayMaxTaiGapSize() {
        return convertDoubleToMb(maxTaiGapSize);
    }

    /**
     * Divides by one million and appends the unit using Double's string form: 3000000 gives "3.0
     * Mb", 1500000 gives "1.5 Mb" and NaN gives "NaN Mb".
     */
    private String convertDoubleToMb(double parameter) {
        return (parameter / 1e6) + " Mb";
    }
}
