/*
 * Pairs a CopyOnWriteArrayList with a lazily built array copy, so readers share one array until
 * invalidate clears it.
 */
package collect;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A copy-on-write list with an array snapshot that is built once after each change; call
 * invalidate after changing items.
 */
public class CachedList<E> {
    public final CopyOnWriteArrayList<E> items = new CopyOnWriteArrayList<>();
    private final E[] emptyArray;
    private volatile E[] array;

    public CachedList(E[] emptyArray) {
        this.emptyArray = emptyArray;
    }

    public E[] toArray() {
        E[] a = array;
        if (a == null) {
            // Built only on the first call after invalidate. emptyArray gives the result its
            // runtime element type.
            a = items.toArray(emptyArray);
            array = a;
        }
        return a;
    }

    public void invalidate() {
        array = null;
    }
}
