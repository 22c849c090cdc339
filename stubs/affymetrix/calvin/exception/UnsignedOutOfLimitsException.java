// Stands in for the Affymetrix Fusion SDK's affymetrix.calvin.exception.UnsignedOutOfLimitsException
// (no registry serves that SDK): thrown when a value read from a file does not fit its type.
package affymetrix.calvin.exception;

public class UnsignedOutOfLimitsException extends Exception {
	public UnsignedOutOfLimitsException(String message) {
		super(message);
	}
}
