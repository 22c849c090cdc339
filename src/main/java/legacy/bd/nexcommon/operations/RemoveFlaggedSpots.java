package legacy.bd.nexcommon.operations;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.Triple;

/**
 * Removes the spots flagged in the experiment or control channel; a flag other than 0 marks a spot
 * as flagged.
 */
public class RemoveFlaggedSpots {
    private double unflaggedRatio = 1;

    /**
     * @param bothFlagged when true, only spots flagged in both channels are removed
     * @return the genes, experiment and control values of the spots kept
     */
    public Triple<String[], double[], double[]> execute(String[] genes, String[] expFlags, String[] ctlFlags,
            double[] expVals, double[] ctlVals, boolean bothFlagged) {
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < genes.length; i++) {
            boolean exp = isFlagged(expFlags[i]);
            boolean ctl = isFlagged(ctlFlags[i]);
            if (!(bothFlagged ? exp && ctl : exp || ctl))
                kept.add(i);
        }
        String[] keptGenes = new String[kept.size()];
        double[] keptExp = new double[kept.size()];
        double[] keptCtl = new double[kept.size()];
        for (int k = 0; k < kept.size(); k++) {
            keptGenes[k] = genes[kept.get(k)];
            keptExp[k] = expVals[kept.get(k)];
            keptCtl[k] = ctlVals[kept.get(k)];
        }
        unflaggedRatio = genes.length == 0 ? 1 : (double) kept.size() / genes.length;
        return Triple.create(keptGenes, keptExp, keptCtl);
    }

    /**
     * @return the fraction (0 to 1) of the spots kept by the last execute
     */
    public double getUnflaggedRatio() {
        return unflaggedRatio;
    }

    private static boolean isFlagged(String flag) {
        return !"0".equals(flag.trim());
    }
}
