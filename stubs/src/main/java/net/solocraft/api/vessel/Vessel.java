// Stand-in for the host mod's (SLR) vessel: an id, its kind and the identity it is stored under.
package net.solocraft.api.vessel;

import net.minecraft.resources.ResourceLocation;

public record Vessel(ResourceLocation id, Kind kind, String identity) {
    public enum Kind {
        RULER
    }
}
