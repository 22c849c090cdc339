package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific rule selection decider for gain variants, where breakpoint is within RefSeq genes and not OMIM
 * phenotype. For the given input data, it returns a single selections with id "2L", notes, and a score of 0.0. It
 * returns either one selection or none.
 *
 */
class DeciderGain2L extends Decider {

	private static final double SCORE = 0;

	private static final String NOTES = "One or both breakpoints are within gene(s) of no established clinical " +
			"significance";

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
		// A breakpoint in a RefSeq gene counts only when that gene has no OMIM phenotype, and
		// selection happens only if section 2 is still empty.
		if (selectionsForSection2.isEmpty()
				&& inputData.isBreakpointInRefSeqGene()
				&& !inputData.isBreakpointInOmimPhenotype()) {
			AcmgEvidenceCategory ec = new AcmgEvidenceCategory(SCORE, NOTES);
			decision = new Decision(true, "2L", ec);
		}
		return decision;
	}

}
