/*
 * Holds one sample probe: its target id, intensity, raw chromosome name and position, plus a
 * reference probe that matching attaches later. The string constructor turns empty or "." fields
 * into a NaN intensity or the -1 position marker. The isWithout checks let a filter drop probes
 * that cannot give a log ratio before calcLogRatio is called.
 */
package bd.nexus.methcn;

import legacy.bd.util.CompletionException;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class MethCnProbe {

  /** Marks a missing MAPINFO value. */
  private static final int UNDEFINED = -1;

  private final String targetId;
  private final double intensity;
  private final String chr;
  private final int mapInfo;

  /** Set by caller after construction. */
  private RefFileProbe refFileProbe = null;

  MethCnProbe(String targetId, String strInt, String chr, String strMapInfo) {
    this.targetId = targetId;
    this.intensity = parseIntensity(strInt);
    this.chr = chr;
    this.mapInfo = parseMapInfo(strMapInfo);
  }

  public MethCnProbe(String targetId, double intensity, String chr, int mapInfo) {
    this.targetId = targetId;
    this.intensity = intensity;
    this.chr = chr;
    this.mapInfo = mapInfo;
  }

  private double parseIntensity(String strInt) {
    try {
      // Any text Double.parseDouble accepts passes here, including "NaN" or "Infinity", and
      // isWithoutIntensity then treats those like a missing value because it tests for finiteness.
      return strInt.isEmpty() || strInt.equals(".") ? Double.NaN : Double.parseDouble(strInt);
    } catch (NumberFormatException e) {
      throw new CompletionException(
          "Unable to parse raw probe Intensity (" + strInt + "): " + e.getMessage());
    }
  }

  private int parseMapInfo(String strMapInfo) {
    try {
      return strMapInfo.isEmpty() || strMapInfo.equals(".") ? UNDEFINED : Integer.parseInt(strMapInfo);
    } catch (NumberFormatException e) {
      throw new CompletionException(
          "Unable to parse raw probe MAPINFO (" + strMapInfo + "): " + e.getMessage());
    }
  }

  void setRefFileProbe(RefFileProbe refFileProbe) {
    this.refFileProbe = refFileProbe;
  }

  String getTargetId() {
    return targetId;
  }

  double getIntensity() {
    return intensity;
  }

  public String getChr() {
    return chr;
  }

  int getMapInfo() {
    return mapInfo;
  }

  boolean isWithoutMapInfo() {
    return mapInfo == UNDEFINED;
  }

  boolean isWithoutIntensity() {
    return !Double.isFinite(intensity);
  }

  boolean isWithoutReference() {
    boolean isMissingReference = true;
    if (refFileProbe != null /*found matching ref. probe, necessary condition*/) {
      double median = refFileProbe.getMedian();
      // A zero median would make the log ratio infinite and a negative one would make it NaN, so
      // both count as missing.
      isMissingReference = !Double.isFinite(median) || median <= 0; // includes negative values
    }
    return isMissingReference;
  }

  /**
   * Only valid after filtering, since refFileProbe must be set with a positive median. For
   * example, intensity 600, autosome median 300 and reference median 2 give log2(1.0) = 0.
   */
  double calcLogRatio(double autosomeMedian) {
    return Math.log(intensity / autosomeMedian / refFileProbe.getMedian()) / Math.log(2);
  }
}
