/*
 * Marks a reference as needed but absent, and supplies the failure text that ProcCramRefManager
 * throws.
 */
package bd.nexus.operations.cram;

public class CramRefUnavailableState extends CramRefState {

    private final String cramRefUnavailableMessage;

    @Override
    public String getCramRefAbsentMessage() {
        return cramRefUnavailableMessage;
    }

    public CramRefUnavailableState(String cramRefUnavailableMessage) {
        super(true, true);
        this.cramRefUnavailableMessage = cramRefUnavailableMessage;
    }

}
