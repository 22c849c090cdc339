/*
 * Carries two flags: whether a CRAM reference is needed and whether it is absent. Both getters
 * throw here, so each subclass overrides the one that matches its flags.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.ReferenceSource;

public class CramRefState {

    private final boolean isCramRefNeeded;
    private final boolean isCramRefAbsent;

    public ReferenceSource getCramRefSource() {
        throw new UnsupportedOperationException("CRAM reference is absent");
    }

    public String getCramRefAbsentMessage() {
        throw new UnsupportedOperationException("cramRefAbsentMessage == null");
    }

    public CramRefState(boolean isCramRefNeeded, boolean isCramRefAbsent) {
        this.isCramRefNeeded = isCramRefNeeded;
        this.isCramRefAbsent = isCramRefAbsent;
    }

    public boolean isCramRefNeeded() { return isCramRefNeeded; }
    public boolean isCramRefAbsent() { return isCramRefAbsent; }

}
