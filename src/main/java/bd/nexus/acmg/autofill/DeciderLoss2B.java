package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for Loss variants, which are overlapping a dosage sensitive region,
 * partially overlapping yet not overlapping a dosage sensitive gene; For the given input data, it returns a single
 * selections with id "2B", a score of 0, and a set of predefined notes, depending on those criteria. It returns one
 * selection or none.
 *
 */
class DeciderLoss2B extends Decider {

	private static final double SCORE = 0;

	private static final String NOTES = "Partial overlap with HI region without overlap of specific HI gene";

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
		// This requires no HI gene overlaps of any type, not just the absence of a complete one,
		// so any HI gene overlap blocks 2B.
		if (selectionsForSection2.isEmpty()
				&& inputData.getHiGeneOverlaps().isEmpty()
				&& inputData.isHiRegionPartialOverlap()) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2B", ec);
		} else {
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}

}
