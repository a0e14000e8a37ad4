package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.ModLoader;
import net.solocraft.client.renderer.HunterRenderer;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.entity.HunterEntity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterEntityMixinTest {
    @TempDir
    Path runDir;

    @Test
    void baseTickRestoresTheSocietyIdentityAndRunsTheSocietyAi() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // An S-rank fighter carries a full kit of close-range attacks, so facing a monster it soon uses one.
            HunterEntity hunter = game.materialize(profile -> "Fighter".equals(profile.hunterClass) && "S".equals(profile.rank));
            CompoundTag tag = hunter.getPersistentData();
            // What SLR's own tick may write over: the synced rank, class, appearance and name.
            hunter.getEntityData().set(HunterEntity.DATA_Rank, "?");
            hunter.getEntityData().set(HunterEntity.DATA_HunterClass, "?");
            hunter.getEntityData().set(HunterEntity.DATA_Hair, 3);
            hunter.setCustomName(Component.literal("?"));
            // Six blocks along x, close enough for the target goal.
            DungeonMonsterEntity monster = monsterNear(game, hunter, 6.0D);
            // Sturdy enough that plain blows do not end the fight before the first skill.
            monster.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
            monster.setHealth(1_000.0F);

            game.tick(1);
            // SLR's target goal takes on the nearest monster.
            assertSame(monster, hunter.getTarget());
            assertEquals(tag.getString("hs_rank"), hunter.getEntityData().get(HunterEntity.DATA_Rank));
            assertEquals(tag.getString("hs_class"), hunter.getEntityData().get(HunterEntity.DATA_HunterClass));
            assertEquals(0, hunter.getEntityData().get(HunterEntity.DATA_Hair));
            assertEquals(tag.getString("hs_display_name"), hunter.getCustomName().getString());
            // Required persistence keeps the hunter from despawning.
            assertTrue(hunter.isPersistenceRequired());

            // The society AI takes on the monster with a skill of the hunter's loadout.
            for (int i = 0; i < 60 && tag.getString("hs_ai_last_skill").isEmpty(); i++) game.tick(1);
            // hs_ai_skills is a "|"-separated list; split takes a regex, which is why the pipe is
            // escaped.
            assertTrue(List.of(tag.getString("hs_ai_skills").split("\\|")).contains(tag.getString("hs_ai_last_skill")),
                    tag.getString("hs_ai_last_skill"));
        }
    }

    @Test
    void registerGoalsAddsTheTacticalCombatGoal() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = game.materialize("");
            DungeonMonsterEntity monster = monsterNear(game, hunter, 8.0D);
            // Set directly so the goal has a target on the first tick.
            hunter.setTarget(monster);
            game.tick(1);
            // The goal hands the fight to the combat movement, which locks on to the target and picks an intent.
            assertEquals(monster.getUUID().toString(), hunter.getPersistentData().getString("hs_move_target"));
            assertFalse(hunter.getPersistentData().getString("hs_move_intent").isEmpty());
        }
    }

    @Test
    void slrHunterTickLeavesSocietyHuntersToTheSocietyAi() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity society = game.materialize("");
            // A plain SLR hunter with no Society profile, placed at the same spot.
            HunterEntity plain = SololevelingModEntities.HUNTER.get().create(game.server.overworld());
            plain.moveTo(society.getX(), society.getY(), society.getZ(), 0.0F, 0.0F);
            game.server.overworld().addFreshEntity(plain);
            for (HunterEntity hunter : List.of(society, plain)) {
                hunter.setOrderedToSit(true);
                // Both sit and are sent 10 blocks along x, so a stopped path shows that SLR's
                // procedure ran on that hunter.
                hunter.getNavigation().moveTo(hunter.getX() + 10.0D, hunter.getY(), hunter.getZ(), 1.0D);
            }
            game.tick(1);
            // SLR's hunter procedure keeps a sitting plain hunter in place, and skips the Society's hunter.
            assertTrue(plain.getNavigation().isDone());
            assertFalse(society.getNavigation().isDone());
        }
    }

    @Test
    void managedHunterIgnoresSlrRightClicks() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = game.materialize("");
            // Taming makes the player the hunter's SLR owner.
            hunter.tame(game.player);
            // For its SLR owner a right click would toggle sitting.
            assertEquals(InteractionResult.PASS, game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND));
            assertFalse(hunter.isOrderedToSit());
        }
    }

    @Test
    void hunterRendererDrawsTheManagedSkin() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = game.materialize("");
            // The renderer registered for SLR's hunter type.
            HunterRenderer renderer = (HunterRenderer) ModLoader.entityRenderers().get(SololevelingModEntities.HUNTER.get());
            ResourceLocation texture = renderer.getTextureLocation(hunter);
            // The skin is drawn without its wardrobe suffix (a layer of its own).
            assertEquals(hunter.getPersistentData().getString("hs_skin").split("\\|wardrobe=")[0], texture.toString());
        }
    }

    /**
     * The monster stands dx blocks along x from the entity, at the same height.
     */
    private static DungeonMonsterEntity monsterNear(GameHarness game, Entity near, double dx) {
        DungeonMonsterEntity monster = SololevelingModEntities.DUNGEON_MONSTER.get().create(game.server.overworld());
        monster.moveTo(near.getX() + dx, near.getY(), near.getZ(), 0.0F, 0.0F);
        game.server.overworld().addFreshEntity(monster);
        return monster;
    }
}
