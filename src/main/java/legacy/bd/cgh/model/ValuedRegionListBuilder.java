/*
 * Contract for collecting valued regions and extracting them as a ValuedRegionList.
 */
package legacy.bd.cgh.model;

import legacy.bd.cgh.ValuedRegion;

public interface ValuedRegionListBuilder<T> {
    void add(ValuedRegion<T> region);

    void addAll(ValuedRegionList<T> regions);

    ValuedRegionList<T> extract();
}
