// Stand-in for Minecraft's synced-data value type; it only names the type of an accessor's values.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
