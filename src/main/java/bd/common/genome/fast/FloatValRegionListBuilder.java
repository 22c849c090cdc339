/*
 * Collects regions into three parallel arrays that grow together. extract copies only the filled
 * part into a new FloatValRegionList, so later adds never change a list already extracted.
 */
package bd.common.genome.fast;

import java.util.Arrays;

public class FloatValRegionListBuilder {
    private int[] starts;
    private int[] ends;
    private float[] values;
    private int size;

    public FloatValRegionListBuilder(int initialCap) {
        // At least 1, so the doubling in add can grow the arrays; from 0, size * 2 would stay 0.
        starts = new int[Math.max(initialCap, 1)];
        ends = new int[starts.length];
        values = new float[starts.length];
    }

    public void add(int start, int end, float value) {
        // All three arrays share one length and size, so they grow at once: from capacity 1, the
        // second add doubles them to 2 and the third to 4.
        if (size == starts.length) {
            starts = Arrays.copyOf(starts, size * 2);
            ends = Arrays.copyOf(ends, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        starts[size] = start;
        ends[size] = end;
        values[size] = value;
        size++;
    }

    public FloatValRegionList extract() {
        return new FloatValRegionList(Arrays.copyOf(starts, size), Arrays.copyOf(ends, size), Arrays.copyOf(values, size));
    }
}
