package legacy.bd.cgh.segment;

/**
 * A copy number value and a B allele frequency; NaN marks a missing one.
 */
public class CNSnpValue {
    public final double cn;
    public final double balleleFreq;

    public CNSnpValue(double cn, double balleleFreq) {
        this.cn = cn;
        this.balleleFreq = balleleFreq;
    }
}
