// Stand-in for Minecraft's synced entity data: one typed value per accessor, defined with a default first.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** A new accessor for an entity class; ids count up per class. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Counts from 0 for each class alone, while Minecraft continues after the ids its nearest
        // superclass already holds.
        int id = NEXT_ID.merge(owner, 1, Integer::sum) - 1;
        return new EntityDataAccessor<>(id);
    }

    public <T> void define(EntityDataAccessor<T> accessor, T defaultValue) {
        if (values.containsKey(accessor)) throw new IllegalArgumentException("Duplicate synced data " + accessor.id() + " on " + entity);
        values.put(accessor, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Undefined synced data " + accessor.id() + " on " + entity);
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Undefined synced data " + accessor.id() + " on " + entity);
        // Only stores the value, while Minecraft, on a change, marks it dirty and tells the
        // entity.
        values.put(accessor, value);
    }
}
