package bd.nexus.clustering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a simple implementation of a 1d k-means clustering algorithm,
 * but that is efficient since it only takes sorted data as input.
 *
 * The initial cluster boundaries are placed at predefined positions
 * (equally-sized bins) and updated from there.
 *
 * If the boundaries are not strictly increasing, the clustering is invalid
 * and no clusters are returned.
 */
public class KMeans1dSimple {

    /**
     * Upper bound on refinement rounds in case the boundaries never settle.
     */
    private static final int MAX_ITERATIONS = 1000;

    private final double[] sortedBaf;
    private final double[] prefixSums;
    private final int[] clusterBoundaries;
    private final double[] clusterMeans;

    /**
     * The constructor already performs one refinement round.
     */
    private KMeans1dSimple(double[] sortedBaf, int[] clusterBoundaries) {
        this.sortedBaf = sortedBaf;
        // Here prefixSums[i] is the sum of the first i values, so a range mean costs O(1). For
        // values {1,2,3}, the prefix sums are {0,1,3,6}.
        this.prefixSums = createPrefixSums(sortedBaf);
        this.clusterBoundaries = clusterBoundaries;
        this.clusterMeans = new double[clusterBoundaries.length - 1];
        improveClustering();
    }

    /**
     * Calculates k-means clustering for a list of sorted values.
     * @param k the number of clusters to form
     * @param sortedValues a list of values that must be sorted
     * @return the k clusters calculated
     */
    public static List<SortedCluster> calcClusters(int k, double[] sortedValues) {

        // The loop ends when the clustering becomes invalid, no boundary moved, or the iteration
        // cap is reached. An invalid result yields an empty list.
        boolean isClusteringImproving = true;
        int maxIterations = MAX_ITERATIONS;

        KMeans1dSimple clustering = createInitialClustering(k, sortedValues);
        while (clustering.isClusteringValid()
                && maxIterations-- > 0
                && isClusteringImproving) {
            isClusteringImproving = clustering.improveClustering();
        }

        return clustering.isClusteringValid() ? clustering.toClusters() : Collections.emptyList();
    }

    private static double[] createPrefixSums(double[] sortedBaf) {
        double[] prefixSums = new double[sortedBaf.length + 1];
        for (int bafIndex = 0; bafIndex < sortedBaf.length; bafIndex++) {
            prefixSums[bafIndex + 1] = prefixSums[bafIndex] + sortedBaf[bafIndex];
        }
        return prefixSums;
    }

    private static KMeans1dSimple createInitialClustering(int k, double[] sortedValues) {

        // Empty input or fewer values than clusters is rejected. Exactly k values gives one value
        // per cluster.
        if (sortedValues.length < 1) {
            throw new IllegalArgumentException("KMeans1dSimple: clustering requires at least 1 value");
        }
        if (sortedValues.length < k) {
            String msg = "KMeans1dSimple: must provide more values (" + sortedValues.length + ") than clusters (" + k + ")";
            throw new IllegalArgumentException(msg);
        }

        // calculate bin boundaries for roughly equally-sized bins
        int[] clusterBoundaries = new int[k + 1];
        int remainingValues = sortedValues.length;
        while (k > 0) {
            clusterBoundaries[k] = remainingValues;
            remainingValues -= remainingValues / k;
            k--;
        }
        return new KMeans1dSimple(sortedValues, clusterBoundaries);
    }

    private boolean isClusteringValid() {

        // verify that clustering is valid: bin boundaries are in increasing order
        boolean isClusteringValid = true;
        // Valid means every cluster keeps at least one value, so no mean divides by zero.
        for (int clusterIndex = 0; clusterIndex < clusterMeans.length && isClusteringValid; clusterIndex++) {
            isClusteringValid = clusterBoundaries[clusterIndex] < clusterBoundaries[clusterIndex + 1];
        }
        return isClusteringValid;
    }

    private boolean improveClustering() {
        calcClusterMeansFromBoundaries();
        return calcClusterBoundariesFromMeans();
    }

    private void calcClusterMeansFromBoundaries() {
        for (int clusterIndex = 0; clusterIndex < clusterMeans.length; clusterIndex++) {

            int startIndex = clusterBoundaries[clusterIndex];
            int endIndex = clusterBoundaries[clusterIndex + 1];
            double mean = (prefixSums[endIndex] - prefixSums[startIndex]) / (endIndex - startIndex);

            clusterMeans[clusterIndex] = mean;
        }
    }

    /**
     * Boundary 0 and boundary k stay fixed at 0 and n, and only the inner ones move.
     */
    private boolean calcClusterBoundariesFromMeans() {

        // calculate new cluster boundaries by splitting at midway point between neighbouring cluster means:
        // - set mid-point as threshold between clusters, any values smaller belong to lower
        // - move each boundary to the first value not smaller than the threshold
        // - check that bin boundaries have actually been improved

        boolean isBoundaryImproved = false;

        for (int boundaryIndex = 1; boundaryIndex < clusterMeans.length; boundaryIndex++) {

            double lowerMean = clusterMeans[boundaryIndex - 1];
            double upperMean = clusterMeans[boundaryIndex];
            double threshold = 0.5 * (lowerMean + upperMean);
            int bafIndex = clusterBoundaries[boundaryIndex];

            // decrease bin boundaries down to new mid-point
            while (0 <= bafIndex && threshold <= sortedBaf[bafIndex]) {
                --bafIndex;
            }
            // The downward scan can reach -1, so this clamps back into the array.
            bafIndex = Math.max(bafIndex, 0);

            // increase bin boundaries up to new mid-point
            while (bafIndex < sortedBaf.length && sortedBaf[bafIndex] < threshold) {
                ++bafIndex;
            }

            // A boundary can collapse onto its neighbour. That invalidates the clustering, which
            // is checked in the next round.
            isBoundaryImproved = isBoundaryImproved || (bafIndex != clusterBoundaries[boundaryIndex]);
            clusterBoundaries[boundaryIndex] = bafIndex;
        }

        return isBoundaryImproved;
    }

    private List<SortedCluster> toClusters() {

        List<SortedCluster> clusters = new ArrayList<SortedCluster>(clusterMeans.length);

        for (int clusterIndex = 0; clusterIndex < clusterMeans.length; clusterIndex++) {

            int startIndex = clusterBoundaries[clusterIndex];
            int endIndex = clusterBoundaries[clusterIndex + 1];
            double mean = clusterMeans[clusterIndex];

            clusters.add(new SortedCluster(startIndex, endIndex, mean));
        }

        return clusters;
    }
}
