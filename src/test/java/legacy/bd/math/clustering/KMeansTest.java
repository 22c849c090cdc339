/*
 * Points near 0, 0.5 and 1, given in shuffled order, must form three clusters of their input
 * indices. The clusters are compared as sets, so their order doesn't matter.
 */
package legacy.bd.math.clustering;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import legacy.bd.framework.AbsorbingProgressDone;

public class KMeansTest {
    @Test
    public void clustersUnsortedPointsByOriginalIndex() {
        // Near 0 are indices 1, 4 and 7; near 0.5 are 0, 3 and 6; near 1 are 2, 5 and 8.
        double[][] points = { { 0.5 }, { 0.01 }, { 0.98 }, { 0.49 }, { 0.02 }, { 1.0 }, { 0.52 }, { 0.0 }, { 0.97 } };
        Set<Set<Integer>> expected = new HashSet<>();
        expected.add(Set.of(1, 4, 7));
        expected.add(Set.of(0, 3, 6));
        expected.add(Set.of(2, 5, 8));
        assertEquals(expected, KMeans.euclideanCluster(points, 3, 1000, new AbsorbingProgressDone()));
    }
}
