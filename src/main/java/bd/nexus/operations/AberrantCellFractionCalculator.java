/*
 * Estimates, as a percentage from 0 to 100, the share of cells carrying a copy-number event or an
 * allelic (SNP) event in a region. calculateCNEventFraction combines the probe log-ratio median
 * over the region with sample and control ploidies from CnFractionUtil. When allowed, it also uses
 * a length-weighted B-allele-frequency (BAF) average from bafSegments. calculateSnpEventFraction
 * reuses it for each copy-number call that overlaps a SNP event and fills the uncovered length
 * with a BAF-based estimate. Subclasses report whether probe and SNP values exist and supply each
 * chromosome's probe midpoints and values.
 */
package bd.nexus.operations;

import bd.nexus.datatype.AgilentFEFileType;

import java.text.NumberFormat;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.Option;

public abstract class AberrantCellFractionCalculator {

  private static boolean printResults = false;

  /**
   * BAF values within EPS of 0 or 1, such as 0.005 or 0.995, count as homozygous.
   */
  private final static double EPS = 0.01;
  final private static String CHR_Y = "chrY";
  
  private final ValuedGenome<Double> bafSegments;
  private final ValuedGenome<Integer> cnCalls;
  private final Gender gender;
  protected final Gender controlGender;

  protected final OrganismInfo organismInfo;

  // Control ploidy.
  protected final ControlPloidy controlPloidy;

  private final boolean shouldIgnoreBaf;

  /**
   * Divisor of the log ratio: the copy ratio is 2^(median / gamma).
   */
  protected final double gamma;

  public AberrantCellFractionCalculator(OrganismInfo organism, Option<Gender> genderOption, Option<Gender> controlGenderOption, double arrayScale, 
                                        ControlPloidy controlPloidy, boolean shouldIgnoreBaf, 
                                        ValuedGenome<Double> bafSegments, ValuedGenome<Integer> cnCalls) {

    this.organismInfo = organism;

    // An absent sex becomes null, which CnFractionUtil.calcPloidy treats as ploidy 2 on every
    // chromosome.
    this.gender = genderOption.isDefined() ?  genderOption.get() : null ;
    this.controlGender = controlGenderOption.isDefined() ?  controlGenderOption.get() : null ;

    this.gamma = arrayScale;

    this.controlPloidy = controlPloidy;

    this.shouldIgnoreBaf = shouldIgnoreBaf;

    this.bafSegments = bafSegments;

    this.cnCalls = cnCalls;
  }

  private boolean isSegmentHomozygous(double value) {
    return value < EPS || value > 1.0D - EPS;
  }
  
  /**
   * Returns the BAF average over the region, weighted by overlap length in bases, or NaN; NaN
   * segment values are skipped. The loop stops at the first segment starting at or after the
   * region end, so segments must be sorted by start. Example: for region 1-100 with segments 1-40
   * at 0.005 and 41-100 at 0.3, the homozygous 40 bases are under 60% of 100 and are dropped,
   * giving 18/60 = 0.3.
   */
  private double getWeightedBafSegmentValue(ChromosomeRegion reg, boolean isGain) {

    final int chr = reg.chromosome();
    final double start = reg.start();
    final double end = reg.end();
    final ValuedRegionList<Double> segmentsOfChr = bafSegments == null ? null : bafSegments.get(chr);
    if (segmentsOfChr != null) {
      double result = 0.0D;
      double homozygousLength = 0.0D;
      double homozygousWeightedSum = 0.0D;
      double coveredLength = 0.0D;
      boolean onlyHomozygous = true;
      for (ValuedRegion<Double> vr: segmentsOfChr) {
        if (vr.end() > start) {
          if (vr.start() >= end) {
            break;
          }          
          double v = vr.getValue();
          double overlapStart = Math.max(start, vr.start());
          double overlapEnd = Math.min(end, vr.end());
          double overlapLength = overlapEnd - overlapStart + 1; // add 1: we need size of the segment (or portion thereof) in bases, not differences of base indices
          if (!Double.isNaN(v)) {
            coveredLength += overlapLength;
            result += v * overlapLength;
            if (isSegmentHomozygous(v)) {
              homozygousLength += overlapLength;
              homozygousWeightedSum += v * overlapLength;
            } else {
              onlyHomozygous = false;
            }
          }
        }
      }	
      // A gain made only of homozygous segments gives NaN. When nothing overlaps a loss,
      // coveredLength is 0 and the division also yields NaN.
      if ((!onlyHomozygous) || (!isGain)) {
        // Gains always drop homozygous segments. Losses drop them only when they cover less than
        // 60% of the covered length, so a mostly homozygous loss keeps them in the average.
        if ((isGain) || (homozygousLength < 0.6 * coveredLength)) {
          result -= homozygousWeightedSum;
          coveredLength -= homozygousLength;
        }
        
        result /= coveredLength;
      } else {
        result = Double.NaN;
      }      
      return result;
    }
    return Double.NaN;
  }
  
