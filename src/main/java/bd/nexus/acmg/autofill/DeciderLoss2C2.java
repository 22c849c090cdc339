package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Loss variants, which are overlapping the 5’ end of an established HI
 * gene, only 5’ UTR is involved: For them it returns a single selections with id "2C-2", a score of 0.0, and a set of
 * predefined notes. It returns one selection or none.
 *
 */
class DeciderLoss2C2 extends DeciderLoss2CD {

	private static final String NOTES_SUFFIX = " and only the 5’ UTR is involved";

	DeciderLoss2C2() {
		// The same 5’-end prefix as 2C-1, but with only the UTR involved the score is 0.
		super("2C-2", 0.0, DeciderConstants.NOTES_PREFIX_LOSS_2C + NOTES_SUFFIX, HiGeneOverlap.Type.UTR_5_ONLY);
	}

}
