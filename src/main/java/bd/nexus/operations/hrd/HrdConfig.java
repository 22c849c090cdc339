/*
 * Converts raw configuration entries keyed by six fixed names into a map of parsed doubles keyed
 * by readable labels. For example, MIN_LOH_EVENT_SIZE with value 1.5e6 becomes "Minimum LOH event
 * size" mapped to 1500000.0.
 */
package bd.nexus.operations.hrd;

import java.util.HashMap;
import java.util.Map;

public class HrdConfig {
    private static final String LST_MIN_SIZE_CONFIG = "MIN_LST_SEGMENT_SIZE";
    private static final String LST_MAX_GAP_CONFIG = "MAX_LST_GAP_SIZE";
    private static final String LOH_MIN_SIZE_CONFIG = "MIN_LOH_EVENT_SIZE";
    private static final String LOH_MAX_GAP_CONFIG = "MAX_LOH_GAP_SIZE";
    private static final String TAI_MIN_SIZE_CONFIG = "MIN_TAI_EVENT_SIZE";
    private static final String TAI_MAX_GAP_CONFIG = "MAX_TAI_GAP_SIZE";

    public static Map<String, Double> getHrdParameters(Map<String, String> params) {
        Map<String, Double> fixedParams = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys other than the six constants fall through the switch unhandled, so an empty or
            // unrelated input yields an empty map. A non-numeric value makes Double.parseDouble
            // throw NumberFormatException, and a null key makes the String switch throw
            // NullPointerException.
            switch (entry.getKey()) {
                case LST_MIN_SIZE_CONFIG:
                    fixedParams.put("Minimum LST segment size", Double.parseDouble(entry.getValue()));
                    break;
                case LST_MAX_GAP_CONFIG:
                    fixedParams.put("Maximum LST gap size", Double.parseDouble(entry.getValue()));
                    break;
                case LOH_MIN_SIZE_CONFIG:
                    fixedParams.put("Minimum LOH event size", Double.parseDouble(entry.getValue()));
                    break;
                case LOH_MAX_GAP_CONFIG:
                    fixedParams.put("Maximum LOH gap size", Double.parseDouble(entry.getValue()));
                    break;
                case TAI_MIN_SIZE_CONFIG:
                    fixedParams.put("Minimum TAI event size", Double.parseDouble(entry.getValue()));
                    break;
                case TAI_MAX_GAP_CONFIG:
                    fixedParams.put("Maximum TAI gap size", Double.parseDouble(entry.getValue()));
                    break;
            }
        }
        return fixedParams;
    }
}
