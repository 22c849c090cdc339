/*
 * Folds a copy-number call value and a SNP call value into one integer code from 1 to 10. The
 * merger uses these codes as the values of its combined track and drops NORMAL.
 */
package bd.nexus.operations.hrd;

public class HrdCallConstants {
    public static final int BIG_LOSS = 1;
    static final int SINGLE_LOSS_AND_AOH = 2;
    public static final int AOH = 3;
    static final int NORMAL = 4;
    public static final int IMBALANCE = 5;
    static final int SINGLE_GAIN_AND_AOH = 6;
    static final int SINGLE_GAIN = 7;
    static final int HIGH_GAIN_AND_AOH = 8;
    static final int HIGH_GAIN_AND_IMBALANCE = 9;
    public static final int HIGH_GAIN = 10;

    /**
     * A cnVal outside -2..2 throws. snpVal counts only as 1 or 3: for cnVal -2 or -1 it is
     * ignored, and for cnVal 1 only 1 matters. Example: (2, 3) gives 9, while (0, 2) gives NORMAL.
     */
    static int callConstantFromCnSnpVals(int cnVal, int snpVal) {
        boolean isAoh = snpVal == 1;
        boolean isImbalance = snpVal == 3;
        switch (cnVal) {
            case -2:
                return BIG_LOSS;
            case -1:
                return SINGLE_LOSS_AND_AOH;
            case 0:
                return isAoh ? AOH : (isImbalance ? IMBALANCE : NORMAL);
            case 1:
                return isAoh ? SINGLE_GAIN_AND_AOH : SINGLE_GAIN;
            case 2:
                return isAoh ? HIGH_GAIN_AND_AOH : (isImbalance ? HIGH_GAIN_AND_IMBALANCE : HIGH_GAIN);
            default:
                throw new IllegalArgumentException("Unrecognized CN call value: " + cnVal);
        }
    }
}
