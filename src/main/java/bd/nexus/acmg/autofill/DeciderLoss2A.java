package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for Loss variants, which are overlapping a dosage sensitive gene or
 * region; For the given input data, it returns a single selections with id "2A", a score of 1, and a set of predefined
 * notes, depending on if the variant is a complete overlap with either a dosage sensitive gene or region; It returns one
 * selection or none.
 *
 */
class DeciderLoss2A extends Decider {

	private static final double SCORE = 1;

	private static final String NOTES = "Complete overlap with HI gene/region";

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
		Decision decision = Decision.NO_SELECTION;
		Map<String, AcmgEvidenceCategory> selectionsForSection2 = decisionsFromUpstreamDeciders.getSelections("2");
		if (selectionsForSection2.isEmpty()) {
			boolean isAnyHiGeneCompleteOverlap = inputData.getHiGeneOverlaps().stream()
					.map(HiGeneOverlap::getType)
					.anyMatch(overlapType -> overlapType == HiGeneOverlap.Type.COMPLETE);
			// A complete HI gene overlap in the list or a complete HI region overlap is enough;
			// both together still give a single 2A.
			if (isAnyHiGeneCompleteOverlap || inputData.isHiRegionCompleteOverlap()) {
				AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
				decision = new Decision(true, "2A", ec);
			}
		}
		return decision;
	}

}
