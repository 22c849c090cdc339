package bd.nexus.acmg.autofill;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * The data required to be passed to the ACMG deciders to make a decision for.
 *
 * The most important data for the deciders is the EVENT_VALUE and ChromosomeRegion (eventRegion) of
 * the "ACMG result" set.
 */
public interface AutoFillInputData {

  /**
   * Gets the event value representing amplification/deletion. Negative values are treated as
   * deletion, all others as amplification.
   *
   * @return Event value of the row in the result set.
   */
  int getCallValue();

  /**
   * Indicates if the event genomic location overlaps directly with any RefSeq exon region.
   *
   * @return true if this region hits a RefSeq exon.
   */
  boolean isOverlappingRefSeqExon();

  /**
   * Overlaps of the event region with any HI genes.
   *
   * @return Returns the HI gene hits within the whole HI score set/column
   */
  Set<HiGeneOverlap> getHiGeneOverlaps();

  // ----- "simple" list queries ----------------------------------------------------------------

  boolean isHiRegionCompleteOverlap();

  boolean isHiRegionPartialOverlap();

  boolean isTsGeneCompleteOverlap();

  boolean isTsGenePartialOverlap();

  boolean isTsRegionCompleteOverlap();

  boolean isTsRegionPartialOverlap();

  HiBenignOverlap getHiBenignOverlap();

  TsBenignOverlap getTsBenignOverlap();

  // ----- RefSeq queries -----------------------------------------------------------------------

  /**
   * Are the breakpoints within the RefSeq regions marked as coding genes?
   *
   * @return True if a breakpoint lies within a RefSeq coding gene; Otherwise false.
   */
  boolean isBreakpointInRefSeqCodingGene();

  boolean isHiGeneSapScoreSpecific();

  // ----- derived convenience properties -------------------------------------------------------

  default Set<HiGeneOverlap> getHiGenePartialOverlaps() {
    // Recomputed on every call from the cached overlap set, and returns a new Set each time.
    return getHiGeneOverlaps()
        .stream()
        .filter(overlap -> overlap.getType().isPartial())
        .collect(Collectors.toSet());
  }

  default boolean isHiGenePartialOverlap() {
    // True when at least one HI gene overlap is of a partial type.
    return !getHiGenePartialOverlaps().isEmpty();
  }

  boolean isBreakpointInRefSeqGene();

  boolean isBreakpointInOmimPhenotype();

  int getRefSeqCodingGenesOverlapCount();

  double getDgvScore();
}
