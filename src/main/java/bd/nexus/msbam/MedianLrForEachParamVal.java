package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups log ratios by exact parameter value and takes the median of each group.
 */
public class MedianLrForEachParamVal {

    /**
     * Sorting by parameter then log ratio makes each parameter group contiguous and already
     * sorted, so the median is read by position.
     */
    private static final Comparator<Probe> PROBE_COMPARATOR = Comparator
            .comparing(Probe::getParamVal)
            .thenComparing(Probe::getLogRatio);

    /**
     * A very simple implementation of the {@link Probe} interface. It doesn't do anything special, just simply remembers
     * the two values passed to the constructor. It follows the lombok {@code @Data} template.
     */
    private static final class SimpleProbe implements Probe {

        private final double logRatio;
        private final double paramVal;

        public SimpleProbe(double logRatio, double paramVal) {
            this.logRatio = logRatio;
            this.paramVal = paramVal;
        }

        @Override
        public double getLogRatio() {
            return logRatio;
        }

        @Override
        public double getParamVal() {
            return paramVal;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SimpleProbe)) {
                return false;
            }
            SimpleProbe other = (SimpleProbe) o;
            if (Double.compare(this.getLogRatio(), other.getLogRatio()) != 0) {
                return false;
            }
            if (Double.compare(this.getParamVal(), other.getParamVal()) != 0) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $logRatio = Double.doubleToLongBits(this.getLogRatio());
            result = result * PRIME + (int) ($logRatio >>> 32 ^ $logRatio);
            final long $paramVal = Double.doubleToLongBits(this.getParamVal());
            result = result * PRIME + (int) ($paramVal >>> 32 ^ $paramVal);
            return result;
        }

        @Override
        public String toString() {
            return "MedianLrForEachParamVal.SimpleProbe(logRatio=" + this.getLogRatio() + ", paramVal=" + this.getParamVal() + ")";
        }

    }

    /**
     * An interface representing a probe. This is a very simple interface that provides a log-ratio value, <i>i.e. the
     * fold change</i> (usually normalized) and a certain parameter value. Parameters values normally depend on the
     * experiment, typically providing different values in different kinds of experiments.
     */
    public interface Probe {

        /**
         * The log-ratio value associated with this probe.
         *
         * @return the log-ratio value, <i>i.e. the fold change</i> (possibly normalized)
         */
        double getLogRatio();

        /**
         * The parameter value associated with this probe.
         *
         * @return the parameter value; the parameter semantics depend on the specific experiment
         */
        double getParamVal();

    }

    /**
     * A convenient method for a fast computation of any array of medians over the set of {@link Probe} elements
     * constructed from the passed arrays {@code logRatios} and {@code paramVals}. All non-finite values from the
     * {@code logRatios} array are removed.
     *
     * @param logRatios array of log-ratio values
     * @param paramVals an array of identical length as the {@code logRatios} array containing the parameter values
     * @return a map representing the medians of all log-ratio values grouped by the parameter value; the resulting map
     * does not contain {@code null} keys; different instances of the same number are mapped onto the same key
     * @throws IllegalStateException if the lengths of the given arrays are not identical
     * @throws NullPointerException  if any of the parameter is {@code null}
     */
    public Map<Double, Double> compute(double[] logRatios, double[] paramVals) {
        int nProbes = logRatios.length;
        if (nProbes != paramVals.length) {
            throw new IllegalStateException("logRatios.length != params.length");
        }
        ArrayList<MedianLrForEachParamVal.Probe> probes = new ArrayList<>(nProbes);
        for (int probe = 0; probe < nProbes; probe++) {
            double logRatio = logRatios[probe];
            if (Double.isFinite(logRatio)) {
                probes.add(new MedianLrForEachParamVal.SimpleProbe(logRatio, paramVals[probe]));
            }
        }
        // The list overload reads the first probe before looping, so it must not receive an empty
        // list.
        return probes.isEmpty() ? Collections.emptyMap() : compute(probes, 0);
    }

    /**
     * Hints of how this method differs from {@link #compute(double[], double[])} are in order. First of all, this method
     * computes medians of the log-ratios values of {@link Probe} elements associated with a certain parameter value. To
     * do so this method actually groups all the given {@code probes} by their parameter values. To do so this method
     * sorts the passed list {@code probes} in place by the parameter values, so this method may change the order of the
     * given {@code probes}.
     *
     * @param probes            an array list of probes; arbitrary order of elements is allowed
     * @param minProbesPerMedian only medians of groups of more than {@code minProbesPerMedian} probes are included in
     *                          the resulting map
     * @return a map representing the medians of log-ratio values grouped by the parameter values; the resulting map
     * does not contain {@code null} keys; different instances of the same number are mapped onto the same key
     * @throws NullPointerException if any of the parameters is {@code null}
     */
    public Map<Double, Double> compute(ArrayList<MedianLrForEachParamVal.Probe> probes, int minProbesPerMedian) {
        HashMap<Double, Double> medianLogRatiosPerBin = new HashMap<>();
        probes.sort(PROBE_COMPARATOR);
        int start = 0;
        int end = start;
        // Groups split wherever the sorted parameter value changes; NaN never equals itself, so
        // each NaN parameter forms its own group.
        double currentParamVal = probes.get(start).getParamVal();
        for (; end < probes.size(); end++) {
            double paramVal = probes.get(end).getParamVal();
            if (paramVal != currentParamVal) {
                // With a threshold of 0, a group of one probe still gets a median.
                if (end - start > minProbesPerMedian) {
                    medianLogRatiosPerBin.put(currentParamVal, medianLogRatio(probes, start, end));
                }
                start = end;
                currentParamVal = paramVal;
            }
        }
        // The final group has no following change of value, so it is closed here.
        if (end - start > minProbesPerMedian) {
            medianLogRatiosPerBin.put(currentParamVal, medianLogRatio(probes, start, probes.size()));
        }
        return medianLogRatiosPerBin;
    }

    /**
     * end is exclusive; an even count averages the two middle values, e.g. ratios 1, 2, 3, 4 give
     * 2.5.
     */
    private double medianLogRatio(List<MedianLrForEachParamVal.Probe> probes, int start, int end) {
        int middle = (start + end) / 2;
        return (end - start) % 2 == 0
                ? (probes.get(middle - 1).getLogRatio() + probes.get(middle).getLogRatio()) / 2
                : probes.get(middle).getLogRatio();
    }

}
