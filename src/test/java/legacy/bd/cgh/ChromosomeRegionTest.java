/*
 * Tests ChromosomeRegion's inclusive coordinates and ordering. Regions that share only an end base
 * overlap by 1, and the length counts both ends. Sorting goes by chromosome, then start, then end,
 * and toString prints index 0 as chr1.
 */
package legacy.bd.cgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChromosomeRegionTest {
    private static ChromosomeRegion r(int chrom, double start, double end) {
        return new ChromosomeRegion(null, chrom, start, end);
    }

    @Test
    public void overlapAndContainmentIncludeBothEnds() {
        ChromosomeRegion a = r(0, 100, 200);
        assertTrue(a.overlaps(r(0, 200, 300)));
        assertFalse(a.overlaps(r(0, 201, 300)));
        assertFalse(a.overlaps(r(1, 100, 200)));
        assertEquals(1, a.overlapLength(r(0, 200, 300)));
        assertEquals(0, a.overlapLength(r(0, 201, 300)));
        // 100–200 with both ends counted gives 101.
        assertEquals(101, a.inclusiveLength());
        assertTrue(a.contains(r(0, 100, 200)));
        assertFalse(a.contains(r(0, 99, 150)));
    }

    @Test
    public void regionsOrderByChromosomeThenStartThenEnd() {
        List<ChromosomeRegion> list = Arrays.asList(r(1, 5, 6), r(0, 100, 300), r(0, 100, 200), r(0, 150, 160));
        // A null comparator makes List.sort use the regions' natural ordering.
        list.sort(null);
        assertEquals("[chr1:100-200, chr1:100-300, chr1:150-160, chr2:5-6]", list.toString());
        // compareIntervals ignores the values 5.0 and 7.0.
        assertEquals(0, ChromosomeRegion.compareIntervals(ValuedRegions.create(0, 1, 2, 5.0), ValuedRegions.create(0, 1, 2, 7.0)));
        // "chr23" isn't mapped to an index and gives -1.
        assertEquals(-1, ChromosomeRegion.chrToIndex("chr23"));
    }
}
