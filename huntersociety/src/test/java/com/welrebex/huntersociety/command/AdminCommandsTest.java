/*
 * Runs each /hs admin subcommand in a fresh GameHarness world and checks its return value, its
 * chat reply, and the society and guild data afterwards. Most return values are counts, such as
 * guilds, hunter profiles, matches or dead hunters, or else 1 for success and 0 for refusal. In a
 * fresh world the reports expect five managed guilds. whiteTiger and member pick hunters from the
 * White Tiger Guild roster whose names are unique, so a command given a name can only mean one
 * hunter.
 */
package com.welrebex.huntersociety.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterRecruitmentOffer;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterStateManager;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.solocraft.entity.PortalEntity;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator commands under /hs admin, run by the op player "Dev". */
class AdminCommandsTest {
    @TempDir
    Path runDir;

    /**
     * bootstrap brings the managed profiles to 200, which is 195 created on top of the five
     * already there. simulate advances the cycle by one and returns the guild count. test 1 runs a
     * one-day self-test that advances the cycle once more.
     */
    @Test
    void bootstrapSimulateAndSelfTest() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(1, game.command("/hs admin bootstrap"));
            assertEquals("[Hunter Society] NPC guild bootstrap complete. Created: 195 | Managed: 200 | Hunter profiles: "
                    + game.society().allHunterProfiles().size(), game.chatText());
            assertEquals(200, game.society().allProfiles().size());

            // The cycle is read before simulate; day + 1 and day + 2 follow from the two advances.
            long day = game.society().getSimulationCycle();
            assertEquals(200, game.command("/hs admin simulate"));
            assertEquals("[Hunter Society] Simulated society day " + (day + 1) + " for 200 NPC guild(s).", game.chatText());
            assertEquals(day + 1, game.society().getSimulationCycle());

