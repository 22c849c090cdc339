package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A selected ACMG evidence category: its score and free-text notes.
 */
@Data
@AllArgsConstructor
public class AcmgEvidenceCategory {
  private double score;
  private String notes;

  public AcmgEvidenceCategory copy() {
    return new AcmgEvidenceCategory(score, notes);
  }
}
