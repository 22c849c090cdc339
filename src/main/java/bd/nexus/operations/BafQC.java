/*
 * Scores BAF quality as the share of values lying outside copy-number calls that fall in an
 * imbalance band, using string thresholds looked up by name.
 */
package bd.nexus.operations;

import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class BafQC {

  private Map<String, String> zygosityThresholds;

  public BafQC(Map<String, String> zygosityThresholds) {
    this.zygosityThresholds = zygosityThresholds;
  }

  public double getQuality(ValuedRegionList<Double> valuedRegions, ValuedGenome cnCalls) {
    int badProbes = 0;
    int totalProbes = 0;

    // A missing key gives NaN, and every comparison with NaN is false, so a band that uses a
    // missing threshold counts nothing.
    final double low = getThresholdValue("Homozygous Low");
    final double high = getThresholdValue("Homozygous High");
    final double lowMid = getThresholdValue("Imbalance");
    final double highMid = 1.0 - lowMid;

    for (ValuedRegion<Double> vr: valuedRegions) {
      if (cnCalls.getOverlapping(vr.getRegion()).isEmpty()) {
        totalProbes += 1;
        // Example: low 0.1, imbalance 0.4 and high 0.9 give bands (0.1, 0.4) and (0.6, 0.9), with
        // both ends excluded.
        if ((vr.getValue() > low && vr.getValue() < lowMid) || (vr.getValue() < high && vr.getValue() > highMid)) {
          badProbes += 1;
        }
      }
    }
    return (float)badProbes / totalProbes;
  }

  private double getThresholdValue(String key) {
    String val  = this.zygosityThresholds.get(key);
    if (val != null)
      return Double.parseDouble(val);
    return Double.NaN;
  }
}
