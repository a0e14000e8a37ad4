// Stand-in for NeoForge's event bus: listeners by event type, @SubscribeEvent objects/classes, posting.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listens for the event type taken from the consumer (see EventBus for how a lambda's type is found). */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** Calls every listener whose event type the event is an instance of, in registration order. */
    <T extends Event> T post(T event);
}
