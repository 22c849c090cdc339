/*
 * Scores a CNV call as a Poisson tail probability. createInstance reads average coverage depth and
 * molecule length from the sample's BAM processing stats, returns empty if either is absent, and
 * copies the sample and control genders when they are defined. calculateConfidenceScore estimates
 * a fractional copy number from the probe median, takes the expected copy number from the sample
 * gender, and turns both into fragment counts for the Poisson calculation.
 */
package bd.nexus.operations.bam;

import bd.domainentities.core.BAMData;
import bd.domainentities.core.Sample;
import bd.nexus.operations.CnFractionUtil;
import bd.nexus.operations.ControlPloidy;

import cern.jet.stat.Probability;

import java.util.Map;
import java.util.Optional;

import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

import scala.collection.JavaConversions;

/**
 * Calculates the confidence score for a CNV call using the poisson distribution.
 */
public class BamConfidenceScoreCalculator {

  /**
   * The PAR-aware rule is used for every BAM sample, whatever its file type.
   */
  private static final ControlPloidy CONTROL_PLOIDY = ControlPloidy.FROM_GENDER_PAR_AWARE;

  private final OrganismInfo organism;

  /**
   * Both genders stay null when the sample does not define them, and are passed on to
   * CnFractionUtil as null.
   */
  private Gender gender;
  private Gender controlGender;

  private final double avgCoverageDepth;
  private final double avgMoleculeLength;

  public static Optional<BamConfidenceScoreCalculator> createInstance(OrganismInfo organism, Sample sample) {
    Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(sample.dnaData().bamData().processingStats());
    String avgCoverageDepthStat = bamProcessingStats.get(BAMData.AVG_COVERAGE_DEPTH());
    String avgMoleculeLengthStat = bamProcessingStats.get(BAMData.AVG_MOLECULE_LENGTH());
    if (avgCoverageDepthStat == null || avgMoleculeLengthStat == null) {
      return Optional.empty();
    }
    // A stat string that is not a number makes parseDouble throw NumberFormatException.
    double avgCoverageDepth = Double.parseDouble(avgCoverageDepthStat);
    double avgMoleculeLength = Double.parseDouble(avgMoleculeLengthStat);
    BamConfidenceScoreCalculator calculator = new BamConfidenceScoreCalculator(organism, avgCoverageDepth, avgMoleculeLength);
    if (sample.gender().isDefined()) {
      calculator.setGender(sample.gender().get());
    }
    if (sample.controlGender().isDefined()) {
      calculator.setControlGender(sample.controlGender().get());
    }

    return Optional.of(calculator);
  }

  public double calculateConfidenceScore(int callValue, int chromIndex, double start, double end, double probeMedian) {
    double estimatedCn = CnFractionUtil.calcFractionalCopyNumber(
        organism,
        CONTROL_PLOIDY,
        controlGender,
        probeMedian,
        chromIndex, start, end, 1.0);
    int expectedCn = CnFractionUtil.calcPloidy(organism, gender, chromIndex, start, end);

    // For example, start 1000 and end 1999 give an event size of 1000.
    double eventSize = (end - start + 1); // +1 as the length of a fragment from 1 to 1 is 1
    return calculateConfidenceScore(callValue, eventSize, expectedCn, estimatedCn);
  }

  private double calculateConfidenceScore(int callValue, double eventSize, double expectedCn, double estimatedCn) {
    double poissonMean = computePoissonMean(eventSize, expectedCn);
    int poissonQuery = computePoissonQuery(poissonMean, expectedCn, estimatedCn);
    // A negative callValue (a loss) uses the lower cumulative tail, P(x <= k). Zero or positive
    // values use the upper tail.
    return callValue < 0 ?
        Probability.poisson(poissonQuery, poissonMean) :
        // poissonComplemented(k - 1, mean) is P(x >= k) for a Poisson R.V. x with the given mean
        Probability.poissonComplemented(poissonQuery - 1, poissonMean);
  }

  private double computePoissonMean(double eventSize, double expectedCn) {
    // average number of fragments (average coverage) for an eventSize at expectedCN
    double adjustedDepth = (avgCoverageDepth * expectedCn) / 2; // scale the diploid autosome coverage to expectedCn
    // For example, depth 30, expected CN 2, event size 10000 and molecule length 500 give an
    // adjusted depth of 30 and a mean of 600 fragments.
    return (adjustedDepth * eventSize) / avgMoleculeLength;
  }

  private int computePoissonQuery(double poissonMean, double expectedCn, double estimatedCn) {
    // find out how many fragments would be required to generate an event at estCN
    return (int) Math.round((poissonMean * estimatedCn) / expectedCn);
  }

  /**
   * Genders stay null until setGender and setControlGender are called; createInstance calls them
   * only for genders the sample defines.
   */
  public BamConfidenceScoreCalculator(OrganismInfo organism, double avgCoverageDepth, double avgMoleculeLength) {
    this.organism = organism;
    this.avgCoverageDepth = avgCoverageDepth;
    this.avgMoleculeLength = avgMoleculeLength;
  }

  public void setGender(Gender gender) {
    this.gender = gender;
  }

  public void setControlGender(Gender controlGender) {
    this.controlGender = controlGender;
  }

}
