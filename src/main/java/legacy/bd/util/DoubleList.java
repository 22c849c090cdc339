package legacy.bd.util;

import java.util.Arrays;

/**
 * A growing list of primitive doubles.
 */
public class DoubleList {
    private double[] values = new double[16];
    private int size;

    public void add(double value) {
        // Capacity grows 16, 32, 64, so each add costs constant time on average.
        if (size == values.length)
            values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int size() {
        return size;
    }

    public double[] toDoubleArray() {
        return Arrays.copyOf(values, size);
    }
}
