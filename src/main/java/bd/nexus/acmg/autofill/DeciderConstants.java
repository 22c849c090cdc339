package bd.nexus.acmg.autofill;

/**
 * Acts as collection of string parts used to construct notes for various deciders, mainly for section 2.
 *
 */
class DeciderConstants {

	/**
	 * Notes generated for branch 2C: Partial overlap with the 5’ end of an established HI gene <gene name> and
	 * <coding/UTR> are involved.
	 */
	static final String NOTES_PREFIX_LOSS_2C = "Partial overlap with the 5’ end of an established HI " + //
			"gene %s";

	/**
	 * Notes generated for branch 2D: Loss partially overlaps the 3’ end of established haploinsufficient gene <gene name>.
	 */
	static final String NOTES_PREFIX_LOSS_2D = "Loss partially overlaps the 3’ end of established " + //
			"haploinsufficient gene %s";

	/**
	 * In notes generated from 2C, 2D deciders, the names of gene names for each gene is a comma separated value
	 * list, constructed by this separator string.
	 */
	static final String GENE_NAMES_SEPARATOR = ",";

}
