/*
 * Answers the ACMG autofill deciders' questions about one called region, working out each answer
 * on first request and reusing it afterwards. The constructor fixes the call value, region and
 * organism and builds one helper calculator per kind of check, each bound to that region, except
 * the SAP one, which is bound to the provider. Concrete subclasses supply the abstract calculate
 * methods and can reach those helpers and the column names through protected members. Each public
 * getter compares its field with an "unset" marker, calls the matching calculate method only while
 * that marker is present and stores the result, so the order in which getters are called does not
 * matter.
 */
package bd.nexus.acmg.autofill;

import bd.nexus.hpo.sap.SapProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Base for the autofill input data of the ACMG calculator. Values are computed lazily by the
 * subclass and cached.
 */
public abstract class AbstractAutoFillInputDataManager implements AutoFillInputData {

  /**
   * HI names the ClinGen Dosage Sensitive Map haploinsufficiency columns and TS its
   * triplosensitivity columns, as the strings themselves spell out.
   */
  protected static final String REFSEQ_EXONS_COLUMN = "RefSeq Exons";
  protected static final String REFSEQ_CODING_GENES_COLUMN = "RefSeq Coding Genes";
  protected static final String HI_GENES_COLUMN =
      "ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript";
  protected static final String HI_REGIONS_COLUMN =
      "ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions";
  protected static final String HI_GENE_COMPONENTS_COLUMN =
      "ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components";
  protected static final String HI_BENIGN_REGIONS_COLUMN =
      "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions";
  protected static final String HI_BENIGN_GENES_COLUMN =
      "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes";
  protected static final String TS_REGIONS_COLUMN =
      "ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions";
  protected static final String TS_GENES_COLUMN =
      "ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes";
  protected static final String TS_BENIGN_REGIONS_COLUMN =
      "ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions";
  protected static final String TS_BENIGN_GENES_COLUMN =
      "ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes";

  protected static final String REFSEQ_GENES_COLUMN = "RefSeq Genes";
  protected static final String OMIM_MORBID_PHENOTYPES_COLUMN = "OMIM Morbid Phenotypes";



  /**
   * Gathers all thirteen column names declared above into one set; a new column constant is only
   * part of this set if it is also added here.
   */
  protected static final HashSet<String> RELEVANT_COLUMNS = new HashSet<>(Arrays.asList(
      REFSEQ_EXONS_COLUMN,
      HI_REGIONS_COLUMN,
      HI_GENES_COLUMN,
      HI_GENE_COMPONENTS_COLUMN,
      HI_BENIGN_REGIONS_COLUMN,
      HI_BENIGN_GENES_COLUMN,
      TS_REGIONS_COLUMN,
      TS_GENES_COLUMN,
      REFSEQ_CODING_GENES_COLUMN,
      TS_BENIGN_REGIONS_COLUMN,
      TS_BENIGN_GENES_COLUMN,
      REFSEQ_GENES_COLUMN,
      OMIM_MORBID_PHENOTYPES_COLUMN));

  /**
   * Marker for a count not yet computed; a real count is never negative, so -1 cannot be confused
   * with a result.
   */
  private static final int UNDEFINED_COUNT = -1;

  protected final int callValue;
  protected final ChromosomeRegion region;
  protected final OrganismInfo organism;
  protected final HiGeneOverlapCalculator hiGeneOverlapCalculator;
  protected final HiBenignOverlapCalculator hiBenignOverlapCalculator;
  protected final TsBenignOverlapCalculator tsBenignOverlapCalculator;
  protected final SimpleOverlapCalculator simpleOverlapCalculator;
  protected final BreakpointCalculator breakpointCalculator;
  protected final SapScoreSpecificCalculator sapScoreSpecificCalculator;

