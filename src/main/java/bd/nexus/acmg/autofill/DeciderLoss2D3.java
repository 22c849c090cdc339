package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Loss variants, which handles 2D branches of HI section; it returns a
 * single selections with id "2D-3", a score of 0.3, and a set of predefined notes. It returns one selection or none.
 *
 */
class DeciderLoss2D3 extends DeciderLoss2CD {

	private static final String NOTES_TEMPLATE = "Loss partially overlaps the 3’ end of established haploinsufficient " +
			"gene %s. Only the last exon is involved and no other established pathogenic variants have been " +
			"reported in this exon.";

	DeciderLoss2D3() {
		// A last-exon overlap with no other reported pathogenic variants scores 0.3.
		super("2D-3", 0.3, NOTES_TEMPLATE, HiGeneOverlap.Type.UTR_3_LAST_EXON_ONLY);
	}

}
