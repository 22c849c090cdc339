package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Factory of valued regions.
 */
public class ValuedRegions {

    public static <T> ValuedRegion<T> create(ChromosomeRegion region, final T value) {
        return new ValuedRegion<T>(region) {
            @Override
            public T getValue() {
                return value;
            }
        };
    }

    public static <T> ValuedRegion<T> create(OrganismInfo organism, int chromosome, double start, double end, T value) {
        return create(new ChromosomeRegion(organism, chromosome, start, end), value);
    }

    /** A region without organism; its chromosome name comes from the fixed table. */
    public static DoubleRegion create(int chromosome, double start, double end, double value) {
        return new DoubleRegion(null, chromosome, start, end, value);
    }
}
