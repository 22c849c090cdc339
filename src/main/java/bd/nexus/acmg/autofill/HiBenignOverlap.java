package bd.nexus.acmg.autofill;

/**
 * A categorization of how an event overlaps established benign CNVs.
 */
public enum HiBenignOverlap
{
	/**
	 * Default when the overlap has not been computed; deciders test only ENCLOSING and
	 * OTHER_OVERLAP, so this acts like NONE.
	 */
	NOT_CALCULATED,
	NONE,  // event does not overlap benign CNV
	ENCLOSING,  // event completely contained within benign CNV region
	OTHER_OVERLAP  // neither of the preceding
}
