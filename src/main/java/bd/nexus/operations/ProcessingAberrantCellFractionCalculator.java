/*
 * Extends AberrantCellFractionCalculator with a probe valued genome and a SNP valued genome,
 * passing every other input to the superclass. It answers the superclass's availability checks
 * from these two genomes and hands per-chromosome probe extraction to CnFractionUtil.
 */
package bd.nexus.operations;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

import scala.Option;

/**
 * Supports calculation of Aberrant Cell Fraction (ACF)
 * as the output to pre-processing (i.e. pre-analytics)
 * operations.
 */
public class ProcessingAberrantCellFractionCalculator extends AberrantCellFractionCalculator {
  private ValuedGenome<Double> probeValues;
  private ValuedGenome<Double> snpValues;

  public ProcessingAberrantCellFractionCalculator(OrganismInfo organism, Option<Gender> genderOption, Option<Gender> controlGenderOption, double arrayScale, ControlPloidy controlPloidy, boolean shouldIgnoreBaf, ValuedGenome<Double> probeVg, ValuedGenome<Double> snpProbeVg, ValuedGenome<Double> bafSegments, ValuedGenome<Integer> cnCalls) {
    super(organism, genderOption, controlGenderOption, arrayScale, controlPloidy, shouldIgnoreBaf, bafSegments, cnCalls);
    this.probeValues = probeVg;
    this.snpValues = snpProbeVg;
  }

  protected boolean hasSnpValues() {
    // A null genome and a genome with no regions both count as having no values.
    return snpValues != null && !snpValues.allRegions().isEmpty();
  }

  protected boolean hasProbeValues() {
    return probeValues != null && !probeValues.allRegions().isEmpty();
  }

  /**
   * Both extractors read only probeValues, never snpValues, for the chromosome named chr.
   */
  public int[] extractProbeMidpointsInt(String chr) {
    return CnFractionUtil.extractProbeMidpointsInt(probeValues, chr);
  }

  public double[] extractProbeValuesDouble(String chr) {
    return CnFractionUtil.extractProbeValuesDouble(probeValues, chr);
  }
}
