/*
 * Corrects probe log ratios for OGM label density. For each chromosome index, labels and probes
 * are sorted by position and labels are checked not to overlap. A sweep then counts how many
 * labels each probe overlaps. Probes from all chromosomes are pooled and handed to
 * MedianLrForEachParamVal with a minimum of 5 probes per median. Each probe with a log ratio whose
 * label count got a median then has that median subtracted.
 */
package bd.nexus.ogm;

import bd.nexus.msbam.MedianLrForEachParamVal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import legacy.bd.util.CompletionException;

public class OgmLabelCountCalculator {
  private final static int MIN_PROBES_PER_MEDIAN = 5;

  private static final Comparator<OgmLabelPos> LABEL_POS_COMPARATOR  = createLabelPosComparator();
  private static final Comparator<OgmLabelCountLrProbe> LR_PROBES_COMPARATOR  = createLrProbesComparator();

  /**
   * For each chromosome, counts the OGM labels overlapping each probe, checking that
   * the labels don't overlap.  Then subtracts from each probe's log ratio the median
   * log ratio of all probes with the same label count.
   * @param labelPosByChromIndex
   * @param lrProbesByChromIndex
   */
  public void correct(OgmLabelPosByChromIndex labelPosByChromIndex, OgmLrProbesByChromIndex lrProbesByChromIndex) {
    countLabelPos(labelPosByChromIndex, lrProbesByChromIndex);
    
    ArrayList<MedianLrForEachParamVal.Probe> allProbes = convertProbes(lrProbesByChromIndex);
    
    Map<Double, Double> medianLrForEachLabelCount = new MedianLrForEachParamVal().compute(allProbes, MIN_PROBES_PER_MEDIAN);
    
    applyMedianCorrection(lrProbesByChromIndex, medianLrForEachLabelCount);
  }

  private void countLabelPos(OgmLabelPosByChromIndex labelPosByChromIndex, OgmLrProbesByChromIndex lrProbesByChromIndex) {
    // This covers every index found in either collection; an index with no labels gets an empty
    // list, so its probes keep a count of 0.
    final int maxChromIndex = Math.max(labelPosByChromIndex.getMaxChromIndex(), lrProbesByChromIndex.getMaxChromIndex());
    final ArrayList<OgmLabelPos> sortedLabelPos = new ArrayList<>();
    final ArrayList<OgmLabelCountLrProbe> sortedLrProbes = new ArrayList<>();
    
    for (int chromIndex=0; chromIndex<=maxChromIndex; ++chromIndex) {
      // Both lists are reused for every chromosome, so they must be emptied before being refilled.
      sortedLabelPos.clear();
      sortedLrProbes.clear();
      
      sortedLabelPos.addAll(labelPosByChromIndex.get(chromIndex));
      sortedLrProbes.addAll(lrProbesByChromIndex.get(chromIndex));
      
      sortedLabelPos.sort(LABEL_POS_COMPARATOR);
      // Probes must be in start order because the queue admits them in list order while their
      // start is at or before the label end.
      sortedLrProbes.sort(LR_PROBES_COMPARATOR);
      
      countLabelPos(sortedLabelPos,sortedLrProbes);
    }
  }

  private static Comparator<OgmLabelPos> createLabelPosComparator() {
    return Comparator
             .comparing(OgmLabelPos::getStart)
             .thenComparing(OgmLabelPos::getEnd);
  }

  /**
   * The log ratio and label count keys only fix the order of probes with equal ranges; every count
   * is still 0 when this sort runs.
   */
  private static Comparator<OgmLabelCountLrProbe> createLrProbesComparator() {
    return Comparator
             .comparing(OgmLabelCountLrProbe::getStart)
             .thenComparing(OgmLabelCountLrProbe::getEnd)
             .thenComparing(MedianLrForEachParamVal.Probe::getLogRatio)
             .thenComparing(OgmLabelCountLrProbe::getParamVal);
  }

  private void countLabelPos(ArrayList<OgmLabelPos> sortedLabelPos, ArrayList<OgmLabelCountLrProbe> sortedLrProbes) {
    // Starting at 0 rejects any label that starts at 0 or earlier. After that each label must
    // start past the previous end: a label at 100 ends at 105, so the next must start at 106 or
    // later.
    int prevEnd = 0;
    
    for (OgmLabelPos labelPos : sortedLabelPos) {
      if (labelPos.getStart()<=prevEnd) {
        throw new CompletionException("Unexpected OGM label position overlap.");
      }
      prevEnd = labelPos.getEnd();
    }
    
    // A fresh queue is made per chromosome, since its cursor and active list only hold for one
    // sorted probe list fed labels in start order.
    OgmLabelCountQueue countQueue = new OgmLabelCountQueue(sortedLrProbes);
    
    for (OgmLabelPos labelPos : sortedLabelPos) {
      countQueue.countLabelPos(labelPos);
    }
  }

  private ArrayList<MedianLrForEachParamVal.Probe> convertProbes(OgmLrProbesByChromIndex lrProbesByChromIndex) {
    Collection<List<OgmLabelCountLrProbe>> allLabelProbes = lrProbesByChromIndex.getAll();
    // The total is summed first so the pooled list is sized once.
    int nTotalProbes = allLabelProbes.stream().mapToInt(Collection::size).sum();
    
    ArrayList<MedianLrForEachParamVal.Probe> allMedianProbes = new ArrayList<>(nTotalProbes);
    
    for (List<OgmLabelCountLrProbe> chromLabelProbes : allLabelProbes) {
      allMedianProbes.addAll(chromLabelProbes);
    }

    return allMedianProbes;
  }

  private void applyMedianCorrection(OgmLrProbesByChromIndex lrProbesByChromIndex, Map<Double,Double> medianLrForEachLabelCount) {
    for (List<OgmLabelCountLrProbe> chromLrProbes : lrProbesByChromIndex.getAll()) {
      for (OgmLabelCountLrProbe lrProbe : chromLrProbes) {
        if (lrProbe.hasLogRatio()) {
          // The count is a double so that it boxes to the Double keys of the median map; a count
          // without a median leaves its probes unchanged.
          double labelCount = lrProbe.getParamVal();
          Double medianLr = medianLrForEachLabelCount.get(labelCount);
          if (medianLr!=null) {
            lrProbe.setLogRatio(lrProbe.getLogRatio() - medianLr);
          }
        }
      }
    }
  }
}
