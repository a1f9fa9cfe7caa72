// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event (plain, written for this project).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

// Listeners in registration order; the invoker is built once by the combiner over the live list.
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> combiner) { this.invoker = combiner.apply(listeners); }

    public static <T> Event<T> create(Function<List<T>, T> combiner) { return new Event<>(combiner); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
