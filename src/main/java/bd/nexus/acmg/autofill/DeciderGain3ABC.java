package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for Gain variants in section 3 groups; Dependent on class
 * Decider3ABC, it implements logic to make a decision based on the specified input data for a Gain variant, and exactly
 * one category out of 3A, 3B, or 3C, may be selected by a given object.
 *
 */
class DeciderGain3ABC extends Decider3ABC {

	/**
	 * Inclusive limits: up to 34 overlapping coding genes gives 3A, 35 to 49 gives 3B and 50 or
	 * more gives 3C.
	 */
	private static final int MAXIMUM_3A_COUNT = 34;

	private static final int MAXIMUM_3B_COUNT = 49;

	@Override
	int maximum3ACount() {
		return MAXIMUM_3A_COUNT;
	}

	@Override
	int maximum3BCount() {
		return MAXIMUM_3B_COUNT;
	}

}
