package bd.nexus.acmg;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the definition of an ACMG evidence category for the GUI.
 *
 */
public class EvidenceCategoryConfig {
  private final String rowLabel;

  private final String evidence;

  private final String suggestedPoints;
  /**
   * NaN marks a row without a score; isEditable relies on that.
   */
  private final double maxScore;
  private final List<String> incompatibleSelections = new ArrayList<>();


  EvidenceCategoryConfig(String rowLabel, String evidence, String suggestedPoints,
      double maxScore) {
    this.rowLabel = rowLabel;
    this.evidence = evidence;
    this.suggestedPoints = suggestedPoints;
    this.maxScore = maxScore;
  }

  EvidenceCategoryConfig(String rowLabel, String evidence) {
    // Assertion-only rows get no suggested points and a NaN max score, which makes them
    // non-editable.
    this(rowLabel, evidence, null, Double.NaN);
  }

  void addIncompatibleSelections(List<String> incompatibleSelections) {
    this.incompatibleSelections.addAll(incompatibleSelections);
  }

  /**
   * Always clamps the range to include 0, so a negative max of -0.9 gives the range -0.9 to 0.
   */
  public double getEffectiveMinScore() {
    // With a NaN max score, Math.min and Math.max both return NaN, not 0.
    return Math.min(0, maxScore);
  }

  public double getEffectiveMaxScore() {
    return Math.max(0, maxScore);
  }

  /**
   * True if this entity represents an editable score value, i.e. it has suggested points and a
   * maximum score. Rows that have only strings representing assertions are not editable.
   *
   * @return True if this row should have an editable score.
   */
  public boolean isEditable() {
    return suggestedPoints != null && !Double.isNaN(maxScore);
  }

  public String getRowLabel() {
    return rowLabel;
  }

  public String getEvidence() {
    return evidence;
  }

  public String getSuggestedPoints() {
    return suggestedPoints;
  }

  public double getMaxScore() {
    return maxScore;
  }

  /**
   * Returns the live list, so callers can change it in place.
   */
  public List<String> getIncompatibleSelections() {
    return incompatibleSelections;
  }
}
