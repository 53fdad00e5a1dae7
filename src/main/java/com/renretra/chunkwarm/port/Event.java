package com.renretra.chunkwarm.port;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one kind, kept in the order they registered; whoever fires the event calls
 * {@link #all()} in turn.
 */
public final class Event<T> {

    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** A copy, so a listener that registers another does not disturb the loop firing them. */
    public List<T> all() {
        return List.copyOf(listeners);
    }
}
