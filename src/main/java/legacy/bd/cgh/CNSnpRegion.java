/*
 * Pairs a chromosome region with a copy number and a B-allele frequency. The value is built once
 * in the constructor, and getValue returns that same object each time.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.segment.CNSnpValue;

public class CNSnpRegion extends ValuedRegion<CNSnpValue> {
    private final CNSnpValue value;

    public CNSnpRegion(OrganismInfo organism, int chromosome, double start, double end, double cn, double balleleFreq) {
        super(new ChromosomeRegion(organism, chromosome, start, end));
        this.value = new CNSnpValue(cn, balleleFreq);
    }

    @Override
    public CNSnpValue getValue() {
        return value;
    }
}
