package legacy.bd.util;

/**
 * A function from A to B; the same as {@link bd.common.util.Fun}.
 */
public interface Fun<A, B> extends bd.common.util.Fun<A, B> {
}
