/*
 * A probe view of one MS BAM bin group. The range comes from the bin group, while the log ratio is
 * read from and written to one slot of a shared per-chromosome array. setLogRatio therefore
 * changes the caller's data directly.
 */
package bd.nexus.ogm;

import bd.nexus.msbam.MsBamBinGroup;

public class OgmLabelCountMsProbe extends OgmLabelCountLrProbe {
  private final MsBamBinGroup binGroup;
  private final double[] chromLogRatios;
  private final int logRatioIndex;
  
  
  public OgmLabelCountMsProbe(MsBamBinGroup binGroup, double[] chromLogRatios, int logRatioIndex) {
    this.binGroup = binGroup;
    this.chromLogRatios = chromLogRatios;
    this.logRatioIndex = logRatioIndex;
  }
  
  @Override
  int getStart() {
    return binGroup.getStart();
  }
  
  @Override
  int getEnd() {
    return binGroup.getEnd();
  }
  
  @Override
  public boolean hasLogRatio() {
    return Double.isFinite(chromLogRatios[logRatioIndex]);
  }


  @Override
  public double getLogRatio() {
    return chromLogRatios[logRatioIndex];
  }
  
  @Override
  public void setLogRatio(double logRatio) {
    chromLogRatios[logRatioIndex] = logRatio;
  }
}
