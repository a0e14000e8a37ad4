/*
 * Runs one daily cycle and checks that it reaches everything it should. Each guild and hunter
 * profile is saved before the cycle, and a different save afterwards counts as a change. The
 * number of changed guild profiles must equal the count runCycle returns, and every hunter profile
 * must change. The player's own guild gets no society profile, yet its signed hunter's
 * daysSinceRaid still rises by one. Finally every roster is checked for duplicate hunter ids and
 * for hunters without a profile, which covers recruits the cycle adds.
 */
package com.welrebex.huntersociety.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One society day, run as /hs admin simulate runs it. */
class HunterSocietySimulationTest {
    @TempDir
    Path runDir;

    @Test
    void oneDailyCycleAdvancesTheSocietysHuntersAndGuilds() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            HunterSocietySavedData society = game.society();
            GuildData own = game.foundGuild(game.player, "Shadow Army", 0);
            SocietyHunterProfile signed = game.sign(own);
            int daysSinceRaid = signed.daysSinceRaid;
            Map<UUID, CompoundTag> guildsBefore = new HashMap<>();
            // Keyed by slrGuildId and compared as whole CompoundTag saves, so a change to any
            // field counts.
            for (SocietyGuildProfile profile : society.allProfiles()) guildsBefore.put(profile.slrGuildId, profile.save());
            Map<UUID, CompoundTag> huntersBefore = new HashMap<>();
            for (SocietyHunterProfile hunter : society.allHunterProfiles()) huntersBefore.put(hunter.hunterId, hunter.save());

            int simulated = HunterSocietySimulation.runCycle(game.server);

            int guildsChanged = 0;
            for (SocietyGuildProfile profile : society.allProfiles()) {
                // A guild profile created during the cycle has no earlier save, so get returns
                // null, which never equals a save, and it counts as changed.
                if (!profile.save().equals(guildsBefore.get(profile.slrGuildId))) guildsChanged++;
            }
            int huntersChanged = 0;
            for (SocietyHunterProfile hunter : society.allHunterProfiles()) {
                if (!hunter.save().equals(huntersBefore.get(hunter.hunterId))) huntersChanged++;
            }
            // Every NPC guild and every living hunter spends the day: counters, activity, fatigue.
            assertEquals(simulated, guildsChanged);
            // Hunter profiles added by the cycle count as changed through the same null lookup, so
            // the total still matches.
            assertEquals(society.allHunterProfiles().size(), huntersChanged);
            // The player's guild is not run by the society: its hunters only live their day.
            assertEquals(daysSinceRaid + 1, signed.daysSinceRaid);
            assertFalse(society.hasProfile(own.id));
            // Every rostered hunter, new recruits included, has its own id and a society profile.
            Set<UUID> ids = new HashSet<>();
            for (GuildData guild : game.guilds().allGuilds()) {
                for (GuildHunter hunter : guild.hunters) {
                    // Set.add returns false on a repeat, so this fails on the first id seen twice
                    // across all guilds.
                    assertTrue(ids.add(hunter.id), "duplicate hunter id " + hunter.id);
                    assertTrue(society.hasHunterProfile(hunter.id), hunter.name);
                }
            }
        }
    }
}
