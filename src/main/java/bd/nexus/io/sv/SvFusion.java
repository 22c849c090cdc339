/*
 * Joins two fusion break ends, either of which may be null, and exposes the present ones as a
 * lazily built, cached list.
 */
package bd.nexus.io.sv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import org.jetbrains.annotations.Nullable;

public class SvFusion {
	@Getter
	private final SvBreakEnd breakEnd1;
	@Getter
	private final SvBreakEnd breakEnd2;
	/**
	 * Built on the first getBreakEnds call and reused afterwards; transient keeps it out of Java
	 * and Gson serialization.
	 */
	private transient List<SvBreakEnd> breakEndList = null;

	public SvFusion(SvBreakEnd breakEnd1, SvBreakEnd breakEnd2) {
		this.breakEnd1 = breakEnd1;
		this.breakEnd2 = breakEnd2;
	}

	public List<SvBreakEnd> getBreakEnds() {
		if (this.breakEndList == null) {
			this.breakEndList = makeBreakEndList(this.breakEnd1, this.breakEnd2);
		}

		return breakEndList;
	}

	private static List<SvBreakEnd> makeBreakEndList(@Nullable SvBreakEnd breakEnd1, @Nullable SvBreakEnd breakEnd2) {
		final List<SvBreakEnd> result;

		// Drops null ends, so the list holds two, one or zero break ends, with breakEnd1 before
		// breakEnd2.
		if (breakEnd1 != null && breakEnd2 != null) {
			result = Collections.unmodifiableList(Arrays.asList(breakEnd1, breakEnd2));
		} else if (breakEnd1 != null) {
			result = Collections.singletonList(breakEnd1);
		} else if (breakEnd2 != null) {
			result = Collections.singletonList(breakEnd2);
		} else {
			result = Collections.emptyList();
		}

		return result;
	}
}
