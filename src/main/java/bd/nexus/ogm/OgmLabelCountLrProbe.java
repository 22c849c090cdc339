/*
 * A probe with a position range whose parameter value is the number of labels it overlaps. The
 * prev and next links let the counting queue chain active probes together without separate nodes.
 */
package bd.nexus.ogm;

import bd.nexus.msbam.MedianLrForEachParamVal;

public abstract class OgmLabelCountLrProbe implements MedianLrForEachParamVal.Probe {
  private OgmLabelCountLrProbe prevProbe = null;
  private OgmLabelCountLrProbe nextProbe = null;
  
  /**
   * It only ever grows, so counting the same probe twice doubles its count.
   */
  private int labelCount   = 0;
  
  abstract int getStart();
  abstract int getEnd();
  public abstract boolean hasLogRatio();
  public abstract void setLogRatio(double logRatio);

  
  void incrementLabelCount() {
    ++labelCount;
  }
  
  @Override
  public double getParamVal() {
    return labelCount;
  }


  void setPrevProbe(OgmLabelCountLrProbe prevProbe) {
    this.prevProbe = prevProbe;
  }

  OgmLabelCountLrProbe getPrevProbe() {
    return prevProbe;
  }

  void setNextProbe(OgmLabelCountLrProbe nextProbe) {
    this.nextProbe = nextProbe;
  }

  OgmLabelCountLrProbe getNextProbe() {
    return nextProbe;
  }
}
