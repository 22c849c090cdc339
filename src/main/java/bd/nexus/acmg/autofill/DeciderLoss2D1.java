package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Loss variants, which handles 2D branches of HI section; it returns a
 * single selections with id "2D-1", a score of 0.0, and a set of predefined notes. It returns one selection or none.
 *
 */
class DeciderLoss2D1 extends DeciderLoss2CD {

	private static final String NOTES_TEMPLATE = "Loss partially overlaps the 3’ end of established haploinsufficient " +
			"gene %s but only the 3’ untranslated region is involved.";

	DeciderLoss2D1() {
		// When only the 3’ UTR is involved the score is 0.
		super("2D-1", 0.0, NOTES_TEMPLATE, HiGeneOverlap.Type.UTR_3_ONLY);
	}

}
