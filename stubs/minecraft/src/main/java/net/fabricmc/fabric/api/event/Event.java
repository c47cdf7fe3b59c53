// Plain stand-in for Fabric API's Event, not the real one.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code combine} turns the (live) listener list into one listener that calls them all. */
    public Event(Function<List<T>, T> combine) {
        invoker = combine.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every registered listener, in order. */
    public T invoker() {
        return invoker;
    }

    /** Stand-in only: drops every listener. */
    public void clear() {
        listeners.clear();
    }
}
