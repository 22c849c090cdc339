package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variants, which are overlapping TS region, overlapping benign
 * gains larger than, and not including additional protein coding genes;
 * For the given input data, it returns a selections with id "2F" and a score of -1.0, depending on those criteria.
 * It returns one selection or none.
 *
 */
class DeciderGain2F extends Decider {

	private static final double SCORE = -1;

	private static final String NOTES = "Larger than known benign copy-number gain, does not include additional " +
			"protein coding genes";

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
		// Only NO_EXTRA_GENES gives the benign score of -1 here; extra non-coding material is left
		// to 2G, which scores 0.
		if (selectionsForSection2.isEmpty() && inputData.getTsBenignOverlap() == TsBenignOverlap.NO_EXTRA_GENES) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2F", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
