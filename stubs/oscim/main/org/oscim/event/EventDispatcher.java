// Stand-in for the forked VTM library (org.oscim.event.EventDispatcher): a listener list that
// fires events to every bound listener in binding order. Binding twice keeps one entry;
// listeners may bind or unbind while an event is being fired.
package org.oscim.event;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EventDispatcher<E extends EventListener, T> {
    protected final CopyOnWriteArrayList<E> listeners = new CopyOnWriteArrayList<>();

    public void bind(E listener) {
        listeners.addIfAbsent(listener);
    }

    public void unbind(E listener) {
        listeners.remove(listener);
    }

    public boolean isBound(E listener) {
        return listeners.contains(listener);
    }

    public int size() {
        return listeners.size();
    }

    public abstract void tell(E listener, Event event, T data);

    public void fire(Event event, T data) {
        for (E l : listeners)
            tell(l, event, data);
    }
}
