/*
 * Immutable structural-variant break end: chromosome name, position, a start-to-end confidence
 * interval and an optional direction. The interval, not the position, becomes the organism's
 * chromosome region.
 */
package bd.nexus.io.sv;

import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import lombok.Value;

@Value
public class SvBreakEnd {
	private final String chr;
	private final int pos;
	private final int start;
	private final int end;
	private final Direction direction;


	/**
	 * Replaces the Lombok getter so that a null direction comes back as an empty Optional.
	 */
	public Optional<Direction> getDirection() {
		return Optional.ofNullable(direction);
	}

	public ChromosomeRegion createConfidenceRegion(final OrganismInfo organism) {
		return new ChromosomeRegion(organism, organism.getChromosomeIndex(this.chr), start, end);
	}

	public enum Direction {
		LEFT('['),
		RIGHT(']');
		public final char bracket;

		Direction(char bracket) {
			this.bracket = bracket;
		}
	}
}
