package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

/**
 * Helper abstract class that serves as base class for specific rules decider(s) for section 3, but for both Gain and Loss
 * variant impact types. For the given input data, it makes the rules decision for guideline category 3A, 3B, or 3C.
 *
 */
abstract class Decider3ABC extends Decider {

	/**
	 * Scores rise with the gene count band: 3A adds nothing, 3B adds 0.45 and 3C adds 0.9.
	 */
	private static final double SCORE_3A = 0;

	private static final double SCORE_3B = 0.45;

	private static final double SCORE_3C = 0.9;

	/**
	 * Set of threshold values that determine the guideline category to use for a given input data.
	 */
	abstract int maximum3ACount();

	/**
	 * Inclusive upper bound of the 3B band; counts above it fall into 3C.
	 */
	abstract int maximum3BCount();

	/**
	 * Returns computed decision for guideline 3A.
	 */
	private Decision createDecision3A(int geneOverlapCount) {
		// Notes record the raw overlap count, so a count of 12 gives "12 genes".
		String notes = geneOverlapCount + " genes";
		return new Decision(true, "3A", new AcmgEvidenceCategory(SCORE_3A, notes));
	}

	/**
	 * Returns computed decision for guideline 3B.
	 */
	private Decision createDecision3B(int geneOverlapCount) {
		String notes = geneOverlapCount + " genes";
		return new Decision(true, "3B", new AcmgEvidenceCategory(SCORE_3B, notes));
	}

	/**
	 * Returns computed decision for guideline 3C.
	 */
	private Decision createDecision3C(int geneOverlapCount) {
		String notes = geneOverlapCount + " genes";
		return new Decision(true, "3C", new AcmgEvidenceCategory(SCORE_3C, notes));
	}

	/**
	 * Returns the decision for this rules decider (one selection or none), based off of the specified input data, and the
	 * previous selections made by other deciders (Deciders3ABC does not take these into account).
	 * <p>
	 * Checks the number of overlapping RefSeq coding genes and subsequently the thresholds met for 3A, B, or C, and
	 * constructs the decision.
	 * @param inputData is gene symbols, gene and region dosage sensitivities, gene omim phenotypes and phenotype name,
	 * overlapping RefSeq coding genes count. The dgv score, overlap and loss percentages for self and benign regions of
	 * the given variant.
	 * @return one selection corresponding with the its category, a score, and notes consisting of gene overlap count.
	 */
	@Override
	Decision makeDecision(AutoFillInputData inputData, SelectionDecisions decisionsFromUpstreamDeciders) {
		// Upstream selections are ignored, so this decider always returns exactly one of 3A, 3B or
		// 3C and never NO_SELECTION.
		Decision decision;
		int refSeqCount = inputData.getRefSeqCodingGenesOverlapCount();
		// Thresholds are inclusive upper bounds checked in order, so maximum3BCount must not be
		// below maximum3ACount or 3B can never be chosen. With the gain limits 34 and 49, a count
		// of 34 gives 3A, 35 to 49 give 3B and 50 or more give 3C.
		if (refSeqCount <= maximum3ACount()) {
			decision = createDecision3A(refSeqCount);
		} else if (refSeqCount <= maximum3BCount()) {
			decision = createDecision3B(refSeqCount);
		} else {
			decision = createDecision3C(refSeqCount);
		}
		return decision;
	}
}
