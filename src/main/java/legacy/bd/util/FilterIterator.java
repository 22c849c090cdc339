/*
 * Looks ahead: hasNext pulls from the base iterator until matches accepts an element and buffers
 * it, so repeated hasNext calls consume nothing more. next returns the buffered element and clears
 * the flag, which lets the following hasNext search again.
 */
package legacy.bd.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of a base iterator that {@link #matches} accepts.
 */
public abstract class FilterIterator<T> implements Iterator<T> {
    private final Iterator<T> base;
    private T next;
    private boolean hasNext;

    public FilterIterator(Iterator<T> base) {
        this.base = base;
    }

    protected abstract boolean matches(T object);

    @Override
    public boolean hasNext() {
        // Stops at the first accepted element or when the base runs out; matches is called exactly
        // once per base element.
        while (!hasNext && base.hasNext()) {
            T candidate = base.next();
            if (matches(candidate)) {
                next = candidate;
                hasNext = true;
            }
        }
        return hasNext;
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        hasNext = false;
        return next;
    }
}
