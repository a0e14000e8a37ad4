// Stand-in for Minecraft's entity type: a factory for one entity class, its size and the tags it is in.
package net.minecraft.world.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players are made by the server, never by the type. */
    public static final EntityType<Player> PLAYER = new EntityType<>(null, 0.6F, 1.8F, Set.of());
    /** Items in the world are made by Player.drop. */
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(null, 0.25F, 0.25F, Set.of());

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags;

    public EntityType(EntityFactory<T> factory, float width, float height, Set<TagKey<EntityType<?>>> tags) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.tags = Set.copyOf(tags);
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public boolean is(TagKey<EntityType<?>> tag) { return tags.contains(tag); }

    /** A new entity of this type in the level (not yet added to it), or null if the type cannot be made. */
    public T create(Level level) {
        // ITEM has no factory here, so create gives null for it, while in Minecraft it makes an
        // ItemEntity.
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates an entity, puts it at the bottom centre of the block, facing a random way, and adds it to the level. */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) return null;
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
