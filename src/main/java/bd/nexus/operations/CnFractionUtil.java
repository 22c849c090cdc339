/*
 * Static helpers for copy-number fraction maths. They give the expected sample ploidy and the
 * control ploidy per region, treating X, Y and their PAR regions separately. They also turn
 * per-chromosome probe data into parallel arrays and take the median of probe values whose
 * midpoints fall in a range. AberrantCellFractionCalculator combines these with the copy ratio
 * 2^(median / gamma).
 */
package bd.nexus.operations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Array;

public class CnFractionUtil {
	
  final private static int AUTOSOME_PLOIDY = 2;
  final private static String CHR_Y ="chrY";
  final private static String CHR_X ="chrX";

	
  /**
   * Calculate the Fractional Copy Number state for a segment with median probe ratio `median`.
   */
  public static double calcFractionalCopyNumber(OrganismInfo organism, ControlPloidy controlPloidy, Gender controlGender, double median, 
                                                int chrom, double start, double end, double gamma ) {
	  
    double controlPloidyValue = calcControlPloidy(organism, controlPloidy, controlGender, chrom, start, end);
  	// Example: a control ploidy of 2 and a median equal to -gamma give 2 * 0.5 = 1 copy.
  	return controlPloidyValue *  Math.pow(2.0D, median / gamma);
  }
  
  static int  calcControlPloidy(OrganismInfo organism, ControlPloidy controlPloidy, Gender controlGender, int chromIndex, double start, double end ) {
    final PARRegionData parRegionData  = organism.getPARRegionData();
    final String chromName = organism.getChromosomeByNumber(chromIndex);
    final int regionPloidy;
    // Only X and Y depend on ControlPloidy, which picks the PAR or non-PAR value by whether the
    // region is a PAR region; every other chromosome gets 2.
    if (CHR_X.equalsIgnoreCase(chromName)) {
      regionPloidy = parRegionData.isPARRegion(chromName, start, end) ? controlPloidy.ploidyForParX(controlGender) : controlPloidy.ploidyForX(controlGender);
    } else if (CHR_Y.equalsIgnoreCase(chromName))  {
      regionPloidy = parRegionData.isPARRegion(chromName, start, end) ? controlPloidy.ploidyForParY(controlGender) : controlPloidy.ploidyForY(controlGender);
    } else {
      regionPloidy = AUTOSOME_PLOIDY ;
    }
    return regionPloidy;
  }		  
  
  
  /**
   * Calculate the ploidy state for a segment given the biological sex (i.e. male or female).
   */
  public static int calcPloidy(OrganismInfo organism, Gender gender, int chromIndex, double start, double end ) {
    final String chromosomeName = organism.getChromosomeByNumber(chromIndex);
    if (gender != null) {
      // Only chromosomes where the sex has a copy count other than 2 are adjusted, and a region
      // inside a PAR still counts as 2.
      if (gender.chromosomeCopies(chromosomeName) !=  AUTOSOME_PLOIDY) {
        final boolean isPar = organism.getPARRegionData().isPARRegion(chromosomeName, start, end);
        return isPar ? AUTOSOME_PLOIDY : gender.chromosomeCopies(chromosomeName);
      } else {
        return AUTOSOME_PLOIDY;
      }
    } else {
      return AUTOSOME_PLOIDY;
    }
  }
	

  /**
   * Truncate probe midpoints and convert them to int.
   */
  public static int[] extractProbeMidpointsInt(ValuedGenome<Double> probeValues, String chr) {
    ValuedRegionList<Double> chrProbe = probeValues.get(chr);
    final double[] ds = ValuedRegionLists.extractMidpoints(chrProbe);
    int[] result = new int[ds.length];
    for (int i = 0; i < ds.length; i++)
      result[i] = (int) ds[i];
    return result;
  }

  public static double[] extractProbeValuesDouble(ValuedGenome<Double> probeValues, String chr) {
    ValuedRegionList<Double> chrProbe = probeValues.get(chr);
    return ValuedRegionLists.extractDoubleValues(chrProbe);
  }
  
  /**
   * Calculates the median of the values for all probes whose midpoints lie within the given range.
   * A binary search finds the start of the range, then the values in range are copied to calculate the median.
   */
  public static double medianOfValues(int[] chrProbeMids, double[] chrProbeVals, double low, double high) {
    List<Double> overlapping = new ArrayList<Double>();
    // binarySearch needs chrProbeMids sorted ascending. A negative result encodes the insertion
    // point as -(point) - 1, which the next line decodes.
    int firstIndex = Arrays.binarySearch(chrProbeMids, (int) low);
    int index = firstIndex >= 0 ? firstIndex : (-firstIndex - 1);	

    // Low is inclusive and high exclusive, both truncated to int. Example: with mids [10, 20, 30,
    // 40], low 15 and high 40, the search returns -2, giving index 1, so the values at 20 and 30
    // are taken and 40 stops the loop.
    while (index < chrProbeMids.length && chrProbeMids[index] < (int) high) {
      overlapping.add(chrProbeVals[index++]);
    }
    return getMedianOfList(overlapping);
  }

  private static double getMedianOfList(List<Double> overlapping) {
    // No probes in range gives NaN, which calculateCNEventFraction checks before using the median.
    if (overlapping.isEmpty()) {
      return Double.NaN;
    }		
    double[] probeValues = new double[overlapping.size()];
    int i = 0;
    for (Double v : overlapping)
      probeValues[i++] = v;

    return Array.finiteMedian(probeValues);	
  }
	
}
