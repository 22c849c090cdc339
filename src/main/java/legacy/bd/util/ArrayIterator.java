/*
 * Walks the array from index 0 upward, one element per next. The array reference is held as given,
 * so later changes to its elements are seen.
 */
package legacy.bd.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of an array.
 */
public class ArrayIterator<T> implements Iterator<T> {
    private final T[] array;
    private int index;

    public ArrayIterator(T[] array) {
        this.array = array;
    }

    @Override
    public boolean hasNext() {
        return index < array.length;
    }

    @Override
    public T next() {
        if (index >= array.length)
            throw new NoSuchElementException();
        return array[index++];
    }
}
