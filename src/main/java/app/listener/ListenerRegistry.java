/*
 * Contract for registering listeners for events of type E.
 */
package app.listener;

import event.Listener;

public interface ListenerRegistry<E> {
    void addListener(Listener<E> listener);
}
