package event;

/**
 * Receives events of type E.
 */
public interface Listener<E> {
}
