package bd.nexus.srbam;

/**
 * Holds together a SrBamSysCorrType enum constant with the index of the corresponding
 * value in a bin group's system correction params array.
 */
class SrBamScParamIndex {
    /**
     * This shared zero-length array only serves as the type argument for toArray.
     */
    static final SrBamScParamIndex[] EMPTY_PARAM_INDEXES = new SrBamScParamIndex[0];

    final SrBamSysCorrType type;
    final int index;

    SrBamScParamIndex(SrBamSysCorrType type, int index) {
        this.type = type;
        this.index = index;
    }
}
