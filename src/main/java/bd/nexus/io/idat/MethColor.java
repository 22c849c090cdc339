/*
 * Names the IDAT color of a methylation locus and parses it from its text label. Labels match
 * exactly and case-sensitively: "Red", "Grn", or "." for UNDEFINED.
 */
package bd.nexus.io.idat;

import legacy.bd.util.CompletionException;

enum MethColor {
  UNDEFINED("."),
  RED("Red"),
  GRN("Grn");

  String label;

  /**
   * Any other text, including null, matches no label and raises CompletionException naming the
   * text.
   */
  static MethColor parseLabel(String labelText) {
    MethColor foundColor = null;
    for (MethColor candidateColor : MethColor.values()) {
      if (candidateColor.getLabel().equals(labelText)) {
        foundColor = candidateColor;
        break;
      }
    }
    if (foundColor == null) {
      String msg = "Unrecognized methylation IDAT color (" + labelText + ")";
      throw new CompletionException(msg);
    }
    return foundColor;
  }

  private MethColor(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
