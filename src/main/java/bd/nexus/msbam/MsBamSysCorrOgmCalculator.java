/*
 * Systematic correction for OGM data that adds a label density step after the inherited bin width
 * and bin count steps, all before the base class runs its least squares fit. setResourceStore must
 * be called first so that label positions can be read from the file given at construction.
 * Autosomal bin groups whose log ratio lies in a narrow band are wrapped as probes. Each probe
 * points into the shared per-chromosome log ratio arrays, so the label count correction changes
 * those arrays in place.
 */
package bd.nexus.msbam;

import bd.dbentities.core.ResourceStore;
import bd.nexus.ogm.OgmLabelCountCalculator;
import bd.nexus.ogm.OgmLabelCountMsProbe;
import bd.nexus.ogm.OgmLabelPosByChromIndex;
import bd.nexus.ogm.OgmLabelPosReader;
import bd.nexus.ogm.OgmLrProbesByChromIndex;

import java.util.HashMap;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

public class MsBamSysCorrOgmCalculator extends MsBamSysCorrCalculator {
  private final static double INV_LOG_2 = 1 / Math.log(2.0);
  
  /**
   * The band runs from log2(3/4) ≈ -0.415 to log2(5/4) ≈ 0.322, a ratio window of 0.75 to 1.25
   * that is uneven in log space.
   */
  private final static double LOG_RATIO_MIN = INV_LOG_2 * Math.log(3.0 / 4.0);
  private final static double LOG_RATIO_MAX = INV_LOG_2 * Math.log(5.0 / 4.0);
  
  private final String ogmLabelPosFile;
  
  private ResourceStore resourceStore = null;
  
  public MsBamSysCorrOgmCalculator(String ogmLabelPosFile) {
    this.ogmLabelPosFile = ogmLabelPosFile;
  }

  @Override
  public void setResourceStore(ResourceStore resourceStore) {
    this.resourceStore = resourceStore;
  }
  
  @Override
  Double runSequentialSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism, 
                              MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios) {
    Double captureScore = runBinWidthAndCountSysCorr(alternateProcessing, controlIsMale, organism, config, refBinGroups, logRatios);
    runLabelDensitySysCorr(organism, refBinGroups, logRatios);
    return captureScore;
  }

  private void runLabelDensitySysCorr(OrganismInfo organism, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios) {
    // This is checked here because the store arrives through setResourceStore after construction,
    // and no label positions can be read without it.
    if (resourceStore==null) {
      throw new IllegalStateException("resourceStore must be provided for OGM MSR BAM systematic correction");
    }
    
    OgmLabelPosByChromIndex labelPosByChromIndex = new OgmLabelPosReader().readOgmLabelPos(resourceStore, organism, ogmLabelPosFile);
    
    OgmLrProbesByChromIndex lrProbesByChromIndex = createLrProbes(organism, refBinGroups, logRatios);
    
    new OgmLabelCountCalculator().correct(labelPosByChromIndex,lrProbesByChromIndex);
  }
  
  private OgmLrProbesByChromIndex createLrProbes(OrganismInfo organism, MsBamBinGroups refBinGroups, HashMap<String, double[]> logRatios) {
    ChromosomeInfo[] chromosomes = organism.chromosomes();
    
    OgmLrProbesByChromIndex lrProbesByChromIndex = new OgmLrProbesByChromIndex(logRatios.size());
    
    // Probes are keyed by position in organism.chromosomes(), and the label counting pairs them
    // with label positions stored under the same index.
    for (int chromIndex=0; chromIndex<chromosomes.length; ++chromIndex) {
      ChromosomeInfo chromosome = chromosomes[chromIndex];
      
      if (chromosome.isAutosome()) {
        List<MsBamBinGroup> chromBinGroups = refBinGroups.ofChromosome(chromosome.name);
        double[] chromLogRatios = logRatios.get(chromosome.name);
        
        for (int logRatioIndex=0; logRatioIndex<chromLogRatios.length; ++logRatioIndex) {
          double logRatio = chromLogRatios[logRatioIndex];
          
          // Non-finite ratios and ratios outside the band are skipped, so they are neither counted
          // nor shifted by the median subtraction.
          if (Double.isFinite(logRatio) && LOG_RATIO_MIN<=logRatio && logRatio<=LOG_RATIO_MAX) {
            MsBamBinGroup binGroup = chromBinGroups.get(logRatioIndex);
            // The probe keeps the array and index, so the later median subtraction writes straight
            // back into logRatios.
            lrProbesByChromIndex.add(chromIndex, new OgmLabelCountMsProbe(binGroup,chromLogRatios,logRatioIndex));
          }
        }
      }
    }
    
    return lrProbesByChromIndex;
  }
}