  // Lazy vars are initialised with subclass specific logic
  private Boolean isOverlappingRefSeqExon = null;
  private Set<HiGeneOverlap> hiGeneOverlaps = null;
  /**
   * Enum caches use NOT_CALCULATED as their unset marker, Boolean and Set caches use null, and
   * dgvScore uses NaN; if a calculate method returns that marker itself, the getter treats the
   * value as absent and runs the calculation again on the next call.
   */
  private HiBenignOverlap hiBenignOverlap = HiBenignOverlap.NOT_CALCULATED;
  private TsBenignOverlap tsBenignOverlap = TsBenignOverlap.NOT_CALCULATED;
  private Boolean refSeqCodingBreakpoints = null;
  private Boolean refSeqBreakpoints = null;
  private Boolean omimPhenotypeBreakpoints = null;
  /**
   * Each of these three fields backs a complete/partial getter pair, so one calculation answers
   * both questions.
   */
  private SimpleOverlap hiRegionOverlap = SimpleOverlap.NOT_CALCULATED;
  private SimpleOverlap tsGeneOverlap = SimpleOverlap.NOT_CALCULATED;
  private SimpleOverlap tsRegionOverlap = SimpleOverlap.NOT_CALCULATED;
  private int refSeqCodingGenesOverlapCount = UNDEFINED_COUNT;
  private Boolean hiGeneSapScoreSpecific = null;
  private double dgvScore = Double.NaN;

  /**
   * Instantiate with the context attributes that are required to make HI/TS calculations.
   *
   * @param callValue   Positive EVENT_VALUE of amp. Negative EVENT_VALUE of del.
   * @param region      The chromosomal region in question.
   * @param organism    Source of pre-computed region-gene matrix.
   * @param sapProvider Source of the gene SAP scores.
   */
  public AbstractAutoFillInputDataManager(int callValue, ChromosomeRegion region,
      OrganismInfo organism, SapProvider sapProvider) {
    // The helper calculators are created once per instance, so every lazy calculation in a
    // subclass works against the same region and SAP provider.
    this.callValue = callValue;
    this.region = region;
    this.organism = organism;
    this.hiGeneOverlapCalculator = new HiGeneOverlapCalculator(region);
    this.hiBenignOverlapCalculator = new HiBenignOverlapCalculator(region);
    this.tsBenignOverlapCalculator = new TsBenignOverlapCalculator(region);
    this.simpleOverlapCalculator = new SimpleOverlapCalculator(region);
    this.breakpointCalculator = new BreakpointCalculator(region);
    this.sapScoreSpecificCalculator = new SapScoreSpecificCalculator(sapProvider);
  }

  @Override
  public int getCallValue() {
    // Not cached because it is fixed at construction; AutoFillCalculator runs the loss deciders
    // when it is negative and the gain deciders otherwise.
    return callValue;
  }

  @Override
  public boolean isOverlappingRefSeqExon() {
    // The calculate method must return a non-null Boolean, since unboxing null on return throws
    // NullPointerException.
    if (isOverlappingRefSeqExon == null) {
      isOverlappingRefSeqExon = calculateIsOverlappingRefSeqExon();
    }
    return isOverlappingRefSeqExon;
  }

  @Override
  public Set<HiGeneOverlap> getHiGeneOverlaps() {
    // The default methods in AutoFillInputData stream over this set, so they need a non-null
    // result; an empty set means no HI gene overlap.
    if (hiGeneOverlaps == null) {
      hiGeneOverlaps = calculateHiGeneOverlap();
    }
    return hiGeneOverlaps;
  }

  @Override
  public boolean isHiRegionCompleteOverlap() {
    // Whichever HI region getter is called first runs the calculation and the other reads the
    // stored value; a result that is neither COMPLETE nor PARTIAL makes both getters return false.
    if (hiRegionOverlap == SimpleOverlap.NOT_CALCULATED) {
      hiRegionOverlap = calculateHiRegionsOverlap();
    }
    return hiRegionOverlap == SimpleOverlap.COMPLETE;
  }

  @Override
  public boolean isHiRegionPartialOverlap() {
    if (hiRegionOverlap == SimpleOverlap.NOT_CALCULATED) {
      hiRegionOverlap = calculateHiRegionsOverlap();
    }
    return hiRegionOverlap == SimpleOverlap.PARTIAL;
  }

  @Override
  public boolean isTsGeneCompleteOverlap() {
    // Same shared-cache scheme as the HI region pair, here for TS genes.
    if (tsGeneOverlap == SimpleOverlap.NOT_CALCULATED) {
      tsGeneOverlap = calculateTsGenesOverlap();
    }
    return tsGeneOverlap == SimpleOverlap.COMPLETE;
  }

  @Override
  public boolean isTsGenePartialOverlap() {
    if (tsGeneOverlap == SimpleOverlap.NOT_CALCULATED) {
      tsGeneOverlap = calculateTsGenesOverlap();
    }
    return tsGeneOverlap == SimpleOverlap.PARTIAL;
  }

