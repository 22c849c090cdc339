package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variant overlapping an HI gene partially, and there is an SAP
 * score associated with its phenotype, statistically highly specific. For the given input data, it returns a single
 * selections with id "2K", a score of 0.45, and a set of predefined notes. It returns either one selection or none.
 *
 */
class DeciderGain2K extends Decider {

	private static final double SCORE = 0.45;

	private static final String NOTES = "One breakpoint is within an established HI gene, patient’s phenotype is "
			+ "highly specific and consistent with what is expected for LOF of that gene ";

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
		// This is the specific-phenotype twin of 2J. It scores 0.45 instead of 0, which is why 2J
		// and 2K are kept exclusive by the flag.
		if (selectionsForSection2.isEmpty()
				&& inputData.isHiGenePartialOverlap()
				&& inputData.isHiGeneSapScoreSpecific()) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2K", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
