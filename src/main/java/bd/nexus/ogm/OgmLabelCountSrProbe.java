/*
 * A probe view of one SR BAM bin group that reads and writes its corrected log ratio, so the label
 * count correction adjusts that value on the bin group itself.
 */
package bd.nexus.ogm;

import bd.nexus.srbam.SrBamBinGroup;

public class OgmLabelCountSrProbe extends OgmLabelCountLrProbe {
  private final SrBamBinGroup binGroup;
  
  public OgmLabelCountSrProbe(SrBamBinGroup binGroup) {
    this.binGroup = binGroup;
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
    return binGroup.hasCorrectedLogRatio();
  }


  @Override
  public double getLogRatio() {
    return binGroup.getCorrectedLogRatio();
  }

  @Override
  public void setLogRatio(double logRatio) {
    binGroup.setCorrectedLogRatio(logRatio);
  }
}
