/*
 * Vendor-specific variant info that accepts a visitor and returns the visitor's result.
 */
package bd.nexus.io.sv;

public interface VendorSvInfo {
	<T> T accept(SvInfoVisitor<T> visitor);
}
