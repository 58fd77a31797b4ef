/*
 * Registry that adds listeners to a CachedList, skipping ones already present, and calls
 * invalidate after each add.
 */
package app.listener;

import collect.CachedList;
import event.Listener;

public class ListenerList<E> implements ListenerRegistry<E> {
    public final CachedList<Listener<E>> listeners = new CachedList<>(new Listener[0]);

    @Override
    public void addListener(Listener<E> listener) {
        CachedList<Listener<E>> list = this.listeners;
        list.items.addIfAbsent(listener);
        list.invalidate();
    }

}