            assertEquals(1, game.command("/hs admin test 1"));
            // report::toString builds the failure message only when an assertion fails.
            List<String> report = game.chat();
            assertTrue(report.contains("--- Hunter Society Self-Test | 1 days | cycle " + (day + 1) + " -> " + (day + 2) + " ---"), report::toString);
            // The verdict is on the last line of the report.
            assertTrue(report.get(report.size() - 1).startsWith("RESULT: ALL TESTS PASSED"), report::toString);
            assertEquals(day + 2, game.society().getSimulationCycle());
        }
    }

    /**
     * The first resetall only warns, returns 0 and leaves the player's guild in place. With
     * confirm it removes six guilds (the player's new one plus the five managed ones), rebuilds
     * five core NPC guilds, and clears the player profile and the recruitment offers.
     */
    @Test
    void resetAllWarnsFirstAndResetsOnConfirm() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The check at the end expects 950,000 gold, 50,000 below the sum given here.
            game.hunter(game.player, 4, 50, 1_000_000);
            game.command("/hs guild create Shadow Legion");
            game.chat();
            GuildData guild = game.guilds().getGuildForPlayer(game.player.getUUID());
            // The offer uses random ids but points at the player's guild, so the reset has an
            // offer to clear.
            game.society().putHunterRecruitmentOffer(new HunterRecruitmentOffer(UUID.randomUUID(), UUID.randomUUID(), guild.id));

            // Without confirm nothing is removed, as the guild lookup two lines down shows.
            assertEquals(0, game.command("/hs admin resetall"));
            assertTrue(game.chatText().startsWith("[Hunter Society] DESTRUCTIVE RESET: "));
            assertNotNull(game.guilds().getGuildForPlayer(game.player.getUUID()));

            assertEquals(1, game.command("/hs admin resetall confirm"));
            String done = game.chatText();
            assertTrue(done.startsWith("[Hunter Society] FULL RESET complete | removed guilds 6 | ")
                    && done.contains(" | core NPC guilds rebuilt 5 | "), done);
            assertNull(game.guilds().getGuildForPlayer(game.player.getUUID()));
            assertNull(game.society().getPlayerProfile(game.player.getUUID()));
            assertEquals(5, game.society().allProfiles().size());
            assertTrue(game.society().allHunterRecruitmentOffers().isEmpty());
            assertEquals(950_000, game.vars(game.player).golds);
        }
    }

    @Test
    void reportsAnswerEachWithItsHeader() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(5, game.command("/hs admin guilds"));
            assertEquals("--- Hunter Society Guild Summary | Managed 5 | SLR total 5 ---", game.chat().get(0));
            assertEquals(5, game.command("/hs admin leaderboard"));
            assertEquals("--- Hunter Society Leaderboard | Top 50 of 5 ---", game.chat().get(0));
            assertEquals(5, game.command("/hs admin audit"));
            assertTrue(game.chat().get(0).startsWith("[Hunter Society Audit] Guilds 5 | Lv10 0 | "));
            int hunters = game.society().allHunterProfiles().size();
            assertEquals(hunters, game.command("/hs admin hunters"));
            assertTrue(game.chat().get(0).startsWith("[Hunter Society Hunters] Profiles " + hunters + " | Ready "));
            // The lower-case query finds the one hunter, whose reply line shows the name in its
            // stored form.
            assertEquals(1, game.command("/hs admin hunter baek yoonho"));
            List<String> hunter = game.chat();
            assertEquals("[Hunter Society] Hunter search 'baek yoonho' | 1 match(es)", hunter.get(0));
            assertEquals("Baek Yoonho | S Fighter | Guild White Tiger Guild", hunter.get(1));
            assertEquals(0, game.command("/hs admin hunter nobody"));
            assertEquals("[Hunter Society] No Hunter found for: nobody", game.chatText());
            assertEquals(5, game.command("/hs admin economy"));
            assertTrue(game.chat().get(0).startsWith("[Hunter Society Economy] Guilds 5 | Treasury "));
            assertEquals(5, game.command("/hs admin market"));
            assertTrue(game.chat().get(0).startsWith("[Hunter Society Market] Candidates "));
            assertEquals(1, game.command("/hs admin transfers"));
            List<String> transfers = game.chat();
            assertTrue(transfers.get(0).startsWith("[Hunter Society Transfers] Attempts 0 | Completed 0 | "));
            // The last transfers line reports that 6 of 6 negotiation checks passed.
            assertEquals("Negotiation logic: 6/6", transfers.get(transfers.size() - 1));
        }
    }

    /**
     * A hunter marked dead but still on White Tiger's roster is found as a violation. The
     * integrity command brings the count to 0 and takes that hunter off the roster.
     */
    @Test
    void integrityTakesADeadHunterOffItsRoster() {
        try (GameHarness game = GameHarness.start(runDir)) {
            SocietyHunterProfile dead = member(game, 0);
            // member took this hunter from the roster, so after markDead it is still listed there
            // until integrity runs.
            HunterStateManager.markDead(dead, 0, 0, "gate_raid", "", null, null);
            assertEquals(1, game.command("/hs admin integrity"));
            List<String> lines = game.chat();
            // [1-9]\d* requires at least one violation before the arrow, so the dead hunter's
            // roster entry was caught.
            assertTrue(lines.get(0).matches("\\[Hunter Society] Integrity \\| profiles \\d+ \\| violations [1-9]\\d* -> 0 \\| repairs \\d+"), lines::toString);
            assertTrue(lines.get(1).startsWith("Dead roster 1 | "), lines::toString);
            assertNull(whiteTiger(game).getHunter(dead.hunterId));
        }
    }

    /**
     * dead lists dead hunters with their cause and killer and returns how many there are. revive
     * sets a hunter back to ACTIVE and refuses one that is alive; revive_spawn also materializes
     * the body.
     */
    @Test
    void deadHuntersAreListedAndRevived() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(0, game.command("/hs admin dead"));
            assertEquals("[Hunter Society] There are no dead Hunters.", game.chatText());
            SocietyHunterProfile first = member(game, 0);
            SocietyHunterProfile second = member(game, 1);
            HunterStateManager.markDead(first, 0, 0, "gate_raid", "Goblin Chief", null, null);
            HunterStateManager.markDead(second, 0, 0, "dungeon_break", "", null, null);

            assertEquals(2, game.command("/hs admin dead"));
            String list = game.chatText();
            assertTrue(list.startsWith("[Hunter Society] Dead Hunters - page 1/1 | 2 total"), list);
            // A non-empty killer is shown after "by"; the second hunter's killer is empty.
            assertTrue(list.contains(first.name + " | " + first.rank + " " + first.hunterClass + " | White Tiger Guild | gate_raid by Goblin Chief"), list);

            assertEquals(1, game.command("/hs admin revive " + first.name));
            assertTrue(game.chatText().startsWith("[Hunter Society] " + first.name + " revived successfully. | "));
            assertEquals(HunterLifeStatus.ACTIVE, first.status);
            // A second revive returns 0 because the hunter is no longer dead.
            assertEquals(0, game.command("/hs admin revive " + first.name));
            assertEquals("[Hunter Society] " + first.name + " is not dead.", game.chatText());

            assertEquals(1, game.command("/hs admin revive_spawn " + second.name));
            assertTrue(game.chatText().contains("\n[Hunter Society Presence] Materialized " + second.name + " ["));
            assertEquals(HunterLifeStatus.ACTIVE, second.status);
            // revive_spawn stores presenceEntityId, so the body can be found in the overworld.
            assertNotNull(game.server.overworld().getEntity(second.presenceEntityId));
        }
    }

    @Test
    void presenceSpawnStatusClearAndSkinReload() {
        try (GameHarness game = GameHarness.start(runDir)) {
            SocietyHunterProfile hunter = member(game, 0);
            assertEquals(1, game.command("/hs admin presence spawn " + hunter.name));
            assertTrue(game.chatText().startsWith("[Hunter Society Presence] Materialized " + hunter.name + " ["));
            Entity body = game.server.overworld().getEntity(hunter.presenceEntityId);
            // The body is kept so the test can check below that clearing removed it.
            assertTrue(hunter.presenceAnchored && body != null);
            assertTrue(game.command("/hs admin presence status") > 0);
            assertTrue(game.chatText().startsWith("[Hunter Society Presence] Loaded "));

            assertEquals(1, game.command("/hs admin presence clear " + hunter.name));
            assertEquals("[Hunter Society Presence] Cleared physical presence for " + hunter.name + ".", game.chatText());
            assertTrue(body.isRemoved());
            assertFalse(hunter.presenceAnchored);
            // A second clear by name finds no anchor and returns 0.
            assertEquals(0, game.command("/hs admin presence clear " + hunter.name));
            assertEquals("[Hunter Society Presence] " + hunter.name + " has no presence anchor.", game.chatText());
            // Without a name, clear drops every anchor; the count in the reply depends on the
            // world, so only its form is checked.
            game.command("/hs admin presence clear");
            assertTrue(game.chatText().matches("\\[Hunter Society Presence] Cleared \\d+ physical presence anchor\\(s\\)\\."));
            assertTrue(game.society().allHunterProfiles().stream().noneMatch(profile -> profile.presenceAnchored));

            assertEquals(1, game.command("/hs admin skins reload"));
            // [1-9]\d* requires the reloaded library to hold at least one entry.
            assertTrue(game.chatText().matches("\\[Hunter Society] Skin library reloaded: [1-9]\\d* entries \\| migrated \\d+ Hunter\\(s\\)\\."));
        }
    }

    /**
     * gate break returns 0 when no gate is near. gate spawn e puts an E-rank test gate near the
     * player, and break then flags it in its persistent data. SS, NATIONAL and GOD need an
     * extension that is not installed here, and an unknown rank is refused.
     */
    @Test
    void testGatesSpawnAndBreak() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(0, game.command("/hs admin gate break"));
            assertEquals("[Hunter Society] No Gate found within 96 blocks.", game.chatText());
            game.tick(1);
            assertEquals(1, game.command("/hs admin gate spawn e"));
            // The new gate is found within 16 blocks of the player's bounding box, so its position
            // can be compared with the reply.
            PortalEntity gate = game.server.overworld().getEntitiesOfClass(PortalEntity.class, game.player.getBoundingBox().inflate(16)).get(0);
            assertEquals("[Hunter Society] Spawned E-Rank test Gate at " + gate.blockPosition().toShortString()
                    + ". Force it with /hs admin gate break", game.chatText());
            assertEquals("E", gate.getPersistentData().getString("slr_procedural_rank"));

            assertEquals(1, game.command("/hs admin gate break"));
            assertTrue(game.chatText().startsWith("[Hunter Society] Forced Dungeon Break queued for E-Rank Goblin Den Gate at "));
            assertTrue(gate.getPersistentData().getBoolean("hs_force_gate_break"));

            // These three ranks use the shorter form gate <rank>; each returns 0 and says the
            // extension is missing.
            for (String rank : new String[]{"ss", "national", "god"}) {
                assertEquals(0, game.command("/hs admin gate " + rank));
                assertEquals("[Hunter Society] Dungeon Expansion is not installed. SS, NATIONAL and GOD Gates require the extension.", game.chatText());
            }
            assertEquals(0, game.command("/hs admin gate spawn Z"));
            assertEquals("[Hunter Society] Invalid Gate rank. Use E, D, C, B, A, S, SS, NATIONAL or GOD.", game.chatText());
        }
    }

    /**
     * orElseThrow fails the test if no guild has this name.
     */
    private static GuildData whiteTiger(GameHarness game) {
        return game.guilds().allGuilds().stream().filter(guild -> guild.name.equals("White Tiger Guild")).findFirst().orElseThrow();
    }

    /** The index-th non-canonical White Tiger Hunter whose name no other Hunter has. */
    private static SocietyHunterProfile member(GameHarness game, int index) {
        // Every profile name, used to drop any roster hunter whose name appears more than once.
        List<String> names = game.society().allHunterProfiles().stream().map(profile -> profile.name).toList();
        // Roster order is kept, so indexes 0 and 1 are two different hunters; get throws if too
        // few are left.
        return whiteTiger(game).hunters.stream()
                .map(hunter -> game.society().getHunterProfile(hunter.id))
                .filter(profile -> !profile.canonical && names.indexOf(profile.name) == names.lastIndexOf(profile.name))
                .toList().get(index);
    }
}
