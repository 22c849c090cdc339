package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

/**
 * Represents a specific rule selection decider for Gain variants, which are overlapping a dosage sensitive gene or
 * region; For the given input data, it returns a selections with id "2A" and a score of 1.0, depending on if the
 * variant is a complete overlap of such a gene or region. It returns one selection or none.
 *
 */
class DeciderGain2A extends Decider {

	private static final double SCORE = 1;

	private static final String NOTES = "Complete overlap with TS gene/region";

	/**
	 * Returns the decision for this rules decider (one selection or none), based off of the specified input data, and the
	 * previous selections made by other deciders (DeciderGain2A does not take these into account).
	 * <p>
	 * It is possible that both gene and region are complete overlap with the input variant, yet only one selection is
	 * made.
	 * @param inputData is gene symbols, gene and region dosage sensitivities, gene omim phenotypes and phenotype name,
	 * overlapping RefSeq coding genes count. The dgv score, overlap and loss percentages for self and benign regions of
	 * the given variant.
	 * @return one selection corresponding with the its category, a score, and a set of predefined notes.
	 */
	@Override
	Decision makeDecision(
			AutoFillInputData inputData,
			SelectionDecisions decisionsFromUpstreamDeciders) {
		Decision decision;
		// Either a complete gene overlap or a complete region overlap is enough; when both hold,
		// only one 2A selection with the same notes is made.
		if (inputData.isTsGeneCompleteOverlap() || inputData.isTsRegionCompleteOverlap()) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2A", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
