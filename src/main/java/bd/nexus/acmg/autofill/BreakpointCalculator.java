package bd.nexus.acmg.autofill;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Used as a wrapper for determining breakpoints (not overlaps) for the ACMG/autofill logic. "If the
 * breakpoints are directly within a gene" is the breakpoint description.
 */
public class BreakpointCalculator {

  private final ChromosomeRegion eventRegion;

  public BreakpointCalculator(ChromosomeRegion eventRegion) {
    this.eventRegion = eventRegion;
  }

  /**
   * Used to determine if "breakpoints are within a..." the elements in the region matrix's "column"
   * (represented by a {@link ValuedRegionList}).
   *
   * @param columnChrVrl query data
   * @return true if the start or end breakpoint lands within the column regions (any value)
   */
  public boolean isBreakpointInColumn(ValuedRegionList<?> columnChrVrl) {
    // Coordinates widen to double to match the getOverlapping signature.
    double eventStart = eventRegion.start();
    double eventEnd = eventRegion.end();
    // A zero-length query at each breakpoint finds the column regions that contain that point.
    ValuedRegionList<?> breakpointStart = columnChrVrl.getOverlapping(eventStart, eventStart);
    ValuedRegionList<?> breakpointEnd = columnChrVrl.getOverlapping(eventEnd, eventEnd);
    // Only the two ends are tested, so a column region lying wholly inside the event does not
    // count.
    return breakpointStart.size() != 0 || breakpointEnd.size() != 0;
  }
}
