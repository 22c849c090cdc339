/*
 * Builds an HrdEventsSmoother for each HRD metric from the same calls, probes and organism. The
 * three smoothers differ only in the thresholds and in the pair of event-type tables passed in.
 * For each metric, a map sends raw call types to a canonical type, and a set lists the allowed
 * types. Every target in a metric's map is a member of that metric's allowed set. The tables are
 * built once in static initializers that read only HrdCallConstants, so their order among the
 * static fields does not matter.
 */
package bd.nexus.operations.hrd;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;

public class HrdSmootherFactory {

    private static final Set<Integer> LST_ALLOWED_EVENT_TYPES = initializeValidLstCallValues();
    private static final Set<Integer> LOH_ALLOWED_EVENT_TYPES = initializeValidLohEventTypes();
    private static final Set<Integer> TAI_ALLOWED_EVENT_TYPES = initializeValidTaiEventTypes();
    private static final Map<Integer, Integer> LST_EVENT_TYPE_TO_CANONICAL = initializeLstEventTypeMap();
    private static final Map<Integer, Integer> LOH_EVENT_TYPE_TO_CANONICAL = initializeLohEventTypeMap();
    private static final Map<Integer, Integer> TAI_EVENT_TYPE_TO_CANONICAL = initializeTaiEventTypeMap();

    public static HrdEventsSmoother createLstSmoother(
            HrdProcessingParameters hrdProcParams,
            OrganismInfo organism,
            ValuedRegionList<Integer> calls,
            ValuedGenome<CNSnpValue> probes
    ) {
        double maxLstGapSize = hrdProcParams.getMaxLstGapSize();
        return new HrdEventsSmoother(
                calls, probes,
                LST_EVENT_TYPE_TO_CANONICAL, LST_ALLOWED_EVENT_TYPES,
                maxLstGapSize, maxLstGapSize,
                organism
        );
    }

    /**
     * Passes the LOH minimum event size and then the maximum gap after the type tables; with the
     * parameter defaults these are 15000000 and 3000000.
     */
    public static HrdEventsSmoother createLohSmoother(
            HrdProcessingParameters hrdProcParams,
            OrganismInfo organism,
            ValuedRegionList<Integer> calls,
            ValuedGenome<CNSnpValue> probes
    ) {
        double minEventSize = hrdProcParams.getMinLohEventSize();
        double maxLohGapSize = hrdProcParams.getMaxLohGapSize();
        return new HrdEventsSmoother(
                calls, probes,
                LOH_EVENT_TYPE_TO_CANONICAL, LOH_ALLOWED_EVENT_TYPES,
                minEventSize, maxLohGapSize,
                organism
        );
    }

    /**
     * Same argument order as the LOH smoother but with the TAI thresholds, both 3000000 under the
     * parameter defaults.
     */
    public static HrdEventsSmoother createTaiSmoother(
            HrdProcessingParameters hrdProcParams,
            OrganismInfo organism,
            ValuedRegionList<Integer> calls,
            ValuedGenome<CNSnpValue> probes
    ) {
        double minEventSize = hrdProcParams.getMinTaiEventSize();
        double maxTaiGapSize = hrdProcParams.getMaxTaiGapSize();
        return new HrdEventsSmoother(
                calls, probes,
                TAI_EVENT_TYPE_TO_CANONICAL, TAI_ALLOWED_EVENT_TYPES,
                minEventSize, maxTaiGapSize,
                organism
        );
    }

    private static Set<Integer> initializeValidLstCallValues() {
        // Includes HIGH_GAIN, the target of the HIGH_GAIN_AND_IMBALANCE to HIGH_GAIN mapping, so
        // mapped calls stay allowed.
        return new HashSet<>(Arrays.asList(HrdCallConstants.BIG_LOSS, HrdCallConstants.SINGLE_LOSS_AND_AOH,
                HrdCallConstants.AOH, HrdCallConstants.SINGLE_GAIN_AND_AOH, HrdCallConstants.SINGLE_GAIN,
                HrdCallConstants.HIGH_GAIN_AND_AOH, HrdCallConstants.HIGH_GAIN));
    }

    /**
     * HIGH_GAIN_AND_IMBALANCE is the only LST type remapped; it is not itself in the allowed set,
     * only its target is. singletonMap returns an immutable map.
     */
    private static Map<Integer, Integer> initializeLstEventTypeMap() {
        return Collections.singletonMap(HrdCallConstants.HIGH_GAIN_AND_IMBALANCE, HrdCallConstants.HIGH_GAIN);
    }

    /**
     * The set holds a single member, and Collections.singleton makes it immutable.
     */
    private static Set<Integer> initializeValidLohEventTypes() {
        return Collections.singleton(HrdCallConstants.AOH);
    }

    /**
     * Types SINGLE_LOSS_AND_AOH, SINGLE_GAIN_AND_AOH and HIGH_GAIN_AND_AOH all fold into AOH, the
     * only type LOH keeps.
     */
    private static Map<Integer, Integer> initializeLohEventTypeMap() {
        // A HashMap is used because the map has more than one entry; any other call type has no
        // entry and is left unmapped.
        HashMap<Integer, Integer> result = new HashMap<>();
        result.put(HrdCallConstants.SINGLE_LOSS_AND_AOH, HrdCallConstants.AOH);
        result.put(HrdCallConstants.SINGLE_GAIN_AND_AOH, HrdCallConstants.AOH);
        result.put(HrdCallConstants.HIGH_GAIN_AND_AOH, HrdCallConstants.AOH);
        return result;
    }

    /**
     * IMBALANCE is the only allowed TAI type, and it is not itself a key in the TAI map.
     */
    private static Set<Integer> initializeValidTaiEventTypes() {
        return Collections.singleton(HrdCallConstants.IMBALANCE);
    }

    /**
     * Six types fold into IMBALANCE, the only type TAI keeps. A type added here must map to
     * IMBALANCE, or it is dropped.
     */
    private static Map<Integer, Integer> initializeTaiEventTypeMap() {
        // Every key shown here, including AOH itself, targets IMBALANCE.
        HashMap<Integer, Integer> result = new HashMap<>();
        result.put(HrdCallConstants.SINGLE_LOSS_AND_AOH, HrdCallConstants.IMBALANCE);
        result.put(HrdCallConstants.AOH, HrdCallConstants.IMBALANCE);
        result.put(HrdCallConstants.SINGLE_GAIN_AND_AOH, HrdCallConstants.IMBALANCE);
        result.put(HrdCallConstants.SINGLE_GAIN, HrdCallConstants.IMBALANCE);
        result.put(HrdCallConstants.HIGH_GAIN_AND_AOH, HrdCallConstants.IMBALANCE);
        result.put(HrdCallConstants.HIGH_GAIN_AND_IMBALANCE, HrdCallConstants.IMBALANCE);
        return result;
    }
}
