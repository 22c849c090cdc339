package bd.nexus.acmg.autofill;

/**
 * Enumeration of the gene model region types (suffixes) we care about in the
 * HI gene model file.
 */
enum HiGeneComponent
{
	/**
	 * Suffixes are matched against the end of region names, and the gene name is the text left
	 * before the suffix.
	 */
	UTR_5("-5UTR"),
	UTR_3("-3UTR"),
	NEXT_TO_LAST("-NextToLast"),
	LAST_EXON_PATH("-LastExonPath");

	private final String suffix;

	HiGeneComponent(String suffix)
	{
		this.suffix = suffix;
	}

	String getSuffix()
	{
		return suffix;
	}
}
