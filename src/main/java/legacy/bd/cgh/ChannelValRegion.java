/*
 * Pairs a chromosome region with a value read on one channel; the int start and end are widened to
 * the double positions that ChromosomeRegion keeps.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public class ChannelValRegion extends ValuedRegion<ChannelVal> {
    private final ChannelVal value;

    public ChannelValRegion(OrganismInfo organism, int chromosome, int start, int end, float value, int channel) {
        super(new ChromosomeRegion(organism, chromosome, start, end));
        this.value = new ChannelVal(value, channel);
    }

    @Override
    public ChannelVal getValue() {
        return value;
    }
}
