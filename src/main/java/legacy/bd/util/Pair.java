package legacy.bd.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    /**
     * A pair of two values of the same type.
     */
    public static class Of<T> extends Pair<T, T> {
        public Of(T first, T second) {
            super(first, second);
        }

        public static <T> Of<T> make(T first, T second) {
            return new Of<>(first, second);
        }
    }
}
