/*
 * Checks 1-D k-means on sorted values. Three well-separated groups of three give three clusters
 * with index ranges and means. Too few values are rejected, and identical values give no clusters.
 */
package bd.nexus.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class KMeans1dSimpleTest {
    @Test
    public void clustersSortedValues() {
        List<SortedCluster> c = KMeans1dSimple.calcClusters(3, new double[] {0, .01, .02, .48, .5, .52, .97, .99, 1});
        // The means of each triple: (0+.01+.02)/3 = .01, (.48+.5+.52)/3 = .5 and (.97+.99+1)/3 =
        // 2.96/3.
        double[] means = {.01, .5, 2.96 / 3};
        assertEquals(3, c.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(3 * i, c.get(i).getStartIndex());
            // The end index is exclusive: cluster i covers indexes 3i up to, but not including,
            // 3i+3.
            assertEquals(3 * i + 3, c.get(i).getEndIndex());
            assertEquals(means[i], c.get(i).getMean(), 1e-12);
        }
    }

    @Test
    public void rejectsTooFewValuesAndReturnsNoClustersWhenTheyCollapse() {
        assertThrows(IllegalArgumentException.class, () -> KMeans1dSimple.calcClusters(3, new double[] {0, 1}));
        assertTrue(KMeans1dSimple.calcClusters(2, new double[] {.5, .5, .5, .5}).isEmpty());
    }
}
