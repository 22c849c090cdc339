/*
 * Checks that a float-valued genome builder made with arguments 3 and 1 keeps each chromosome's
 * regions in the order they were added. It also checks that a chromosome given no regions still
 * comes out as an empty list.
 */
package bd.common.genome.fast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValuedGenomeBuilderTest {
    @Test
    public void regionsGoToTheirChromosomeInAddedOrderBeyondInitialCapacity() {
        ValuedGenomeBuilder<FloatValRegionListBuilder> builder = ValuedGenomeBuilder.createFloatRegionsBuilder(3, 1);
        // Three regions go to chromosome 1 and one to chromosome 2; chromosome 0 gets none, so its
        // extracted list must have zero starts.
        builder.chr(1).add(10, 20, 0.5f);
        builder.chr(1).add(30, 40, -1f);
        builder.chr(1).add(50, 60, 2f);
        builder.chr(2).add(5, 6, 1f);
        ValuedGenome<FloatValRegionList> genome = builder.extract();
        assertEquals(0, genome.get(0).starts.length);
        assertArrayEquals(new int[]{10, 30, 50}, genome.get(1).starts);
        assertArrayEquals(new int[]{20, 40, 60}, genome.get(1).ends);
        assertArrayEquals(new float[]{0.5f, -1f, 2f}, genome.get(1).values, 0f);
        assertArrayEquals(new int[]{5}, genome.get(2).starts);
    }
}
