package legacy.bd.cgh.model;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

/**
 * Builders of and computations over valued region lists.
 */
public class ValuedRegionLists {

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism, int capacity) {
        return new DefaultValuedRegionListBuilder<>(organism, capacity);
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism) {
        return new DefaultValuedRegionListBuilder<>(organism);
    }

    /** A builder of regions without organism. */
    public static <T> ValuedRegionListBuilder<T> create(int capacity) {
        return new DefaultValuedRegionListBuilder<>(null, capacity);
    }

    /** Bases from start to end, both included: 100..200 is 101 bases. */
    public static long lengthInclusive(double start, double end) {
        return (long) (end - start) + 1;
    }

    /** True when some region of the list lies wholly inside the given region. */
    public static boolean hasInside(ValuedRegionList<?> list, ChromosomeRegion region) {
        for (ValuedRegion<?> vr : list) {
            if (region.contains(vr.getRegion())) {
                return true;
            }
        }
        return false;
    }

    public static double[] extractMidpoints(ValuedRegionList<Double> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).getRegion().midpoint();
        }
        return result;
    }

    public static double[] extractDoubleValues(ValuedRegionList<Double> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).getValue();
        }
        return result;
    }
}
