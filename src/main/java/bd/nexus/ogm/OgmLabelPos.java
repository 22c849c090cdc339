/*
 * A label of fixed length 6 with an inclusive end; start 100 gives end 105.
 */
package bd.nexus.ogm;

public class OgmLabelPos {
  private final static int LABEL_LEN = 6;

  private final int start;

  OgmLabelPos(int start) {
    this.start = start;
  }

  int getStart() {
    return start;
  }

  int getEnd() {
    return start + LABEL_LEN - 1;
  }
}
