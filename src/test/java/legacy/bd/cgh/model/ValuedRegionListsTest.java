/*
 * Tests region lists whose ends are inclusive: overlap lookup, midpoints, the hasInside check and
 * ValuedGenome's grouping by chromosome. regions() reads its arguments as triples of chromosome,
 * start and end. It gives each region its index as its value, so the values returned show which
 * regions matched.
 */
package legacy.bd.cgh.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import org.junit.Test;

public class ValuedRegionListsTest {

    private static ValuedRegionList<Double> regions(double... chromStartEnd) {
        ValuedRegionListBuilder<Double> b = ValuedRegionLists.create(10);
        for (int i = 0; i < chromStartEnd.length; i += 3) {
            // Values are 0, 1, 2, … in argument order.
            b.add(ValuedRegions.create((int) chromStartEnd[i], chromStartEnd[i + 1], chromStartEnd[i + 2], i / 3.0));
        }
        return b.extract();
    }

    @Test
    public void overlapLookupsCountSharedEndBases() {
        ValuedRegionList<Double> list = regions(0, 100, 200, 0, 300, 400, 0, 150, 350);
        // The list is region 0 at 100–200, region 1 at 300–400 and region 2 at 150–350. The query
        // 200–299 touches region 0 at base 200 and lies within region 2. Starting at 201 leaves
        // only region 2.
        assertArrayEquals(new double[] {0, 2}, ValuedRegionLists.extractDoubleValues(list.getOverlapping(200, 299)), 0);
        assertEquals(1, list.getOverlapping(201, 299).size());
        // The midpoints (100+200)/2, (300+400)/2 and (150+350)/2 come in list order.
        assertArrayEquals(new double[] {150, 350, 250}, ValuedRegionLists.extractMidpoints(list), 0);

        // Region 300–400 lies inside the query. No region fits inside 301–400, and chromosome 1
        // has no regions.
        assertTrue(ValuedRegionLists.hasInside(list, new ChromosomeRegion(null, 0, 300, 400)));
        assertFalse(ValuedRegionLists.hasInside(list, new ChromosomeRegion(null, 0, 301, 400)));
        assertFalse(ValuedRegionLists.hasInside(list, new ChromosomeRegion(null, 1, 0, 1000)));
    }

    @Test
    public void genomeSplitsByChromosomeAndLooksUpOnTheRegionsChromosome() {
        // Chromosomes 2, 0 and 2 carry the values 0, 1 and 2.
        ValuedGenome<Double> genome = new ValuedGenome<>(regions(2, 10, 20, 0, 10, 20, 2, 30, 40));
        assertEquals("[0, 2]", genome.availableChromosomes().toString());
        // get(2) keeps insertion order, giving values 0 and 2.
        assertArrayEquals(new double[] {0, 2}, ValuedRegionLists.extractDoubleValues(genome.get(2)), 0);
        assertTrue(genome.get(1).isEmpty());
        assertEquals(3, genome.allRegions().size());
        // 35–50 overlaps only 30–40 on chromosome 2.
        assertArrayEquals(new double[] {2}, ValuedRegionLists.extractDoubleValues(
                genome.getOverlapping(new ChromosomeRegion(null, 2, 35, 50))), 0);
        assertTrue(genome.getOverlapping(new ChromosomeRegion(null, 1, 0, 50)).isEmpty());
    }
}
