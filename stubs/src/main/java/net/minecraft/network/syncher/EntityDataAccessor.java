// Stand-in for Minecraft's synced-data key: an id within the entity class, typed by its value; keys compare by identity.
package net.minecraft.network.syncher;

/**
 * No equals, so keys compare by identity; Minecraft's compare by value.
 */
public final class EntityDataAccessor<T> {
    private final int id;

    public EntityDataAccessor(int id) {
        this.id = id;
    }

    public int id() { return id; }
}
