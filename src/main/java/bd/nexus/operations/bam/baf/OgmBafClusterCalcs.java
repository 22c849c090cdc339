/*
 * Computes per-genotype offsets between the BAF clusters seen in this sample and the reference
 * centers stored on each label counter. calcClusterDeltas flattens the per-chromosome counter
 * maps, takes the median of the counters' stored ref, het and alt centers as the reference, and
 * runs one-dimensional k-means with three clusters on the finite raw BAFs. The three cluster
 * means, sorted ascending, become the sample ref, het and alt centers. If they fail the
 * finiteness, lowest-center and separation checks, the result is ZERO. Cancellation inside k-means
 * is rethrown as a CompletionException.
 */
package bd.nexus.operations.bam.baf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.KMeans;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

class OgmBafClusterCalcs {
    /**
     * One cluster per genotype; calcSampleClusterCenters throws if k-means yields any other number
     * of clusters.
     */
    private static final int CLUSTER_COUNT = 3;
    private static final int MAX_ITERATIONS = 1000;
    /**
     * The lowest sorted mean must be at most 0.2, and neighbouring means must be at least 0.2
     * apart. For example, means 0.05, 0.3 and 0.55 pass, while 0.05, 0.2 and 0.9 fail because the
     * ref-het gap is only 0.15.
     */
    private static final double LOWEST_CLUSTER_CENTER_MAX = 0.2;
    private static final double CLUSTER_SEPARATION_MIN = 0.2;
    /**
     * A single progress instance is shared by every k-means run made here.
     */
    private static final Progress ABSORBING_PROGRESS = new AbsorbingProgressDone();

    OgmBafClusters calcClusterDeltas(final ArrayList<TreeMap<Integer, OgmLabelCounter>> allLabelCounters) {
        final ArrayList<OgmLabelCounter> counterList = new ArrayList<>();
        for (final TreeMap<Integer, OgmLabelCounter> chromCounterTree : allLabelCounters) {
            counterList.addAll(chromCounterTree.values());
        }
        final OgmBafClusters referenceClusters = calcReferenceClusterMedians(counterList);
        final Optional<OgmBafClusters> optSampleClusters = calcSampleClusters(counterList);
        // The delta is sample minus reference, so correctBaf adding it to a counter's own centers
        // moves them onto this sample's clusters. A rejected clustering gives ZERO, which leaves
        // the stored centers unchanged.
        return optSampleClusters.map((sampleClusters) -> sampleClusters.subtract(referenceClusters)).orElse(OgmBafClusters.ZERO);
    }

    private OgmBafClusters calcReferenceClusterMedians(final ArrayList<OgmLabelCounter> counterList) {
        // One buffer is refilled for each of the three medians; calcMedian overwrites every slot
        // before taking the median.
        final double[] bafBuffer = new double[counterList.size()];
        final double refMedian = calcMedian(counterList, bafBuffer, OgmLabelCounter::getRefCen);
        final double hetMedian = calcMedian(counterList, bafBuffer, OgmLabelCounter::getHetCen);
        final double altMedian = calcMedian(counterList, bafBuffer, OgmLabelCounter::getAltCen);
        return new OgmBafClusters(refMedian, hetMedian, altMedian);
    }

    private double calcMedian(final ArrayList<OgmLabelCounter> counterList, final double[] bafBuffer, final ToDoubleFunction<OgmLabelCounter> getter) {
        // Matching sizes guarantee that no value left over from the previous getter remains in the
        // buffer.
        if (counterList.size() != bafBuffer.length) {
            final String msg = "Size of reused BAF value buffer must match OGM label counters (counters=" + counterList.size() + ", buffer=" + bafBuffer.length + ")";
            throw new IllegalArgumentException(msg);
        }
        int nBaf = 0;
        for (final OgmLabelCounter counter : counterList) {
            bafBuffer[nBaf++] = getter.applyAsDouble(counter);
        }
        return Array.fastMedian(bafBuffer);
    }

    private Optional<OgmBafClusters> calcSampleClusters(final List<OgmLabelCounter> counterList) {
        // Counters with a NaN raw BAF are dropped here, so the indexes returned by k-means point
        // into bafArray, not into counterList.
        final double[][] bafArray = createSampleBafArray(counterList);
        final Set<Set<Integer>> clusteredBafIndexes;
        try {
            clusteredBafIndexes = KMeans.euclideanCluster(bafArray, CLUSTER_COUNT, MAX_ITERATIONS, ABSORBING_PROGRESS);
        } catch (final CancelledException e) {
            final String reason = e.getMessage();
            // The message ends with " because " plus the reason when a non-empty reason exists,
            // and otherwise with a period.
            final String msg = "Calculation of sample-dependent clusters for OGM BAF calculations was cancelled" + ((reason != null && !reason.isEmpty()) ? " because " + reason : ".");
            throw new CompletionException(msg);
        }
        return calcSampleClusterCenters(bafArray, clusteredBafIndexes);
    }

    private double[][] createSampleBafArray(final List<OgmLabelCounter> counterList) {
        return counterList.stream()
                        .mapToDouble(OgmLabelCounter::calcRawBaf)
                        .filter(Double::isFinite)
                        .mapToObj((baf) -> new double[] { baf })
                        .collect(Collectors.toList())
                        .toArray(new double[0][0]);
    }

    private Optional<OgmBafClusters> calcSampleClusterCenters(final double[][] bafArray, final Set<Set<Integer>> clusteredBafIndexes) {
        final ArrayList<Double> means = new ArrayList<>(CLUSTER_COUNT);
        for (final Set<Integer> clusterIndexes : clusteredBafIndexes) {
            // An empty index set would give 0/0 = NaN, which isClusteringValid then rejects.
            final double total = clusterIndexes.stream().mapToDouble((bafIndex) -> bafArray[bafIndex][0]).sum();
            means.add(total / clusterIndexes.size());
        }
        if (means.size() != CLUSTER_COUNT) {
            final String msg = "Expected " + CLUSTER_COUNT + " clusters but, found " + means.size() + " clusters during BAF cluster calculations";
            throw new CompletionException(msg);
        }
        // Sorting ascending assigns the lowest mean to ref, the middle one to het and the highest
        // to alt.
        Collections.sort(means);

        final double refCen = means.get(0);
        final double hetCen = means.get(1);
        final double altCen = means.get(2);

        final Optional<OgmBafClusters> optClusters;
        if (isClusteringValid(refCen, hetCen, altCen)) {
            final OgmBafClusters clusters = new OgmBafClusters(refCen, hetCen, altCen);
            optClusters = Optional.of(clusters);
        } else {
            optClusters = Optional.empty();
        }
        return optClusters;
    }

    private boolean isClusteringValid(final double refCen, final double hetCen, final double altCen) {
        final boolean isFinite = Double.isFinite(refCen) && Double.isFinite(hetCen) && Double.isFinite(altCen);
        final boolean isInRange = (refCen <= LOWEST_CLUSTER_CENTER_MAX) && (hetCen - refCen >= CLUSTER_SEPARATION_MIN) && (altCen - hetCen >= CLUSTER_SEPARATION_MIN);
        return isFinite && isInRange;
    }
}
