/*
 * Selects evidence 2G with score 0.0 when section 2 holds no upstream selection and the event
 * overlaps benign CNV regions without lying inside all of them.
 */
package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

class DeciderLoss2G extends Decider
{
	private static final double SCORE = 0.0;
	private static final String NOTES = "Overlaps an established benign CNV, but includes additional genomic material";

	@Override
	Decision makeDecision(
			AutoFillInputData inputData,
			SelectionDecisions decisionsFromUpstreamDeciders)
	{
		Map<String,AcmgEvidenceCategory> selectionsForSection2 =
				decisionsFromUpstreamDeciders.getSelections("2");

		Decision decision;
		// NONE and NOT_CALCULATED fall through to NO_SELECTION, as does ENCLOSING, which belongs
		// to 2F.
		if (selectionsForSection2.isEmpty() &&
			inputData.getHiBenignOverlap() == HiBenignOverlap.OTHER_OVERLAP)
		{
			decision = new Decision(
					true,
					"2G",
					new AcmgEvidenceCategory(SCORE, NOTES));
		}
		else
		{
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}
}
