/*
 * Pairs a chromosome region with an int value; the int start and end become the region's double
 * positions, and getValue boxes the value.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public class IntRegion extends ValuedRegion<Integer> {
    private final int value;

    public IntRegion(OrganismInfo organism, int chromosome, int start, int end, int value) {
        super(new ChromosomeRegion(organism, chromosome, start, end));
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
