// Stand-in for the host mod's (SLR) hunter class: its id, display name and whether it is the unawakened placeholder.
package net.solocraft.api.hunter;

import net.minecraft.resources.ResourceLocation;

public record HunterClass(ResourceLocation id, String fallbackName, boolean isUnawakened) {
}
