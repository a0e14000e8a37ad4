// Stand-in for Minecraft's level (a dimension): its key, its side, its game time, the entities in it and a flat
// world of blocks: set blocks are kept by position, every other block is stone below GROUND_Y (grass on top) and
// air from GROUND_Y up.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** The first air block above the default flat ground. */
    public static final int GROUND_Y = 64;
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;
    private static final int WORLD_BORDER = 30_000_000;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /** The server running this level, or null on the client. */
    public abstract MinecraftServer getServer();

    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.EMPTY; }

    public DamageSources damageSources() { return damageSources; }

    // ---- entities ----

    /** Adds an entity; false if an entity with its UUID is already here. */
    public boolean addFreshEntity(Entity entity) {
        dropRemoved();
        if (entities.containsKey(entity.getUUID())) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** The entity with this UUID, or null if there is none or it was removed. */
    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** The entities present, in the order they were added. */
    public List<Entity> getAllEntities() {
        dropRemoved();
        return new ArrayList<>(entities.values());
    }

    /** Entities of the class whose boxes touch the area and that pass the predicate. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (!type.isInstance(entity) || !entity.getBoundingBox().intersects(area)) continue;
            T typed = type.cast(entity);
            if (predicate.test(typed)) found.add(typed);
        }
        return found;
    }

    /** Entities of the class in the area, except spectators. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> !entity.isSpectator());
    }

    /** Entities other than except whose boxes touch the area and that pass the predicate. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        return getEntitiesOfClass(Entity.class, area, entity -> entity != except && predicate.test(entity));
    }

    /** Ticks every entity present at the start of the tick, then drops the removed ones. */
    protected void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        dropRemoved();
    }

    private void dropRemoved() {
        entities.values().removeIf(Entity::isRemoved);
    }

    // ---- blocks ----

    public int getMinBuildHeight() { return MIN_BUILD_HEIGHT; }

    public int getMaxBuildHeight() { return MAX_BUILD_HEIGHT; }

    private boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    /** Every chunk inside the world border is loaded in the stand-in world. */
    public boolean hasChunkAt(BlockPos pos) {
        return Math.abs(pos.getX()) < WORLD_BORDER && Math.abs(pos.getZ()) < WORLD_BORDER;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        int y = pos.getY();
        // Outside the build height this gives plain air; Minecraft gives void air.
        if (isOutsideBuildHeight(y) || y >= GROUND_Y) return Blocks.AIR.defaultBlockState();
        return y == GROUND_Y - 1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Sets a block; false outside the build height or when the state is already there. A changed block tells the old
     * state it was removed, drops the old block entity and makes a new one for a block with a block entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: Minecraft's setBlock also calls onPlace, updates neighbors and syncs
        // clients.
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) {
            old.onRemove(this, key, state, false);
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(key, state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(key, blockEntity);
                }
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Always empty, even for water; Minecraft reads the fluid from the block state.
     */
    public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }

    /** The y of the first air block above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The type is ignored; in Minecraft each heightmap type counts its own set of blocks.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Steps along the ray in small steps and stops at the first non-air block; a miss ends at the ray's end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 ray = to.subtract(from);
        // Samples every 0.05 blocks (a 10-block ray: 200 steps, 201 points), so a corner clipped
        // between samples is missed; Minecraft walks every block the ray crosses.
        int steps = Math.max(1, (int) Math.ceil(ray.length() / 0.05D));
        BlockPos previous = BlockPos.containing(from.x, from.y, from.z);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(ray.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!getBlockState(pos).isAir()) return new BlockHitResult(point, faceEntered(previous, pos), pos);
            previous = pos;
        }
        // A miss always reports UP here; Minecraft reports the direction nearest to from minus to.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    // The face of pos the ray came through, judged from the block it left.
    private static Direction faceEntered(BlockPos previous, BlockPos pos) {
        if (previous.getX() != pos.getX()) return previous.getX() < pos.getX() ? Direction.WEST : Direction.EAST;
        if (previous.getZ() != pos.getZ()) return previous.getZ() < pos.getZ() ? Direction.NORTH : Direction.SOUTH;
        return previous.getY() > pos.getY() ? Direction.UP : Direction.DOWN;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /** True when no non-air block (each a full cube) overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).isAir()) return false;
                }
            }
        }
        return true;
    }

    /** Plays a sound to players near pos; the stand-in has no sound, so nothing happens. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
