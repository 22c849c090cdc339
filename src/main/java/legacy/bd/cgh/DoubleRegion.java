/*
 * Pairs a chromosome region with a primitive double. getValue boxes it on each call, while the
 * public field reads it without boxing.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public class DoubleRegion extends ValuedRegion<Double> {
    public final double value;

    public DoubleRegion(OrganismInfo organism, int chromosome, double start, double end, double value) {
        super(new ChromosomeRegion(organism, chromosome, start, end));
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
