package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Loss variants, which handles 2D branches of HI section; it returns a
 * single selections with id "2D-2", a score of 0.9, and a set of predefined notes. It returns one selection or none.
 *
 */
class DeciderLoss2D2 extends DeciderLoss2CD {

	private static final String NOTES_TEMPLATE = "Loss partially overlaps the 3’ end of established haploinsufficient " +
			"gene %s. Only the last exon is involved but other established pathogenic variants have been " +
			"reported in this exon.";

	DeciderLoss2D2() {
		// A last-exon overlap with other reported pathogenic variants in that exon scores 0.9,
		// versus 0.3 for 2D-3.
		super("2D-2", 0.9, NOTES_TEMPLATE, HiGeneOverlap.Type.UTR_3_LAST_EXON_PATH);
	}

}
