package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Loss variants, which handles 2D branches of HI section; it returns a
 * single selections with id "2D-4", a score of 0.9, and a set of predefined notes. It returns one selection or none.
 *
 */
class DeciderLoss2D4 extends DeciderLoss2CD {

	private static final String NOTES_TEMPLATE = "Loss partially overlaps the 3’ end of established haploinsufficient " +
			"gene %s including other exons in addition to the last exon. Nonsense-mediated decay is expected to occur.";

	DeciderLoss2D4() {
		// Exons besides the last one are involved, so the score is 0.9, the same as 2D-2.
		super("2D-4", 0.9, NOTES_TEMPLATE, HiGeneOverlap.Type.UTR_3_OTHER_EXONS);
	}

}
