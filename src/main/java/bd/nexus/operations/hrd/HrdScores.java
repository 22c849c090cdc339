/*
 * Immutable triple of LST, LOH and TAI scores with value equality. HrdRegionsAndBreakpoints uses
 * it only to pass the three scores into its private constructor.
 */
package bd.nexus.operations.hrd;

final class HrdScores {

    private final double lstScore;
    private final double lohScore;
    private final double taiScore;

    public HrdScores(double lstScore, double lohScore, double taiScore) {
        this.lstScore = lstScore;
        this.lohScore = lohScore;
        this.taiScore = taiScore;
    }

    public double getLstScore() {
        return lstScore;
    }

    public double getLohScore() {
        return lohScore;
    }

    public double getTaiScore() {
        return taiScore;
    }

    /**
     * Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, so two instances whose scores
     * are all NaN are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HrdScores)) return false;
        final HrdScores other = (HrdScores) o;
        if (Double.compare(this.getLstScore(), other.getLstScore()) != 0) return false;
        if (Double.compare(this.getLohScore(), other.getLohScore()) != 0) return false;
        if (Double.compare(this.getTaiScore(), other.getTaiScore()) != 0) return false;
        return true;
    }

    /**
     * XORs the high and low 32 bits of each score's bit pattern and folds them into a running
     * value multiplied by 59. doubleToLongBits gives every NaN one pattern, which keeps the hash
     * consistent with equals for NaN scores.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $lstScore = Double.doubleToLongBits(this.getLstScore());
        result = result * PRIME + (int) ($lstScore >>> 32 ^ $lstScore);
        final long $lohScore = Double.doubleToLongBits(this.getLohScore());
        result = result * PRIME + (int) ($lohScore >>> 32 ^ $lohScore);
        final long $taiScore = Double.doubleToLongBits(this.getTaiScore());
        result = result * PRIME + (int) ($taiScore >>> 32 ^ $taiScore);
        return result;
    }

    @Override
    public String toString() {
        return "HrdScores(lstScore=" + this.getLstScore() + ", lohScore=" + this.getLohScore() + ", taiScore=" + this.getTaiScore() + ")";
    }

}
