/*
 * Sequential systematic correction that runs only the inherited bin width and bin count LOWESS
 * steps and returns their capture score; the base class then applies the least squares fit.
 */
package bd.nexus.msbam;

import java.util.HashMap;

import legacy.bd.cgh.model.OrganismInfo;

public class MsBamSysCorrNgsCalculator extends MsBamSysCorrCalculator {
  @Override
  Double runSequentialSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism, 
                              MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String,double[]> logRatios) {
    return runBinWidthAndCountSysCorr(alternateProcessing, controlIsMale, organism, config, refBinGroups, logRatios);
  }
}
