package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variants, which are overlapping a dosage sensitive
 * region, partially overlapping yet not overlapping a dosage sensitive gene;
 * For the given input data, it returns a selections with id "2B" and a score of 0.0, depending on those criteria.
 * It returns one selection or none.
 *
 */
class DeciderGain2B extends Decider {

	private static final double SCORE = 0;

	private static final String NOTES = "Partial overlap with TS region without overlap of specific TS gene";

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
		// An existing section 2 selection blocks this one, so the deciders that run earlier in
		// section 2 take precedence. A partial TS gene overlap also rules out 2B, even when the
		// region overlap is partial.
		if (selectionsForSection2.isEmpty()
				&& !inputData.isTsGenePartialOverlap()
				&& inputData.isTsRegionPartialOverlap()) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2B", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
