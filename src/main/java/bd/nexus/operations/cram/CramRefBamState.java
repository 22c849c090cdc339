/*
 * CRAM reference state that only sets the parent flags false, true.
 */
package bd.nexus.operations.cram;

public class CramRefBamState extends CramRefState {
    public CramRefBamState() {
        super(false, true);
    }
}
