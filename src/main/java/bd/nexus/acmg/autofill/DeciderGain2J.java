package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variant overlapping an HI gene partially, and patient's phenotype
 * not specific or unknown. For the given input data, it returns a single selections with id "2J", and a set of
 * predefined notes. It returns either one selection or none.
 *
 */
class DeciderGain2J extends Decider {

	private static final double SCORE = 0;

	private static final String NOTES = "One breakpoint is within an established HI gene, patient’s phenotype is "
			+ "either inconsistent with what is expected for LOF of that gene OR unknown";

	/**
	 * Returns the decision for this rules decider (one selection or none), based off of the specified input data, and the
	 * previous selections made by other deciders: decision creation is skipped if section 2 has rules selections.
	 * @param inputData is gene symbols, gene and region dosage sensitivities, gene omim phenotypes and phenotype name,
	 * overlapping RefSeq coding genes count. The dgv score, overlap and loss percentages for self and benign regions of
	 * the given variant.
	 * @return one selection corresponding with the its category, a score, and a set of predefined notes.
	 */
	@Override
	Decision makeDecision(
			AutoFillInputData inputData,
			SelectionDecisions decisionsFromUpstreamDeciders) {
		Map<String, AcmgEvidenceCategory> selectionsForSection2 = decisionsFromUpstreamDeciders.getSelections("2");
		Decision decision;
		// 2J and 2K share the partial-overlap test and split on the SAP specificity flag, so at
		// most one of the two matches for the same input.
		if (selectionsForSection2.isEmpty()
				&& inputData.isHiGenePartialOverlap()
				&& !inputData.isHiGeneSapScoreSpecific()) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2J", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
