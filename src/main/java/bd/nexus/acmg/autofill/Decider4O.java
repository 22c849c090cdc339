package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

/**
 * Represents a specific rule selection decider for section 4, overlaps of DGV gain variants. For the given input data,
 * it returns either a single selection with id "4O" and a score of the negated DGV score, or none, depending on if the
 * variant overlaps DGV variants at a certain threshold, defined by a constant.
 *
 */
class Decider4O extends Decider {

	private static final String NOTES_OVERLAP = "Overlap with DGV";

	private static final double SELECTION_THRESHOLD = 0.8;

	@Override
	Decision makeDecision(AutoFillInputData inputData, SelectionDecisions decisionsFromUpstreamDeciders) {
		double dgvScore = inputData.getDgvScore();
		// The threshold is inclusive: a DGV score of exactly 0.8 is selected and scores -0.8,
		// while 0.79 gives no selection.
		return dgvScore < SELECTION_THRESHOLD
				? Decision.NO_SELECTION
				: new Decision(true, "4O", new AcmgEvidenceCategory(-1 * dgvScore, NOTES_OVERLAP));
	}

}
