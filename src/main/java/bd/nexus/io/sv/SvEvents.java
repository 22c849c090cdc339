/*
 * Immutable wrapper holding a list of structural-variant events.
 */
package bd.nexus.io.sv;

import java.util.List;

import lombok.Value;

@Value
public class SvEvents {
	private final List<SvEvent> svEventList;
}
