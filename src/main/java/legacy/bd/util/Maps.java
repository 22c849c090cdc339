package legacy.bd.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map helpers.
 */
public class Maps {
    /**
     * @return each value mapped to its index in the array
     */
    public static Map<String, Integer> indexMap(String[] values) {
        Map<String, Integer> result = new HashMap<>();
        for (int i = 0; i < values.length; i++)
            result.put(values[i], i);
        return result;
    }

    /**
     * @return each value of any of the sets mapped to the keys whose set holds it
     */
    public static <K, V> Map<V, Set<K>> setInvert(Map<K, Set<V>> map) {
        Map<V, Set<K>> result = new HashMap<>();
        for (Map.Entry<K, Set<V>> e : map.entrySet())
            for (V v : e.getValue())
                result.computeIfAbsent(v, x -> new HashSet<>()).add(e.getKey());
        return result;
    }
}
