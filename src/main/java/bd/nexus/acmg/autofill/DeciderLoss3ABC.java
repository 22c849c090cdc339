/*
 * Deletion form of the section 3 decider, giving Decider3ABC its 3A and 3B maxima of 24 and 34.
 */
package bd.nexus.acmg.autofill;

/**
 * Section 3 (3A/3B/3C) decider for deletions.
 */
class DeciderLoss3ABC extends Decider3ABC
{
	private static final int MAXIMUM_3A_COUNT = 24;
	private static final int MAXIMUM_3B_COUNT = 34;

	@Override
	int maximum3ACount()
	{
		return MAXIMUM_3A_COUNT;
	}

	@Override
	int maximum3BCount()
	{
		return MAXIMUM_3B_COUNT;
	}
}
