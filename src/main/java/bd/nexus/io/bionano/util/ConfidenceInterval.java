/*
 * Holds an immutable pair of integer offsets, minus and plus, with value equality and hashing over
 * both fields. Instances built by BnVcfParseUtil.parseConfidence always have minus <= plus. The
 * constructor itself does not check the order.
 */
package bd.nexus.io.bionano.util;

public final class ConfidenceInterval {

    /**
     * A shared (0, 0) interval; it is immutable, so it can be reused.
     */
    public static final ConfidenceInterval ZERO = new ConfidenceInterval(0, 0);

    private final int minus;

    private final int plus;

    public ConfidenceInterval(int minus, int plus) {
        this.minus = minus;
        this.plus = plus;
    }

    public int getMinus() {
        return minus;
    }

    public int getPlus() {
        return plus;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfidenceInterval)) return false;
        final ConfidenceInterval other = (ConfidenceInterval) o;
        if (this.getMinus() != other.getMinus()) return false;
        if (this.getPlus() != other.getPlus()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: (-10, 5) hashes to (1*59 - 10)*59 + 5 = 49*59 + 5 = 2896.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getMinus();
        result = result * PRIME + getPlus();
        return result;
    }

    @Override
    public String toString() {
        return "ConfidenceInterval(" +
                "minus=" + getMinus() +
                ", plus=" + getPlus() +
                ")";
    }
}
