package bd.common.genome.fast;

import java.util.List;

/**
 * One value list per chromosome index.
 */
public class ValuedGenome<L> {
    private final List<L> chroms;

    public ValuedGenome(List<L> chroms) {
        this.chroms = chroms;
    }

    public L get(int chromIndex) {
        return chroms.get(chromIndex);
    }
}
