/*
 * Checks Array's median helpers: finite medians drop NaN and infinities, average an even middle
 * pair, and give NaN when no finite value remains.
 */
package legacy.bd.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArrayTest {
    @Test
    public void finiteMedianSkipsNonFiniteValuesAndAveragesTheMiddlePair() {
        // Finite values 4, 1, 3, 2 sort to 1, 2, 3, 4, so the median is (2 + 3) / 2 = 2.5.
        assertEquals(2.5, Array.finiteMedian(new double[] { 4, Double.NaN, 1, 3, Double.POSITIVE_INFINITY, 2 }), 0);
        assertEquals(3f, Array.finiteMedian(new float[] { 5, Float.NaN, 1, 3 }), 0);
        assertEquals(Double.NaN, Array.finiteMedian(new double[] { Double.NaN }), 0);
        assertEquals(2, Array.fastMedian(new double[] { 3, 1, 2 }), 0);
    }
}
