// Stand-in for Minecraft's living entity: attributes (max health, speed, ...), health, damage and death,
// status effects counting down, equipment per slot, arm swing, who it last hurt and was hurt by, and motion
// along its horizontal delta movement slowing by ground friction. tick() runs baseTick(), then aiStep().
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final int SWING_DURATION = 6;
    private static final int LAST_HURT_BY_MOB_MEMORY = 100;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public int hurtTime;
    public int deathTime;
    private boolean dead;
    private float yHeadRot;
    private boolean swinging;
    private int swingTime;
    private float attackAnim;
    private float oAttackAnim;
    private InteractionHand usedItemHand;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // ---- attributes and health ----

    /** The entity's instance of the attribute, at its default value until set. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Any attribute is made on demand here. In Minecraft an attribute the entity's type was
        // not given yields null.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    /**
     * Takes damage: fails on the client, when invulnerable, dead or removed; otherwise lowers health, remembers the
     * attacker (and the attacker remembers this entity) and dies at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isRemoved() || isDeadOrDying() || isInvulnerable() || amount <= 0.0F) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) setLastHurtByPlayer(player);
            attacker.setLastHurtMob(this);
        }
        hurtTime = 10;
        // The full amount is always taken and every hit lands here. In Minecraft armor lowers it,
        // and a hit within ten ticks of the last counts only beyond that one.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Called once when health reaches zero; the body is removed after 20 ticks (see tickDeath). */
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
    }

    /** Back to full health after a death, as a respawned player is. */
    protected void resetDeath() {
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20) remove(RemovalReason.KILLED);
    }

    // ---- effects ----

    /** Adds an effect, or strengthens/lengthens the one already active; true if anything changed. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) it.remove();
        }
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Nothing here sets usedItemHand, so this is always false. In Minecraft it is true while an
     * item is in use.
     */
    public boolean isUsingItem() { return usedItemHand != null; }

    // ---- look, swing and combat memory ----

    public float getYHeadRot() { return yHeadRot; }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    /** Starts an arm swing, which runs for 6 ticks. */
    public void swing(InteractionHand hand) {
        // The hand is ignored here. Minecraft records which arm swings.
        swinging = true;
        swingTime = -1;
    }

    /** How far the arm swing is (0 to 1), between the last tick and this one. */
    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) delta++;
        return oAttackAnim + delta * partialTick;
    }

    /** True when no block stands between the two entities' eyes (up to 128 blocks). */
    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(target.getX(), target.getEyeY(), target.getZ());
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) { lastHurtByPlayer = player; }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }

    /** Counts down hurt time and effects, forgets an attacker after 100 ticks or its death, and runs death. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > LAST_HURT_BY_MOB_MEMORY)) lastHurtByMob = null;
        if (isDeadOrDying()) tickDeath();
    }

    /** Advances the arm swing, runs the server AI while alive, and moves along the horizontal delta movement. */
    public void aiStep() {
        oAttackAnim = attackAnim;
        if (swinging) {
            swingTime++;
            if (swingTime >= SWING_DURATION) {
                swingTime = 0;
                swinging = false;
            }
        }
        attackAnim = (float) swingTime / SWING_DURATION;
        if (!isDeadOrDying() && !level().isClientSide()) serverAiStep();
        Vec3 motion = getDeltaMovement();
        if (motion.lengthSqr() > 1.0E-6D) {
            // Vertical motion, gravity and block collision are ignored here. Minecraft applies all
            // three.
            setPos(getX() + motion.x, getY(), getZ() + motion.z);
            setDeltaMovement(motion.scale(0.546D));
        } else if (motion != Vec3.ZERO) {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    protected void serverAiStep() {
    }
}
