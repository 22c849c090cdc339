package bd.nexus.acmg.autofill;

import lombok.Value;

/**
 * How an event overlaps one established HI gene.
 */
@Value
public class HiGeneOverlap {

	public enum Type {
		/** The gene lies wholly inside the event. */
		COMPLETE(false),
		/** The event lies wholly inside the gene: both breakpoints are in it. */
		ENCLOSING(false),
		UTR_5_CODING(true),
		UTR_5_ONLY(true),
		UTR_3_ONLY(true),
		UTR_3_OTHER_EXONS(true),
		UTR_3_LAST_EXON_PATH(true),
		UTR_3_LAST_EXON_ONLY(true);

		private final boolean partial;

		Type(boolean partial) {
			this.partial = partial;
		}

		/** One breakpoint lies in the gene. */
		public boolean isPartial() {
			return partial;
		}
	}

	Type type;
	String geneName;
}
