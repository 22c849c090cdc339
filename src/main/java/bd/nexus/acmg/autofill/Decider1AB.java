package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;

/**
 * Returns pathway 1 - "Contains functionally important elements".
 * <p>
 * 1A: 0 points if there is any section 2 selection, a section 3 selection other than 3A, or an
 * overlap with a RefSeq exon.
 * <p>
 * 1B: -0.6 points otherwise.
 */
class Decider1AB extends Decider {

  /**
   * 1A contributes 0 points; only 1B changes the total.
   */
  private static final double SCORE_1A = 0d;
  private static final String NOTES_1A = "Contains protein-coding elements or other known functionally important elements";
  private static final double SCORE_1B = -0.6d;
  private static final String NOTES_1B = "Does NOT contain any known functionally important elements";

  private Decision createDecision1A() {
    return new Decision(true, "1A", new AcmgEvidenceCategory(SCORE_1A, NOTES_1A));
  }

  private Decision createDecision1B() {
    return new Decision(true, "1B", new AcmgEvidenceCategory(SCORE_1B, NOTES_1B));
  }

  @Override
  Decision makeDecision(AutoFillInputData inputData,
                        SelectionDecisions decisionsFromUpstreamDeciders) {
    Decision decision = null;
    // Selections are looked up by section prefix, so any 2x criterion forces 1A.
    if (!decisionsFromUpstreamDeciders.getSelections("2").isEmpty()) {
      decision = createDecision1A();
    }
    if (decision == null) {
      Map<String, AcmgEvidenceCategory> selections = decisionsFromUpstreamDeciders.getSelections("3");
      // A section 3 selection of 3A alone still allows 1B; any other section 3 selection yields
      // 1A.
      if (!selections.isEmpty() && !selections.containsKey("3A")) {
        decision = createDecision1A();
      }
    }
    if (decision == null) {
      // The exon lookup runs only when neither section 2 nor section 3 has decided, so its lazy
      // computation may be skipped.
      if (inputData.isOverlappingRefSeqExon()) {
        decision = createDecision1A();
      }
    }

    // no criterion for 1A applied
    if (decision == null) {
      decision = createDecision1B();
    }

    // Always a selection, so 1A or 1B is always included in the result.
    return decision;
  }
}
