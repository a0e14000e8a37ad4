// Stand-in for NeoForge's event base class; the cancel flag is used by events that implement ICancellableEvent.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;

    protected Event() {
    }
}
