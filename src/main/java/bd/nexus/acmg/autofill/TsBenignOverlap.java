package bd.nexus.acmg.autofill;

/**
 * How the event overlaps with overlapping ClinGen triplosensitivity benign regions and genes.
 * It also looks if standard RefSeq genes overlap.
 */
public enum TsBenignOverlap {

    NOT_CALCULATED,

    /**
     * No benign gene or region overlaps the event
     */
    NONE,

    /**
     * The benign sections neither all enclose the event nor are all enclosed by it
     */
    OTHER,

    /**
     * Corresponds to <b>SAME CONTENT</b>
     */
    SAME_CONTENT,

    /**
     * Corresponds to <b>ENCLOSES, POTENTIAL GAIN</b>
     */
    ENCLOSES_GAIN,

    /**
     * Corresponds to <b>EXTRA CODING GENES</b>
     */
    EXTRA_CODING,

    /**
     * Every benign section lies inside the event, and the event reaches no coding gene outside
     * them, only non-coding RefSeq genes.
     */
    EXTRA_NON_CODING,

    /**
     * Every benign section lies inside the event, and no RefSeq gene lies in the event outside any
     * section.
     */
    NO_EXTRA_GENES
}
