/*
 * Sweeps one chromosome's probes, sorted by start, against labels given in start order. Probes
 * that may still overlap a label are kept in a list linked through the probes themselves. For each
 * label it admits probes starting at or before the label end and drops those ending before the
 * label start. Every probe still in the list then gets its count incremented.
 */
package bd.nexus.ogm;

import java.util.ArrayList;

class OgmLabelCountQueue {
  private final ArrayList<OgmLabelCountLrProbe> sortedLrProbes;
  
  private int nextProbeIndex = 0;
  private OgmLabelCountLrProbe activeProbes = null;
  
  OgmLabelCountQueue(ArrayList<OgmLabelCountLrProbe> sortedLrProbes) {
    this.sortedLrProbes = sortedLrProbes;
  }
  
  void countLabelPos(OgmLabelPos labelPos) {
    addDownstream(labelPos.getEnd());  // Add any probes that start at or before the label end.
    removeUpstream(labelPos.getStart()); // Remove any probes that end before the label start.
    
    // Every probe left in the active list overlaps the label.
    incrementLabelCounts();
  }

  private void addDownstream(int labelEnd) {
    while (nextProbeIndex<sortedLrProbes.size() && sortedLrProbes.get(nextProbeIndex).getStart()<=labelEnd) {
      addActiveProbe(sortedLrProbes.get(nextProbeIndex));
      nextProbeIndex++;
    }
  }

  /**
   * A dropped probe can't overlap any later label, because later labels start further on.
   */
  private void removeUpstream(int labelStart) {
    // Reading getNextProbe after a removal still works, because removeActiveProbe leaves the
    // removed probe's own links intact.
    OgmLabelCountLrProbe activeProbe = activeProbes;
    while (activeProbe!=null) {
      if (activeProbe.getEnd()<labelStart) {
        removeActiveProbe(activeProbe);
      }
      activeProbe = activeProbe.getNextProbe();
    }
  }

  private void incrementLabelCounts() {
    OgmLabelCountLrProbe activeProbe = activeProbes;
    while (activeProbe!=null) {
      activeProbe.incrementLabelCount();
      activeProbe = activeProbe.getNextProbe();
    }
  }

  private void removeActiveProbe(OgmLabelCountLrProbe activeProbe) {
    OgmLabelCountLrProbe nextProbe = activeProbe.getNextProbe();
    if (activeProbe==activeProbes) {
      activeProbes = nextProbe;
    } else {
      activeProbe.getPrevProbe().setNextProbe(nextProbe);
    }
    if (nextProbe!=null) {
      nextProbe.setPrevProbe(activeProbe.getPrevProbe());
    }
  }

  private void addActiveProbe(OgmLabelCountLrProbe activeProbe) {
    // The new head needs a null prev, because removeActiveProbe copies the head's prev to its
    // successor when the head is removed.
    activeProbe.setPrevProbe(null);
    activeProbe.setNextProbe(activeProbes);
    
    if (activeProbes!=null) {
      activeProbes.setPrevProbe(activeProbe);
    }
    
    activeProbes = activeProbe;
  }
}
