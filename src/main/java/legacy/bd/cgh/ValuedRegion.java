/*
 * Base for a chromosome region that carries a value: subclasses supply getValue, and the position
 * accessors pass through to the wrapped region.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A chromosome region carrying a value. Ordered by region.
 */
public abstract class ValuedRegion<T> implements Comparable<ValuedRegion<?>> {
    private final ChromosomeRegion region;

    protected ValuedRegion(ChromosomeRegion region) {
        this.region = region;
    }

    public abstract T getValue();

    public ChromosomeRegion getRegion() {
        return region;
    }

    public OrganismInfo getOrganism() {
        return region.getOrganism();
    }

    public int chromosome() {
        return region.chromosome();
    }

    public double start() {
        return region.start();
    }

    public double end() {
        return region.end();
    }

    @Override
    public int compareTo(ValuedRegion<?> other) {
        // Only the regions are compared, so two regions at the same place compare as 0 even when
        // their values differ or are of different types.
        return region.compareTo(other.region);
    }
}
