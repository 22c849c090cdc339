/*
 * Accumulates valued regions in the order they are added and hands them out as a ValuedRegionList
 * for the organism; each extract starts a new list, so the builder can be reused.
 */
package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;

/**
 * Collects regions in the order they are added; extract hands them over and starts a new list.
 */
public class DefaultValuedRegionListBuilder<T> implements ValuedRegionListBuilder<T> {
    private final OrganismInfo organism;
    private List<ValuedRegion<T>> regions;

    public DefaultValuedRegionListBuilder(OrganismInfo organism, int capacity) {
        this.organism = organism;
        this.regions = new ArrayList<>(capacity);
    }

    public DefaultValuedRegionListBuilder(OrganismInfo organism) {
        this(organism, 10);
    }

    @Override
    public void add(ValuedRegion<T> region) {
        regions.add(region);
    }

    @Override
    public void addAll(ValuedRegionList<T> list) {
        for (ValuedRegion<T> region : list) {
            regions.add(region);
        }
    }

    @Override
    public ValuedRegionList<T> extract() {
        ValuedRegionList<T> result = new ValuedRegionList<>(organism, Collections.unmodifiableList(regions));
        // The result is an unmodifiable view over the old list, not a copy, so swapping in a new
        // list keeps later adds out of it.
        regions = new ArrayList<>();
        return result;
    }
}
