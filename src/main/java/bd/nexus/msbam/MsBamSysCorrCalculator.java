package bd.nexus.msbam;

import bd.dbentities.core.ResourceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.math.QuadraticLeastSquaresEstimator;
import legacy.bd.util.CompletionException;

/**
 * Base for the systematic correction calculators: subclasses supply the sequential step, and the
 * shared quadratic least squares step always runs after it.
 */
public abstract class MsBamSysCorrCalculator {
  /**
   * Log ratios outside [-1, 1] are left out of the quadratic fit but still get corrected
   * afterwards.
   */
  final static double OUTLIER_CUTOFF_LOG_RATIO_MIN = -1.0;
  final static double OUTLIER_CUTOFF_LOG_RATIO_MAX = 1.0;
  
  /**
   * Sets the resourceStore to be used to get OGM label positions for
   * systematic correction.  Calculators that need it require this call
   * before correction can proceed.
   * @param resourceStore an open resourceStore
   */
  public void setResourceStore(ResourceStore resourceStore) {
    // nothing to do
  }

  /**
   * Apply systematic correction to raw log ratios: first the calculator-specific
   * sequential corrections, then a quadratic least squares correction over the
   * bin groups' systematic correction parameters.  The log ratios are corrected in place.
   * 
   * @param alternateProcessing
   * @param controlIsMale
   * @param organism
   * @param config
   * @param refBinGroups
   * @param logRatios uncorrected log2 ratios
   * @return the detected capture score, or null if the bin width correction was not applied
   */
  Double applySystematicCorrection(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism, 
                                   MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios) {
    Double captureScore = runSequentialSysCorr(alternateProcessing, controlIsMale, organism, config, refBinGroups, logRatios);
    runLeastSquaresSysCorr(config, refBinGroups, logRatios);
    return captureScore;
  }

