package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variants, which are overlapping TS regions, overlapping benign
 * gains and including additional genomic material;
 * For the given input data, it returns a selections with id "2G" and a score of 0.0, depending on those criteria.
 * It returns one selection or none.
 *
 */
class DeciderGain2G extends Decider {

	private static final double SCORE = 0;

	private static final String NOTES = "Overlaps a benign copy-number gain but includes additional genomic material";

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
		// Selected only when no earlier section 2 decider has chosen, and it adds no weight
		// because the score is 0.
		if (selectionsForSection2.isEmpty() && inputData.getTsBenignOverlap() == TsBenignOverlap.EXTRA_NON_CODING) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2G", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