  private void printResult(ChromosomeRegion reg, int callValue, double probeMedian, double snpMedian, double result) {
    if (printResults) {
      final NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);
      final StringBuilder builder = new StringBuilder(reg.toString())
                              .append(callValue > 0 ? " gain " : " loss ")
                              .append("probeMedian: ").append(nf.format(probeMedian))
                              .append(" snpMedian: ").append( Double.isNaN(snpMedian) || snpMedian != 99.0 ? nf.format(snpMedian): "XX")
                              .append(" RESULT: ").append(nf.format(result));
      System.err.println(builder);
    }
  }
  
  protected abstract boolean hasSnpValues();

  protected abstract boolean hasProbeValues();

  private boolean isGain(int callValue) {
    return callValue > 0;
  }
  
  private boolean isHomozygousLoss(int callValue) {
    return  callValue == -2;
  }
  /**
   * BAF is used only when SNP data exists, the call is not a homozygous loss (-2), BAF is not
   * switched off and the chromosome is not chrY.
   */
  private boolean shouldUseBaf(int callValue, int chromosome) {
    return this.hasSnpValues()
           && ! this.isHomozygousLoss(callValue) 
           && ! this.shouldIgnoreBaf
           && ! CHR_Y.equalsIgnoreCase(organismInfo.getChromosomeByNumber(chromosome));
  }
  
  /**
   * With more than one B copy, the BAF of the other allele (1 - value) is used.
   */
  private boolean shouldFlipBaf(int nB) {
    return  nB > 1;
  }


  public Double calculateCNEventFraction(ChromosomeRegion reg, int callValue, int[] chrProbeMids, 
                                         double[] chrProbeVals ) {
    // A call value of 2, or no probe values, gives NaN.
    if (this.hasProbeValues() && callValue != 2) {
      final int chromosome = reg.chromosome();
      final double start = reg.start();
      final double end = reg.end();
      final double phi = CnFractionUtil.calcControlPloidy(organismInfo, controlPloidy, controlGender, chromosome, start, end);
      
      final int x =  CnFractionUtil.calcPloidy(organismInfo, gender, chromosome, start, end);
      // nt is the event's total copy number: the call plus the expected ploidy, never below 0. nB
      // is the B-allele copy count assumed for the event, and nBeta the count in normal cells.
      int nt = Math.max(callValue + x, 0);
      final int nB = Math.max(0, nt - 1);
      final int nBeta = x - 1;
      final double median =  CnFractionUtil.medianOfValues(chrProbeMids, chrProbeVals, start, end);

      if (Double.isNaN(median)) { // no probe in range!
        return Double.NaN; 
      } 

      final double weightedBafSegValue = this.shouldUseBaf(callValue, chromosome) ? getWeightedBafSegmentValue(reg, this.isGain(callValue)) : Double.NaN;
      // NaN fails this test, so a missing BAF estimate falls through to the probe-only formula.
      if (weightedBafSegValue > 0) {
        final double medianBaf = this.shouldFlipBaf(nB) ? 1.0D - weightedBafSegValue : weightedBafSegValue;
        // Example: an autosomal gain (call 1, x 2, phi 2) gives nt 3, nB 2, nBeta 1. With
        // 2^(median/gamma) = 1.25 and a weighted BAF of 0.4 flipped to 0.6, the numerator is
        // 0.6*2.5 - 1 = 0.5 and the denominator is 1, so the result is 50%.
        final double numerator = medianBaf * phi * Math.pow(2.0D, median / gamma) - nBeta;
        final double denominator = nB - nBeta;
        final double result =  numerator / denominator;
        printResult(reg, callValue,  median, medianBaf, result);
        return Math.max(Math.min(result * 100.0D, 100.0D), 0.0D);
      } else {
        // Without a usable BAF value the fraction is estimated from the probe median alone.
        double numerator = phi * Math.pow(2.0D, median / gamma) - x;
        // The same gain through this formula gives (2*1.25 - 2) / (3 - 2) = 0.5, again 50% after
        // clamping to 0..100.
        double result = numerator / (nt - x);
        // 99.0 marks the probe-only path; printResult shows it as "XX".
        printResult(reg, callValue, median, 99.0, result);
        return Math.max(Math.min(result * 100.0D, 100.0D), 0.0D);
      } 
    }     
    return Double.NaN;
  }
  
  public Double calculateSnpEventFraction(ChromosomeRegion reg, int callValue) {
    // Only SNP calls with value 1 are estimated; all other values give NaN.
    if (callValue != 1) {
      return Double.NaN;
    }
    final int chromosome = reg.chromosome();
    final double start = reg.start();
    final double end = reg.end();		
    final long totalEventLength = reg.inclusiveLength();
    final ValuedRegionList<Integer> overlappingCalls = cnCalls.get(chromosome).getOverlapping(start, end);	
    double totalOverlappingLength = 0D;
    
    for (ValuedRegion<Integer> vr : overlappingCalls) {
      totalOverlappingLength += reg.overlapLength(vr.getRegion());
    }
    // When copy-number calls cover at least half the event, no SNP fraction is estimated.
    if (totalOverlappingLength >= 0.5 * totalEventLength) {
      return Double.NaN;
    }
  
    double weightedTotal = 0.0D;
    double remainingSnpLength = totalEventLength;
    // Each overlapping call's CN fraction, when defined, is weighted by its overlap length. That
    // length is taken out of remainingSnpLength, so the BAF estimate covers only the rest.
    for (ValuedRegion<Integer> vr: overlappingCalls) {
      double cnEventFraction = calculateCNEventFraction(vr.getRegion(), vr.getValue(),  
                                              extractProbeMidpointsInt(vr.getRegion().chromName()), 
                                              extractProbeValuesDouble(vr.getRegion().chromName()));
      if (!Double.isNaN(cnEventFraction)) {
        double overlappingLength = reg.overlapLength(vr.getRegion()); 
        weightedTotal = weightedTotal + cnEventFraction * overlappingLength;
        remainingSnpLength = remainingSnpLength - overlappingLength;
      }
    }
    double weightedSnpSegments = getWeightedBafSegmentValue(reg, false);
    // A BAF average of 0.3 gives (1 - 0.6)*100 = 40%. A NaN average makes the whole result NaN,
    // because Math.min and Math.max pass NaN through.
    double weightedSnpPercent = (1.0 - 2.0D * weightedSnpSegments) * 100.0;
    weightedTotal = weightedTotal + weightedSnpPercent * remainingSnpLength;
    return Math.max(Math.min(weightedTotal / totalEventLength, 100.0D), 0.0D);
  }
  
  public abstract int[] extractProbeMidpointsInt(String chromName);
  public abstract double[] extractProbeValuesDouble(String chromName);

  /**
   * Returns true only for the file type whose name equals AgilentFEFileType.NAME().
   */
  public static boolean shouldIgnoreBaf(String fileTypeName) {
    return  fileTypeName.equals(AgilentFEFileType.NAME());
  }
}
