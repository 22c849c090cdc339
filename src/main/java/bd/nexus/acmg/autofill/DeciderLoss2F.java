/*
 * Selects evidence 2F with score -1.0 when no upstream decider has selected anything in section 2
 * and the event lies inside every overlapping benign CNV region. In all other cases it returns
 * NO_SELECTION.
 */
package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

class DeciderLoss2F extends Decider
{
	private static final double SCORE = -1.0;
	private static final String NOTES = "Completely contained within an established benign CNV region";

	@Override
	Decision makeDecision(
			AutoFillInputData inputData,
			SelectionDecisions decisionsFromUpstreamDeciders)
	{
		Map<String,AcmgEvidenceCategory> selectionsForSection2 =
				decisionsFromUpstreamDeciders.getSelections("2");

		Decision decision;
		// Any earlier section-2 selection blocks this one, even when the event is enclosed.
		if (selectionsForSection2.isEmpty() &&
			inputData.getHiBenignOverlap() == HiBenignOverlap.ENCLOSING)
		{
			decision = new Decision(
					true,
					"2F",
					new AcmgEvidenceCategory(SCORE, NOTES));
		}
		else
		{
			decision = Decision.NO_SELECTION;
		}
		return decision;
	}
}
