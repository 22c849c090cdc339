package legacy.bd.cgh;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Valued regions held as one list per chromosome index; a chromosome without regions has no list.
 */
public class ValuedGenome<T> {
    private final OrganismInfo organism;
    private final TreeMap<Integer, ValuedRegionList<T>> lists;

    public ValuedGenome(OrganismInfo organism, Map<Integer, ValuedRegionList<T>> lists) {
        this.organism = organism;
        this.lists = new TreeMap<>(lists);
    }

    /** Splits the list by chromosome, keeping the order of the regions within each chromosome. */
    public ValuedGenome(OrganismInfo organism, ValuedRegionList<T> regions) {
        this.organism = organism;
        this.lists = new TreeMap<>();
        Map<Integer, ValuedRegionListBuilder<T>> builders = new TreeMap<>();
        for (ValuedRegion<T> vr : regions) {
            builders.computeIfAbsent(vr.chromosome(), c -> ValuedRegionLists.create(organism)).add(vr);
        }
        builders.forEach((c, b) -> lists.put(c, b.extract()));
    }

    public ValuedGenome(ValuedRegionList<T> regions) {
        this(regions.getOrganism(), regions);
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    /** The list of the chromosome; empty when it has no regions. */
    public ValuedRegionList<T> get(int chromosome) {
        ValuedRegionList<T> list = lists.get(chromosome);
        return list == null ? ValuedRegionLists.<T>create(organism).extract() : list;
    }

    public ValuedRegionList<T> get(String chromName) {
        return get(organism.getChromosomeIndex(chromName));
    }

    /** Indices of the chromosomes that have regions, ascending. */
    public Collection<Integer> availableChromosomes() {
        return lists.keySet();
    }

    public ValuedRegionList<T> allRegions() {
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism);
        for (ValuedRegionList<T> list : lists.values()) {
            builder.addAll(list);
        }
        return builder.extract();
    }

    /** The regions of the region's chromosome that overlap it; empty when that chromosome has none. */
    public ValuedRegionList<T> getOverlapping(ChromosomeRegion region) {
        ValuedRegionList<T> list = get(region.chromosome());
        return list == null ? ValuedRegionLists.<T>create(organism).extract() : list.getOverlapping(region.start(), region.end());
    }
}
