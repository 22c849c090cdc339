package bd.common.util;

/**
 * A count that goes up by one at a time.
 */
public class Counter {
    private int count;

    public Counter(int start) {
        this.count = start;
    }

    public void inc() {
        count++;
    }
}
