package legacy.bd.math.clustering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bd.nexus.clustering.KMeans1dSimple;
import bd.nexus.clustering.SortedCluster;
import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;

/**
 * K-means clustering, done by {@link KMeans1dSimple}.
 */
public class KMeans {
    /**
     * Clusters one-dimensional points.
     *
     * @param maxIterations not used: KMeans1dSimple caps its rounds at 1000
     * @return the indexes of the points in each cluster; empty when KMeans1dSimple finds no valid
     *         clustering
     * @throws CancelledException when progress is cancelled
     */
    public static Set<Set<Integer>> euclideanCluster(double[][] points, int k, int maxIterations, Progress progress) {
        if (progress.isCancelled())
            throw new CancelledException();
        Integer[] order = new Integer[points.length];
        for (int i = 0; i < points.length; i++) {
            if (points[i].length != 1)
                throw new IllegalArgumentException("Only one-dimensional points can be clustered");
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingDouble(i -> points[i][0]));
        double[] sorted = new double[points.length];
        for (int i = 0; i < points.length; i++)
            sorted[i] = points[order[i]][0];
        List<SortedCluster> clusters = KMeans1dSimple.calcClusters(k, sorted);
        Set<Set<Integer>> result = new HashSet<>();
        for (SortedCluster c : clusters) {
            Set<Integer> members = new HashSet<>();
            for (int i = c.getStartIndex(); i < c.getEndIndex(); i++)
                members.add(order[i]);
            result.add(members);
        }
        return result;
    }
}
