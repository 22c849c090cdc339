package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Loss variants, which are overlapping the 5’ end of an established HI
 * gene, coding sequence is involved: For them it returns a single selections with id "2C-1", a score of 0.9, and a set of
 * predefined notes. It returns one selection or none.
 *
 */
class DeciderLoss2C1 extends DeciderLoss2CD {

	private static final String NOTES_TEMPLATE = DeciderConstants.NOTES_PREFIX_LOSS_2C + " and coding sequence is involved";

	DeciderLoss2C1() {
		// The 5’-end overlap with coding sequence involved scores 0.9. The template keeps the %s
		// placeholder for the gene names.
		super("2C-1", 0.9, NOTES_TEMPLATE, HiGeneOverlap.Type.UTR_5_CODING);
	}

}
