package bd.nexus.acmg.autofill;

/**
 * An overlap with either:
 * <li>completely overlap: the comparison region is completely inside the event
 *     (so the entire comparison region does not hang over the event start and end)</li>
 * <li>partially overlap: the event and comparison region have an overlap other than the "completely overlap"</li>
 * <li>none: the event has no overlap with the comparison region</li>
 */
public enum SimpleOverlap {

    /**
     * It has not been calculated yet
     */
    NOT_CALCULATED,

    /**
     * The comparison regions exist on the chromosome, but none overlaps the event.
     */
    NONE,

    PARTIAL,

    /**
     * At least one comparison region lies fully inside the event.
     */
    COMPLETE
}
