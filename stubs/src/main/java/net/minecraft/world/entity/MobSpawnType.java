// Stand-in for Minecraft's reasons an entity is spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    MOB_SUMMONED
}
