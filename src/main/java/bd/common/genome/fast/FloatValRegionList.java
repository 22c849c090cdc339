package bd.common.genome.fast;

/**
 * Regions of one chromosome with a float value each, in the order they were added.
 */
public class FloatValRegionList {
    public final int[] starts;
    public final int[] ends;
    public final float[] values;

    public FloatValRegionList(int[] starts, int[] ends, float[] values) {
        this.starts = starts;
        this.ends = ends;
        this.values = values;
    }
}