  /**
   * Runs the calculator-specific corrections in place on logRatios; returns the capture score, or
   * null when the bin width correction was not applied.
   */
  abstract Double runSequentialSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism, 
                                       MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios);

  Double runBinWidthAndCountSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism, 
                                    MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios) {
    final int minBinWidth = config.getMinimumBinWidth();
    BinWidthCorrection widthCorr = new BinWidthCorrection(alternateProcessing, controlIsMale, minBinWidth, organism);
    // The bin count correction only runs if the bin width correction was applied, so both are
    // skipped together.
    boolean applied = widthCorr.applyLowessCorrection(logRatios, refBinGroups);
    Double captureScore = null;
    
    if (applied) {
      captureScore = widthCorr.getCaptureBias();
      new BinCountCorrection(alternateProcessing).applyLowessCorrection(logRatios, refBinGroups);
    }
    
    return captureScore;
  }
  
  private void runLeastSquaresSysCorr(MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios) {
    // With no parameters configured, the fit holds only the constant term and every non-NaN log
    // ratio is shifted by one value.
    final int nSysCorrParams = config.getSysCorrParams()==null?0:config.getSysCorrParams().size();

    // Get estimator solving a constant plus linear and quadratic coefficients for each parameter.
    QuadraticLeastSquaresEstimator estimator = new QuadraticLeastSquaresEstimator(nSysCorrParams);
    
    // One list of estimator rows is reused for every chromosome.
    ArrayList<EstimatorRow> estimatorRows = new ArrayList<>();
    
    // Loop through the data and add rows to the estimator.  Log ratios with NaN
    // parameters are set to NaN, and log ratios outside the outlier cutoffs are
    // left out of the fit.
    for (Map.Entry<String,ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
      final String chromName = entry.getKey();
      final ArrayList<MsBamBinGroup> chromRefBinGroups = entry.getValue();
      // Each chromosome in refBinGroups must have a log ratio array whose indexes match its bin
      // group list, or get() below fails.
      final double[] chromLogRatios = logRatios.get(chromName);
      
      estimatorRows.clear();
      estimatorRows.ensureCapacity(chromLogRatios.length);
      for (int r=0; r<chromLogRatios.length; r++) {
        final double logRatio = chromLogRatios[r];
        
        if (!Double.isNaN(logRatio)) {
          final MsBamBinGroup binGroup = chromRefBinGroups.get(r);
          final double[] sysCorrParams = binGroup.getSysCorrParams();
          if (containsNaN(sysCorrParams)) {
            // A bin whose parameters contain NaN can't be corrected, so its log ratio is dropped
            // as NaN and is then skipped by the second pass.
            chromLogRatios[r] = Double.NaN;
          } else if (logRatio<OUTLIER_CUTOFF_LOG_RATIO_MIN || logRatio>OUTLIER_CUTOFF_LOG_RATIO_MAX) {
            continue;
          } else {
            estimatorRows.add(new EstimatorRow(sysCorrParams,logRatio));
          }
        }
      }
      
      // Sorting fixes the order rows reach the estimator, so the fit does not depend on the order
      // of the input.
      Collections.sort(estimatorRows);
      
      for (EstimatorRow estimatorRow : estimatorRows) {
        estimator.addRow(estimatorRow.allParams, estimatorRow.logRatio);
      }
    }

    
    // Estimate the best fit coefficients.  Throw a CompletionException if this
    // cannot be done.
    final double[][] correction;
    try {
      // The rows come from every chromosome, so a single set of coefficients is fitted
      // genome-wide.
      correction = estimator.estimate();
    } catch (IllegalArgumentException ie) {
      final String msg = "Couldn't perform quadratic correction because the equations could not be solved uniquely.\n"
          + "This may be caused by two columns that are the same for all rows or a column that has the same value for all rows.";
      throw new CompletionException(msg);
    }
    
    // correction[0][0] is the constant; rows 1 and 2 hold one linear and one quadratic coefficient
    // per parameter, in parameter order.
    final double constantCoefficient = correction[0][0];
    final double[] linearCoefficients = correction[1];
    final double[] quadraticCoefficients = correction[2];
    
    // Subtract the fitted constant, linear and quadratic terms from each log ratio.
    for (Map.Entry<String,ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
      final String chromName = entry.getKey();
      final ArrayList<MsBamBinGroup> chromRefBinGroups = entry.getValue();

      final double[] chromLogRatios = logRatios.get(chromName);
      
      for (int r=0; r<chromLogRatios.length; r++) {
        double logRatio = chromLogRatios[r];
        
        if (!Double.isNaN(logRatio)) {
          final MsBamBinGroup binGroup = chromRefBinGroups.get(r);
          final double[] sysCorrParams = binGroup.getSysCorrParams();

          // Example: with constant 0.1, linear 0.2, quadratic 0.05 and parameter 2, a log ratio of
          // 0.5 becomes 0.5 - 0.1 - (0.4 + 0.2) = -0.2.
          logRatio -= constantCoefficient;
          
          for (int p=0; p<nSysCorrParams; ++p) {
            final double sysCorrParam = sysCorrParams[p];
            logRatio -= (linearCoefficients[p] * sysCorrParam + 
                         quadraticCoefficients[p] * sysCorrParam*sysCorrParam);
          }
          
          chromLogRatios[r] = logRatio;
        }
      }
    }
  }
  
  /**
   * True if any value is NaN; false for an empty array.
   */
  private static boolean containsNaN(double... values) {
    boolean containsNaN = false;
    for (double value : values) {
      if (Double.isNaN(value)) {
        containsNaN = true;
        break;
      }
    }
    return containsNaN;
  }
  
  /**
   * Pairs a bin's parameters with its log ratio so rows can be sorted; allParams is held by
   * reference, not copied.
   */
  private static class EstimatorRow implements Comparable<EstimatorRow> {
    private final double[] allParams;
    private final double logRatio;
    
    private EstimatorRow(double[] allParams, double logRatio) {
      this.allParams = allParams;
      this.logRatio = logRatio;
    }

    @Override
    public int compareTo(EstimatorRow other) {
      // Sorts by log ratio first; the tie-break loop assumes both rows have the same number of
      // parameters.
      int dif = Double.compare(logRatio, other.logRatio);
      if (dif==0) {
        // Ties on log ratio are broken by comparing the parameters in order.
        for (int f=0; f<allParams.length && dif==0; dif=Double.compare(allParams[f],other.allParams[f]),f++);
      }
      return dif;
    }
  }
}
