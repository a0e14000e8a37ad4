// Stand-in for Minecraft's entity: type, level, UUID, position, rotation, motion, persistent data, names,
// tags, synced data, capabilities and removal. tick() runs baseTick().
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    public float fallDistance;
    public boolean hasImpulse;
    public boolean hurtMarked;
    private RemovalReason removalReason;
    private final CompoundTag persistentData = new CompoundTag();
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private final Set<String> tags = new HashSet<>();
    protected final SynchedEntityData entityData;
    private final Map<Function<? super Entity, ?>, Object> capabilities = new HashMap<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData(this);
        defineSynchedData();
    }

    /** Defines this entity's synced values (entityData.define); called once from the constructor. */
    protected void defineSynchedData() {
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public HolderLookup.Provider registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public SynchedEntityData getEntityData() { return entityData; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    // ---- position, rotation and motion ----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /**
     * This takes any float here; Minecraft's setter ignores a non-finite rotation and keeps the
     * old one.
     */
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** The unit vector the entity looks along, from its pitch (xRot) and yaw (yRot) in degrees. */
    public Vec3 getLookAngle() {
        double pitch = xRot * Math.PI / 180.0D;
        double yaw = -yRot * Math.PI / 180.0D;
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    /** The box of the type's size standing at the entity's position. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public float getEyeHeight() { return getBbHeight() * 0.85F; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- state ----

    public CompoundTag getPersistentData() { return persistentData; }

    public boolean isRemoved() { return removalReason != null; }

    /** Marks the entity removed; its level drops it. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSpectator() { return false; }

    /**
     * There is no cap here; Minecraft refuses a new tag once an entity already has 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }

    // ---- names ----

    /** The custom name if set, else the type's name ("entity.<namespace>.<path>"). */
    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // An unregistered type is named after its Java class here; in Minecraft, the description
        // id of such a type ends in unregistered_sadface instead.
        return id == null ? Component.literal(getClass().getSimpleName()) : Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component customName) { this.customName = customName; }

    public void setCustomNameVisible(boolean customNameVisible) { this.customNameVisible = customNameVisible; }

    // ---- behaviour ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // This only counts ticks here; Minecraft's baseTick also handles fire, fluids, portals and
        // freezing.
        tickCount++;
    }

    /** A plain entity takes no damage. */
    public boolean hurt(DamageSource source, float amount) { return false; }

    /** A player's right click on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** The stand-in has no scoreboard teams, so no entity is allied to another by default. */
    public boolean isAlliedTo(Entity other) { return false; }

    /**
     * This entity's value of a capability: made once by capability.apply(this) on the first ask and kept, so
     * every later ask returns the same live object.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCapability(Function<? super Entity, T> capability, Direction side) {
        return Optional.ofNullable((T) capabilities.computeIfAbsent(capability, key -> capability.apply(this)));
    }

    @Override
    public String toString() {
        // This shows the UUID and raw coordinates; Minecraft's form shows the numeric entity id,
        // the level, and coordinates to two decimals.
        return getClass().getSimpleName() + "['" + getName().getString() + "', " + uuid + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }
}
