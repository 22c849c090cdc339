/*
 * Immutable result for one cluster of sorted values, made of a start and end index into the sorted
 * input and the mean of the values between them. Equality, hashing and the text form all use these
 * three fields.
 */
package bd.nexus.clustering;

public final class SortedCluster {
    /**
     * As built by KMeans1dSimple, the start is inclusive and the end exclusive, so the cluster
     * holds endIndex minus startIndex values.
     */
    private final int startIndex;
    private final int endIndex;
    private final double mean;

    public SortedCluster(int startIndex, int endIndex, double mean) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.mean = mean;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public double getMean() {
        return mean;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SortedCluster)) {
            return false;
        }
        final SortedCluster other = (SortedCluster) o;
        if (this.getStartIndex() != other.getStartIndex()) {
            return false;
        }
        if (this.getEndIndex() != other.getEndIndex()) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and separates 0.0 from -0.0, unlike ==, which
        // keeps equals consistent with hashCode.
        if (Double.compare(this.getMean(), other.getMean()) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getStartIndex();
        result = result * PRIME + this.getEndIndex();
        final long meanBits = Double.doubleToLongBits(this.getMean());
        // Folds the 64-bit pattern of the mean into an int by XOR of its high and low halves, the
        // same fold that Double.hashCode uses.
        result = result * PRIME + (int) (meanBits >>> 32 ^ meanBits);
        return result;
    }

    @Override
    public String toString() {
        return "SortedCluster(startIndex=" + this.getStartIndex() + ", endIndex=" + this.getEndIndex() + ", mean=" + this.getMean() + ")";
    }
}
