// Stand-in for Minecraft's registry lookup; the stand-in world has one provider and nothing reads from it.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}
