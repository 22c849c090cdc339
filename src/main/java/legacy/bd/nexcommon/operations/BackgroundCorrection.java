package legacy.bd.nexcommon.operations;

/**
 * Background correction of spot intensities: the background is subtracted from the signal.
 */
public class BackgroundCorrection {
    public double[] execute(double[] signal, double[] background) {
        double[] result = new double[signal.length];
        for (int i = 0; i < signal.length; i++)
            result[i] = signal[i] - background[i];
        return result;
    }
}
