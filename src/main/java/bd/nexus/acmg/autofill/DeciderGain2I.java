package bd.nexus.acmg.autofill;

/**
 * Represents a specific rule selection decider for gains variant, where at least one HI gene is enclosing the given
 * variant. For the given input data, it returns a single selections with id "2I", and a set of predefined notes. It
 * returns either one selection or none.
 *
 */
class DeciderGain2I extends DeciderHiGeneEnclosing {

	private static final String ID = "2I";

	DeciderGain2I() {
		// All selection logic comes from the enclosing-HI-gene base class; only the id differs.
		super(ID);
	}

}
