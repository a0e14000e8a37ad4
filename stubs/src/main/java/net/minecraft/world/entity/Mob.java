// Stand-in for Minecraft's mob: goal and target selectors (goals registered by registerGoals() from the
// constructor on the server), navigation, look control, a target, and right-click handling through mobInteract.
// Each server AI step ticks the target selector, the goal selector, the navigation and the look control.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private LivingEntity target;
    private boolean aggressive;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    /** Adds the mob's goals to goalSelector and targetSelector. */
    protected void registerGoals() {
    }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) {
        // A target changed by a listener is ignored here. NeoForge sets the target the event ends
        // with.
        if (NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target)).isCanceled()) return;
        this.target = target;
    }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    /** A melee hit for the mob's attack damage; true if the target took it. */
    public boolean doHurtTarget(Entity target) {
        boolean hit = target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hit) setLastHurtMob(target);
        return hit;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    protected void serverAiStep() {
        if (noAi) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        lookControl.tick();
    }
}
