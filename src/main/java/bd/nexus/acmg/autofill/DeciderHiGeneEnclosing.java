/*
 * Returns a section 2 selection under the id given at construction, only when no upstream decider
 * has selected in section 2 and at least one HI gene overlap is of type ENCLOSING; the variant's
 * RefSeq exon overlap then picks the score and notes.
 */
package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Represents a specific selection rule decider that handles the logic for variants with an enclosing HI gene.
 *
 */
class DeciderHiGeneEnclosing extends Decider {

	private static final double SCORE_EXON = 0.9;
	private static final double SCORE_OTHER = 0.0;

	private static final String NOTES_EXON = "PVS1 - Overlaps at least one exon of an established HI gene";
	private static final String NOTES_OTHER = "Uncertain significance - Sequence-level Variant Interpretation required";

	/**
	 * Selection id supplied by the subclass, e.g. "2I" from DeciderGain2I.
	 */
	private final String id;

	DeciderHiGeneEnclosing(String id) {
		this.id = id;
	}

	@Override
	Decision makeDecision(
			AutoFillInputData inputData,
			SelectionDecisions decisionsFromUpstreamDeciders) {
		Decision decision = Decision.NO_SELECTION;
		Map<String, AcmgEvidenceCategory> selectionsForSection2 = decisionsFromUpstreamDeciders.getSelections("2");
		// Any earlier section 2 selection suppresses this one.
		if (selectionsForSection2.isEmpty()) {
			// An empty overlap list yields false, so no selection.
			boolean isAnyHiGeneEnclosing = inputData.getHiGeneOverlaps().stream()
					.map(HiGeneOverlap::getType)
					.anyMatch(overlapType -> overlapType == HiGeneOverlap.Type.ENCLOSING);
			if (isAnyHiGeneEnclosing) {
				// Exon overlap gives 0.9 with the PVS1 notes; otherwise 0.0 with the
				// uncertain-significance notes.
				decision = inputData.isOverlappingRefSeqExon()
						? new Decision(true, id, new AcmgEvidenceCategory(SCORE_EXON, NOTES_EXON))
						: new Decision(true, id, new AcmgEvidenceCategory(SCORE_OTHER, NOTES_OTHER));
			}
		}
		return decision;
	}

}
