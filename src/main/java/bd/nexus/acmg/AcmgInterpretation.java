package bd.nexus.acmg;

import bd.kb.domain.AcmgEvidenceCategory;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Represents a set of ACMG evidence categories with their assigned selections.
 *
 */
@Data
public class AcmgInterpretation {
  /**
   * Null until createEmpty or the setter assigns a map; isEmpty, getTotalScore and copy all
   * dereference it without a check.
   */
  private Map<String, AcmgEvidenceCategory> evidenceCategories;

  @JsonIgnore
  public boolean isEmpty() {
    return evidenceCategories.isEmpty();
  }

  @JsonIgnore
  public double getTotalScore() {
    // An empty interpretation has no total, so NaN is returned rather than 0, which would read as
    // a real score.
    if (evidenceCategories.isEmpty()) {
      return Double.NaN;
    }
    // Summing through BigDecimal avoids binary drift, e.g. 0.45 + 0.15 + 0.3 gives exactly 0.9
    // instead of 0.9000000000000001.
    return evidenceCategories.values()
        .stream()
        .map(evCat -> BigDecimal.valueOf(evCat.getScore()))
        .reduce(BigDecimal.ZERO, BigDecimal::add)
        .doubleValue();
  }

  /**
   * Make a copy of the structure. Each evidence category is copied into a new map.
   *
   * @return Copy of the ACMG interpretation struct.
   */
  public AcmgInterpretation copy() {
    // Starts from a fresh HashMap, so the copy never shares its map with this instance.
    AcmgInterpretation result = createEmpty();

    for (Map.Entry<String, AcmgEvidenceCategory> cat : evidenceCategories.entrySet()) {
      // Categories are copied one by one so that editing a copied category leaves the source
      // untouched.
      result.evidenceCategories.put(cat.getKey(), cat.getValue().copy());
    }

    return result;
  }

  /**
   * Create a structure that holds no evidence categories yet.
   *
   * @return Empty structure.
   */
  public static AcmgInterpretation createEmpty() {
    AcmgInterpretation result = new AcmgInterpretation();

    result.setEvidenceCategories(new HashMap<>());

    return result;
  }

  /**
   * Converts a map of evidence categories into a list of human-readable strings, sorted by id.
   *
   * @param categories The categories entries.
   * @return A list of human-readable strings.
   */
  public static List<String> displayStrings(Map<String, AcmgEvidenceCategory> categories) {
    ArrayList<String> sortedIds = new ArrayList<>(categories.keySet());
    // Ids sort as strings, so "10A" comes before "1A"; the order is lexical, not numeric.
    Collections.sort(sortedIds);

    List<String> descriptions = new ArrayList<>();
    for (String id : sortedIds) {
      AcmgEvidenceCategory cat = categories.get(id);

      StringBuilder builder = new StringBuilder();
      builder.append(id);
      builder.append(": ");
      builder.append(cat.getScore());

      String notes = cat.getNotes();
      // Notes that are null or empty add no parentheses, e.g. "1B: -0.6" rather than "1B: -0.6
      // ()".
      if (notes != null && !notes.isEmpty()) {
        builder.append(" (");
        builder.append(notes);
        builder.append(")");
      }

      descriptions.add(builder.toString());
    }
    return descriptions;
  }
}