  @Override
  public boolean isTsRegionCompleteOverlap() {
    // Same shared-cache scheme as the HI region pair, here for TS regions.
    if (tsRegionOverlap == SimpleOverlap.NOT_CALCULATED) {
      tsRegionOverlap = calculateTsRegionsOverlap();
    }
    return tsRegionOverlap == SimpleOverlap.COMPLETE;
  }

  @Override
  public boolean isTsRegionPartialOverlap() {
    if (tsRegionOverlap == SimpleOverlap.NOT_CALCULATED) {
      tsRegionOverlap = calculateTsRegionsOverlap();
    }
    return tsRegionOverlap == SimpleOverlap.PARTIAL;
  }

  @Override
  public HiBenignOverlap getHiBenignOverlap() {
    // Returned as the whole enum rather than a boolean, so callers can tell the different benign
    // overlap results apart.
    if (hiBenignOverlap == HiBenignOverlap.NOT_CALCULATED) {
      hiBenignOverlap = calculateHiBenignOverlap();
    }
    return hiBenignOverlap;
  }

  @Override
  public TsBenignOverlap getTsBenignOverlap() {
    if (tsBenignOverlap == TsBenignOverlap.NOT_CALCULATED) {
      tsBenignOverlap = calculateTsBenignOverlap();
    }
    return tsBenignOverlap;
  }

  @Override
  public boolean isBreakpointInRefSeqCodingGene() {
    if (refSeqCodingBreakpoints == null) {
      refSeqCodingBreakpoints = calculateRefSeqCodingBreakpoints();
    }
    return refSeqCodingBreakpoints;
  }

  @Override
  public boolean isHiGeneSapScoreSpecific() {
    if (hiGeneSapScoreSpecific == null) {
      hiGeneSapScoreSpecific = calculateHiGeneSapScoreSpecific();
    }
    return hiGeneSapScoreSpecific;
  }

  @Override
  public boolean isBreakpointInRefSeqGene() {
    if (refSeqBreakpoints == null) {
      refSeqBreakpoints = calculateRefSeqBreakpoints();
    }
    return refSeqBreakpoints;
  }

  @Override
  public boolean isBreakpointInOmimPhenotype() {
    if (omimPhenotypeBreakpoints == null) {
      omimPhenotypeBreakpoints = calculateOmimMorbidPhenotypeBreakpoints();
    }
    return omimPhenotypeBreakpoints;
  }

  @Override
  public int getRefSeqCodingGenesOverlapCount() {
    // For example, a subclass result of 0 is stored and later calls skip the calculation, while a
    // result of -1 would leave the marker in place.
    if (refSeqCodingGenesOverlapCount == UNDEFINED_COUNT) {
      refSeqCodingGenesOverlapCount = calculateRefSeqCodingGenesOverlapCount();
    }
    return refSeqCodingGenesOverlapCount;
  }

  @Override
  public double getDgvScore() {
    // NaN doubles as the unset marker, so a calculateDgv that yields NaN runs again on every call.
    if (Double.isNaN(dgvScore)) {
      dgvScore = calculateDgv();
    }
    return dgvScore;
  }


  /**
   * Each abstract method computes its value from scratch; the matching getter calls it only while
   * its cache still holds the unset marker, so implementations need no caching of their own.
   */
  protected abstract Boolean calculateIsOverlappingRefSeqExon();

  protected abstract TsBenignOverlap calculateTsBenignOverlap();

  protected abstract Set<HiGeneOverlap> calculateHiGeneOverlap();

  protected abstract HiBenignOverlap calculateHiBenignOverlap();

  protected abstract SimpleOverlap calculateHiRegionsOverlap();

  protected abstract SimpleOverlap calculateTsGenesOverlap();

  protected abstract SimpleOverlap calculateTsRegionsOverlap();

  protected abstract int calculateRefSeqCodingGenesOverlapCount();

  protected abstract Boolean calculateRefSeqCodingBreakpoints();

  protected abstract Boolean calculateRefSeqBreakpoints();

  protected abstract Boolean calculateOmimMorbidPhenotypeBreakpoints();

  protected abstract Boolean calculateHiGeneSapScoreSpecific();

  protected abstract double calculateDgv();

}
