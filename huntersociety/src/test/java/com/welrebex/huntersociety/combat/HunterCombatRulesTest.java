/*
 * Checks the rules that decide whom a hunter may fight, whether it can spot a concealed target,
 * and which skills it is given. The first two tests run in a GameHarness world and place other
 * entities along +X from a materialized society hunter with spawn. The third builds profiles by
 * hand and needs no world. HunterThreatRules, HunterVisibilityManager and HunterSkillLibrary are
 * called directly rather than through game ticks.
 */
package com.welrebex.huntersociety.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.entity.HunterEntity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterCombatRulesTest {
    @TempDir
    Path runDir;

    /**
     * Society hunters count only monsters as hostile. A plain HunterEntity, made straight from the
     * entity type, counts even the player as hostile, and only monsters may target a society
     * hunter.
     */
    @Test
    void societyHuntersTakeOnMonstersButNotHuntersOrPeacefulPlayers() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = game.materialize("");
            HunterEntity plain = spawn(game, SololevelingModEntities.HUNTER.get().create(game.server.overworld()), hunter, 3.0D);
            DungeonMonsterEntity monster = spawn(game, SololevelingModEntities.DUNGEON_MONSTER.get().create(game.server.overworld()), hunter, 6.0D);
            assertTrue(HunterThreatRules.isHostile(hunter, monster));
            assertFalse(HunterThreatRules.isHostile(hunter, plain));
            assertFalse(HunterThreatRules.isHostile(hunter, game.player));
            // A hunter outside the society takes on anyone.
            assertTrue(HunterThreatRules.isHostile(plain, game.player));

            // Monsters may go after a society hunter, other hunters may not.
            assertTrue(HunterThreatRules.mayTargetSocietyHunter(monster, hunter));
            assertFalse(HunterThreatRules.mayTargetSocietyHunter(plain, hunter));
        }
    }

    @Test
    void concealedTargetsAreOnlyFoundUpCloseBySocietyHunters() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // An S-rank hunter sees through invisibility within about 20 blocks against a plain monster.
            HunterEntity hunter = game.materialize(profile -> "S".equals(profile.rank) && !profile.nationalLevel);
            // A dx of 0 puts the plain hunter on the society hunter's spot, so both watchers stand
            // 3 blocks from the monster.
            HunterEntity plain = spawn(game, SololevelingModEntities.HUNTER.get().create(game.server.overworld()), hunter, 0.0D);
            DungeonMonsterEntity monster = spawn(game, SololevelingModEntities.DUNGEON_MONSTER.get().create(game.server.overworld()), hunter, 3.0D);
            // While the monster is visible even the plain hunter detects it, so the false result
            // below comes from invisibility alone.
            assertTrue(HunterVisibilityManager.canDetect(plain, monster));
            // Invisibility for 200 ticks at amplifier 0, with the ambient and particle flags off.
            monster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 200, 0, false, false));
            assertTrue(HunterVisibilityManager.canDetect(hunter, monster));
            assertFalse(HunterVisibilityManager.canDetect(plain, monster));

            // 100 blocks is far past the roughly 20-block range, so the detection level is NONE.
            DungeonMonsterEntity far = spawn(game, SololevelingModEntities.DUNGEON_MONSTER.get().create(game.server.overworld()), hunter, 100.0D);
            far.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 200, 0, false, false));
            assertEquals(HunterVisibilityManager.DetectionLevel.NONE, HunterVisibilityManager.detectionLevel(hunter, far));
            assertFalse(HunterVisibilityManager.canDetect(hunter, far));
        }
    }

    /**
     * The rookie's skill list must have desiredSkillCount entries, between one and two, all at
     * minimum rank 1, and a second call must return the same list. An S-rank hunter at level 100
     * gets at least five skills, and a canonical profile gets a fixed named kit in this order.
     */
    @Test
    void skillLoadoutFollowsRankLevelAndCanonicalKits() {
        // nameUUIDFromBytes gives the same id on every run, so the profile is identical from run
        // to run.
        SocietyHunterProfile rookie = new SocietyHunterProfile(UUID.nameUUIDFromBytes("rookie".getBytes()), null, "Rookie", "E", "Fighter");
        rookie.level = 1;
        List<HunterSkillLibrary.Skill> skills = HunterSkillLibrary.skillsFor(rookie);
        // An E-rank hunter only gets the skills rank 1 unlocks, one or two at level 1.
        assertEquals(HunterSkillLibrary.desiredSkillCount(rookie), skills.size());
        assertTrue(skills.size() >= 1 && skills.size() <= 2);
        assertTrue(skills.stream().allMatch(skill -> skill.minimumRank() == 1));
        // A second call must return an equal list, so the choice is stable for a given profile.
        assertEquals(skills, HunterSkillLibrary.skillsFor(rookie));

        SocietyHunterProfile veteran = new SocietyHunterProfile(UUID.nameUUIDFromBytes("veteran".getBytes()), null, "Veteran", "S", "Fighter");
        veteran.level = 100;
        assertTrue(HunterSkillLibrary.skillsFor(veteran).size() >= 5);

        SocietyHunterProfile chaHaeIn = new SocietyHunterProfile(UUID.nameUUIDFromBytes("cha".getBytes()), null, "Cha Hae-In", "S", "Fighter");
        // Only canonical is set and level is left untouched; the expected names are compared as an
        // ordered list.
        chaHaeIn.canonical = true;
        assertEquals(List.of("Cross Strike", "Slash Dash", "Sword Dance", "Blade of Light", "Provoking Quake"),
                HunterSkillLibrary.skillsFor(chaHaeIn).stream().map(HunterSkillLibrary.Skill::name).toList());
    }

    /**
     * Places an entity dx blocks along +X from near, at the same height with yaw 0, adds it to the
     * overworld and returns it with its own type.
     */
    private static <T extends Entity> T spawn(GameHarness game, T entity, Entity near, double dx) {
        entity.moveTo(near.getX() + dx, near.getY(), near.getZ(), 0.0F, 0.0F);
        game.server.overworld().addFreshEntity(entity);
        return entity;
    }
}
