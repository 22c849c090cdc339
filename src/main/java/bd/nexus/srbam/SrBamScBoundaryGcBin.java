package bd.nexus.srbam;

/**
 * A GC-content bin associated with a {@link SrBamBinGroup} and a {@link SrBamSysCorrType}.
 * <p>
 * The bin is identified by a starting position and an ending position on the chromosome on which the
 * SrBamBinGroup resides (both inclusive, clamped to the chromosome). The start and end positions are
 * specified as {@link Boundary} objects, which are ordered by sequence index; at an equal index, end
 * boundaries are sorted before start boundaries. This facilitates the use of a sorted list of
 * boundaries by {@link SrBamScBoundaryProcessor}.
 */
class SrBamScBoundaryGcBin {
    class Boundary implements Comparable<Boundary> {
        final boolean isStart;
        final int index;

        private Boundary(boolean isStart, int position) {
            this.isStart = isStart;

            // Zero-based sequence index: inclusive for a start boundary, exclusive for an end boundary
            this.index = isStart ? position - 1 : position;
        }

        SrBamScBoundaryGcBin parent() {return SrBamScBoundaryGcBin.this;}

        /**
         @return a negative integer, zero, or a positive integer as this object is less than, equal to, or
         greater than the specified <tt>Boundary</tt>.

         Compare boundaries by index. At an equal index, end boundaries are sorted before start boundaries.
         */
        @Override
        public int compareTo(Boundary other) {
            // The subtraction cannot overflow, because indexes are non-negative ints that never
            // exceed the chromosome length.
            int dif = this.index - other.index;
            // An end that sorts before a start at the same index means a bin that ends where the
            // next one starts is closed before the next is opened, so the shared interval is not
            // counted twice.
            if (dif == 0 && this.isStart != other.isStart) {
                dif = this.isStart ? +1 : -1;
            }
            return dif;
        }
    }

    private final SrBamBinGroup binGroup;
    private final int sysCorrParamIndex;
    final Boundary startBoundary;
    final Boundary endBoundary;
    private int gcCount = 0;
    private int nCount = 0;

    /**
     Construct GC-content bin.

     @param binGroup the bin group containing this bin.
     @param sysCorrParamIndex the associated system correction param index.
     @param paramType the associated system correction param type.
     @param chromLength the length of the chromosome containing the bin.
     */
    SrBamScBoundaryGcBin(
            SrBamBinGroup binGroup, int sysCorrParamIndex, SrBamSysCorrType paramType, int chromLength) {

        this.binGroup = binGroup;
        this.sysCorrParamIndex = sysCorrParamIndex;

        // Positions are one-based and inclusive, and they are clamped to the chromosome below.
        // Only a bin whose start falls past its end after clamping is rejected.
        int start = paramType.getBinStart(binGroup);
        int end = paramType.getBinEnd(binGroup);

        if (start < 1) start = 1;
        if (end > chromLength) end = chromLength;
        if (start > end) {
            throw new IllegalStateException("start > end: " + start + " > " + end);
        }

        // Position 1 to position 10 becomes the half-open index range [0, 10), so the span is end
        // index minus start index, which is 10 bases.
        startBoundary = new Boundary(true, start);
        endBoundary = new Boundary(false, end);
    }

    /**
     Increment GC and N counts within this bin. This is a block of GC and N increments.

     @param gcIncrement the number of G or C nucleotides in the block.
     @param nIncrement the number of N nucleotides in the block.
     */
    void add(int gcIncrement, int nIncrement) {
        gcCount += gcIncrement;
        nCount += nIncrement;
    }

    /**
     Set current bin as done. Compute system correction parameter for associated {@link SrBamBinGroup}
     and {@link SrBamSysCorrType}.
     */
    void done() {
        // The span is at least 1 because the constructor rejects start > end, so this division
        // never divides by zero.
        double totalCount = endBoundary.index - startBoundary.index;
        // For a 10-base bin with 3 N's and 4 G/C, this gives 0.4 because the denominator includes
        // the N's. A bin with 4 N's gives NaN, since 40% or more N counts as undefined.
        double gcContent = (nCount / totalCount < 0.4) ? (gcCount / totalCount) : Double.NaN;
        binGroup.setSysCorrParam(sysCorrParamIndex, gcContent);
    }
}
