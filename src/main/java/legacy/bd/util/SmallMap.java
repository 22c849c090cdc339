package legacy.bd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a map, sized to its entries.
 */
public class SmallMap<K, V> extends HashMap<K, V> {
    public SmallMap(Map<K, V> map) {
        super(map);
    }
}
