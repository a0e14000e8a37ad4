// Stand-in for NeoForge's main class: the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus("NeoForge.EVENT_BUS", false);

    private NeoForge() {
    }
}
