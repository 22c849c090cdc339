/*
 * CRAM reference state for a reference present in the local cache; it carries the htsjdk
 * ReferenceSource and passes flags true, false to CramRefState.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.ReferenceSource;

public class CramRefAvailableState extends CramRefState {
    private final ReferenceSource cramRefSource;

    public CramRefAvailableState(final ReferenceSource cramRefSource) {
        super(true, false);
        this.cramRefSource = cramRefSource;
    }

    @Override
    public ReferenceSource getCramRefSource() {
        return cramRefSource;
    }
}
