package legacy.bd.cgh.model;

import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;

/**
 * An unmodifiable list of valued regions, in the order they were added.
 */
public class ValuedRegionList<T> implements Iterable<ValuedRegion<T>> {
    private final OrganismInfo organism;
    private final List<ValuedRegion<T>> regions;

    ValuedRegionList(OrganismInfo organism, List<ValuedRegion<T>> regions) {
        this.organism = organism;
        this.regions = regions;
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    public int size() {
        return regions.size();
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    public ValuedRegion<T> get(int index) {
        return regions.get(index);
    }

    @Override
    public Iterator<ValuedRegion<T>> iterator() {
        return regions.iterator();
    }

    /** The regions that share at least one base with start..end (inclusive), whatever their chromosome. */
    public ValuedRegionList<T> getOverlapping(double start, double end) {
        DefaultValuedRegionListBuilder<T> builder = new DefaultValuedRegionListBuilder<>(organism);
        for (ValuedRegion<T> vr : regions) {
            if (vr.start() <= end && start <= vr.end()) {
                builder.add(vr);
            }
        }
        return builder.extract();
    }
}
