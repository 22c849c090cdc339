/*
 * Maps lazily: each iterator call opens a fresh iterator on the source, and fun runs on an element
 * only when next reaches it. Results are not cached, so a second pass calls fun again.
 */
package legacy.bd.util;

import java.util.Iterator;

/**
 * The elements of an iterable, each mapped by a function as it is reached.
 */
public class MappingIterable<A, B> implements Iterable<B> {
    private final Iterable<A> source;
    private final Fun<A, B> fun;

    /**
     * Private; instances are made through create.
     */
    private MappingIterable(Iterable<A> source, Fun<A, B> fun) {
        this.source = source;
        this.fun = fun;
    }

    public static <A, B> MappingIterable<A, B> create(Iterable<A> source, Fun<A, B> fun) {
        return new MappingIterable<>(source, fun);
    }

    @Override
    public Iterator<B> iterator() {
        Iterator<A> it = source.iterator();
        return new Iterator<B>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public B next() {
                return fun.eval(it.next());
            }
        };
    }
}
