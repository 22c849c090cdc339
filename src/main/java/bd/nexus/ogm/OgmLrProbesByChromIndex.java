package bd.nexus.ogm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups probes by 0-based chromosome index; indexes with no probes have no entry.
 */
public class OgmLrProbesByChromIndex {

    private final Map<Integer, List<OgmLabelCountLrProbe>> map;

    public OgmLrProbesByChromIndex(int nChromosomes) {
        map = new HashMap<>(nChromosomes);
    }

    /**
     * Returns -1 when no probe has been added.
     */
    int getMaxChromIndex() {
        return map.keySet().stream().mapToInt(i -> i).max().orElse(-1);
    }

    /**
     * Adds a probe to the collection for a chromosome.
     * @param chromIndex             0-based chromosome index
     * @param lrProbe probe to add
     */
    public void add(int chromIndex, OgmLabelCountLrProbe lrProbe) {
        // The list is created the first time an index is seen; the index passed to ArrayList::new
        // becomes only an initial capacity.
        map.computeIfAbsent(chromIndex, ArrayList::new).add(lrProbe);
    }

    /**
     * Returns the OgmLabelCountLrProbe for the requested chromosome, or an empty
     * list if the chromosome has no OgmLabelCountLrProbe.
     * @param chrIndex 0-based chromosome index
     * @return probe locations, possibly empty
     */
    List<OgmLabelCountLrProbe> get(int chrIndex) {
        // The empty default list is immutable, so callers must not add to it.
        return map.getOrDefault(chrIndex, Collections.emptyList());
    }

    /**
     * Returns the collections of probe locations for all chromosomes.
     * @return list of all chromosome collections of location
     */
    public Collection<List<OgmLabelCountLrProbe>> getAll() {
        return map.values();
    }
}
