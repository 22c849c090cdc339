/*
 * Unchecked exception the GTC parsers throw for a version byte they do not accept, keeping that
 * byte for callers.
 */
package bd.nexus.io.gtc;

public class GTCVersionException extends IllegalArgumentException {
	private final byte version;

	public GTCVersionException(byte version) {
		super(String.format("Unsupported GTC File version (%d)", version));
		this.version = version;
	}

	public byte getVersion() {
		return this.version;
	}
}
