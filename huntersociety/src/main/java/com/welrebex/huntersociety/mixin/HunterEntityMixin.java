/*
 * Hooks SLR's HunterEntity at goal registration, both ends of baseTick and mobInteract. Before
 * SLR's tick, a society combatant drops any target that HunterThreatRules no longer counts as
 * hostile or HunterVisibilityManager cannot detect. After the tick, hs_ tags in the entity's
 * persistent data are written back over the synced rank, class and name, and the appearance fields
 * are zeroed. Staging helpers are held invulnerable, AI-less and targetless and skip the society
 * combat AI and equipment ticks that every other hunter receives, and hunters flagged
 * hs_managed_presence pass on interaction.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.combat.HunterCombatAIManager;
import com.welrebex.huntersociety.combat.HunterTacticalCombatGoal;
import com.welrebex.huntersociety.combat.HunterThreatRules;
import com.welrebex.huntersociety.combat.HunterVisibilityManager;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.entity.HunterEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HunterEntity.class)
public abstract class HunterEntityMixin {
    /**
     * Runs after SLR registers its own goals; priority 2 means the tactical goal outranks any goal
     * with a higher number.
     */
    @Inject(method = "registerGoals", at = @At("TAIL"), require = 1)
    private void hunterSociety$registerTacticalCombatGoal(CallbackInfo ci) {
        // The goal selector is reached through the MobGoalSelectorAccessor interface mixed into
        // the entity.
        HunterEntity hunter = (HunterEntity) (Object) this;
        ((MobGoalSelectorAccessor) hunter).hunterSociety$getGoalSelector()
                .addGoal(2, new HunterTacticalCombatGoal(hunter));
    }

    /**
     * Drops a society combatant's target before SLR's tick when it is no longer hostile or detectable.
     */
    @Inject(method = "baseTick", at = @At("HEAD"), require = 1)
    private void hunterSociety$sanitizeTargetBeforeSlrAi(CallbackInfo ci) {
        HunterEntity hunter = (HunterEntity) (Object) this;
        if (!HunterPresenceManager.isSocietyCombatant(hunter)) {
            return;
        }
        LivingEntity target = hunter.getTarget();
        // Checked at HEAD so SLR's AI never acts this tick on a target that became friendly or
        // undetectable; the aggressive flag is cleared along with the target.
        if (target != null && (!HunterThreatRules.isHostile(hunter, target)
                || !HunterVisibilityManager.canDetect(hunter, target))) {
            hunter.setTarget(null);
            hunter.setAggressive(false);
        }
    }

    /**
     * Restores the persisted society identity after SLR's tick, then runs society AI and equipment
     * ticks for hunters that are not gate staging helpers.
     */
    @Inject(method = "baseTick", at = @At("TAIL"), require = 1)
    private void hunterSociety$restorePersistentIdentity(CallbackInfo ci) {
        HunterEntity hunter = (HunterEntity) (Object) this;
        CompoundTag tag = hunter.getPersistentData();
        // Staging helpers get the same identity restore even when they are not society combatants.
        boolean stagingHelper = tag.getBoolean("hs_gate_staging_helper");
        if (HunterPresenceManager.isSocietyCombatant(hunter) || stagingHelper) {
            String rank = tag.getString("hs_rank");
            String hunterClass = tag.getString("hs_class");
            String displayName = tag.getString("hs_display_name");
            String skin = tag.getString("hs_skin");

            // Blank tags leave SLR's value in place, and a matching value is not written again.
            if (!rank.isBlank() && !rank.equals(hunter.getEntityData().get(HunterEntity.DATA_Rank))) {
                hunter.getEntityData().set(HunterEntity.DATA_Rank, rank);
            }
            if (!hunterClass.isBlank()
                    && !hunterClass.equals(hunter.getEntityData().get(HunterEntity.DATA_HunterClass))) {
                hunter.getEntityData().set(HunterEntity.DATA_HunterClass, hunterClass);
            }

            // Every appearance part is forced to 0 each tick, overriding whatever SLR assigned.
            hunter.getEntityData().set(HunterEntity.DATA_Eyes, 0);
            hunter.getEntityData().set(HunterEntity.DATA_TopIn, 0);
            hunter.getEntityData().set(HunterEntity.DATA_TopOut, 0);
            hunter.getEntityData().set(HunterEntity.DATA_Foot, 0);
            hunter.getEntityData().set(HunterEntity.DATA_EyeBs, 0);
            hunter.getEntityData().set(HunterEntity.DATA_Hair, 0);
            hunter.getEntityData().set(HunterEntity.DATA_Mouth, 0);
            hunter.getEntityData().set(HunterEntity.DATA_Bottom, 0);

            // With both a name and a skin, the name is rebuilt through
            // HunterAppearanceResolver.syncedName when either the visible text or the skin key
            // read back from the entity differs; for example, the same name with a new hs_skin
            // still forces a rename.
            if (!displayName.isBlank() && !skin.isBlank()) {
                String syncedSkin = HunterAppearanceResolver.syncedSkinKey(hunter);
                if (hunter.getCustomName() == null
                        || !displayName.equals(hunter.getCustomName().getString())
                        || !skin.equals(syncedSkin)) {
                    hunter.setCustomName(HunterAppearanceResolver.syncedName(displayName, skin));
                }
            } else if (!displayName.isBlank()
                    && (hunter.getCustomName() == null
                    || !displayName.equals(hunter.getCustomName().getString()))) {
                hunter.setCustomName(Component.literal(displayName));
            }

            // Reapplied each tick, so the name stays visible and the hunter is kept from
            // despawning.
            hunter.setCustomNameVisible(true);
            hunter.setPersistenceRequired();
            if (stagingHelper) {
                // Helpers stay invulnerable and AI-less with no target or aggression.
                hunter.setInvulnerable(true);
                hunter.setNoAi(true);
                hunter.setTarget(null);
                hunter.setAggressive(false);
            } else {
                // Invulnerability is cleared for non-helpers, which also undoes the helper state
                // once the helper flag is removed.
                hunter.setInvulnerable(false);
                // Society combatants never keep each other as targets.
                if (hunter.getTarget() != null
                        && HunterPresenceManager.isSocietyCombatant(hunter.getTarget())) {
                    // Only the target is dropped here; the aggressive flag is left as it was.
                    hunter.setTarget(null);
                }
            }
        }
        // Every hunter without the helper flag, society combatant or not, gets the society AI and
        // equipment ticks.
        if (tag.getBoolean("hs_gate_staging_helper")) {
            return;
        }
        HunterCombatAIManager.tickEntity(hunter);
        HunterEquipmentManager.tickEntity(hunter);
    }

    /** Blocks SLR's interaction for hunters managed by Hunter Society's presence system. */
    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true, require = 1)
    private void hunterSociety$protectManagedInteraction(Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        HunterEntity hunter = (HunterEntity) (Object) this;
        // Hunters without the flag fall through to SLR's own interaction handler.
        if (hunter.getPersistentData().getBoolean("hs_managed_presence")) {
            // PASS skips SLR's handler and lets the held item (such as the HQ Planner) act on the hunter.
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
