package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variants, where at least one overlapping HI gene is completely
 * contained. For the given input data, it returns a single selections with id "2H", it has a score of 0.0, and a set
 * of predefined notes. It returns either one selection or none.
 *
 */
class DeciderGain2H extends Decider {

	private static final double SCORE = 0;

	private static final String NOTES = "HI gene fully contained within observed copy number gain";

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
		// The HI gene overlaps are scanned only when section 2 is still empty. An empty overlap
		// list yields no selection, because anyMatch on an empty stream is false.
		if (selectionsForSection2.isEmpty()) {
			boolean isAnyHiGeneContained = inputData.getHiGeneOverlaps().stream()
					.map(HiGeneOverlap::getType)
					.anyMatch(overlapType -> overlapType == HiGeneOverlap.Type.COMPLETE);
			if (isAnyHiGeneContained) {
				AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
				decision = new Decision(true, "2H", ec);
			}
		}
		return decision;
	}

}
