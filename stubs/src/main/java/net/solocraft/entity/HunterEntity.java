// Stand-in for the host mod's (SLR) hunter NPC: a mob with synced rank, class and appearance values, that a player
// can tame and order to sit, that targets whoever hurt it or else the nearest monster, and that runs SLR's per-tick
// hunter procedure.
package net.solocraft.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.solocraft.procedures.HunterOnEntityTickUpdateProcedure;

public class HunterEntity extends PathfinderMob {
    public static final EntityDataAccessor<String> DATA_Rank = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<String> DATA_HunterClass = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<Integer> DATA_Eyes = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_TopIn = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_TopOut = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_Foot = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_EyeBs = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_Hair = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_Mouth = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_Bottom = SynchedEntityData.defineId(HunterEntity.class, EntityDataSerializers.INT);

    private UUID ownerUUID;
    private boolean orderedToSit;

    public HunterEntity(EntityType<HunterEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData() {
        super.defineSynchedData();
        entityData.define(DATA_Rank, "E");
        entityData.define(DATA_HunterClass, "Fighter");
        entityData.define(DATA_Eyes, 1);
        entityData.define(DATA_TopIn, 1);
        entityData.define(DATA_TopOut, 1);
        entityData.define(DATA_Foot, 1);
        entityData.define(DATA_EyeBs, 1);
        entityData.define(DATA_Hair, 1);
        entityData.define(DATA_Mouth, 1);
        entityData.define(DATA_Bottom, 1);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        targetSelector.addGoal(1, new TargetGoal());
    }

    /** While the hunter has no living target and is not sitting: whoever hurt it, else the nearest monster in 16 blocks. */
    private final class TargetGoal extends Goal {
        private LivingEntity chosen;

        private TargetGoal() {
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            if (orderedToSit || (target != null && target.isAlive())) return false;
            chosen = getLastHurtByMob();
            if (chosen == null) {
                chosen = level().getEntitiesOfClass(Monster.class, getBoundingBox().inflate(16.0D), LivingEntity::isAlive)
                        .stream().min(Comparator.comparingDouble(HunterEntity.this::distanceToSqr)).orElse(null);
            }
            return chosen != null;
        }

        @Override
        public boolean canContinueToUse() { return false; }

        @Override
        public void start() {
            setTarget(chosen);
        }
    }

    /** Runs SLR's hunter procedure after the common per-tick work. */
    @Override
    public void baseTick() {
        super.baseTick();
        HunterOnEntityTickUpdateProcedure.execute(level(), getX(), getY(), getZ(), this);
    }

    /** The owner's right click toggles sitting; a hunter nobody owns ignores clicks. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (ownerUUID == null || !ownerUUID.equals(player.getUUID())) return InteractionResult.PASS;
        setOrderedToSit(!orderedToSit);
        return InteractionResult.SUCCESS;
    }

    public void tame(ServerPlayer player) {
        ownerUUID = player.getUUID();
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    public boolean isOrderedToSit() { return orderedToSit; }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
        if (orderedToSit) getNavigation().stop();
    }
}
