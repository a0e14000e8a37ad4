/*
 * Checks which tab the hub actually returns when a given tab is requested, in each hub mode and
 * access mode. Each test starts a GameHarness on the temporary run directory and puts the player
 * into a state: choosing a path, setting up a guild, a solo Ranker, a guild member, a Guild Master
 * on Tablet and then Computer, or a registration Computer. It then requests tabs through Hub and
 * compares the returned "tab" and "hubMode". expectTab does each single check, and expectTabs
 * wraps it for tabs that must come back unchanged in a given mode.
 */
package com.welrebex.huntersociety.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** buildSnapshot, reached through HubRequestPayload: each tab a hub mode offers, and where the others fall back. */
class HubSnapshotTest {
    /** A key each tab writer puts in "view". */
    private static final Map<String, String> MARKER = Map.ofEntries(
            Map.entry("overview", "transferAttempts"), Map.entry("path", "createFee"),
            Map.entry("create_guild", "unaffiliated"), Map.entry("directory", "maxPage"),
            Map.entry("guild_profile", "found"), Map.entry("hunter_profile", "found"),
            Map.entry("ranking", "hunterRows"), Map.entry("contacts", "contactCount"),
            Map.entry("profile", "nationalEligible"), Map.entry("offers", "applicationsSent"),
            Map.entry("career", "dutyHistory"), Map.entry("raids", "finderRows"),
            Map.entry("guild_raids", "finderRows"), Map.entry("my_team", "management"),
            Map.entry("teams", "management"), Map.entry("my_guild", "canTransferLeadership"),
            Map.entry("hunters", "canTransferLeadership"), Map.entry("management", "canTransferLeadership"),
            Map.entry("infirmary", "injuredCount"), Map.entry("headquarters", "roomCount"),
            Map.entry("gates", "trafficCount"), Map.entry("emergency", "threatRank"),
            Map.entry("partnerships", "candidates"), Map.entry("recruitment", "freeAgentCount"),
            Map.entry("transfers", "marketCount"), Map.entry("finances", "payroll"),
            Map.entry("storage", "coreCapacity"), Map.entry("shop", "catalog"),
            Map.entry("debug", "hunterRowsLimit"));

    /**
     * JUnit injects a new temporary directory into this field for each test method, so every
     * GameHarness starts from an empty run directory.
     */
    @TempDir
    Path runDir;

    /**
     * Requests with an empty search string, for tabs whose view does not depend on one.
     */
    private static CompoundTag expectTab(String requested, String expected) {
        return expectTab(requested, "", expected);
    }

    /**
     * Checking the returned "tab" name alone is not enough, so this also requires the view to hold
     * the MARKER key of the expected tab. That shows the view was written for that tab. The
     * expected tab must therefore be a MARKER key. The snapshot is returned so callers can read
     * further view fields.
     */
    private static CompoundTag expectTab(String requested, String search, String expected) {
        CompoundTag snapshot = Hub.request(requested, search);
        assertEquals(expected, snapshot.getString("tab"), "requested " + requested);
        assertTrue(Hub.view(snapshot).contains(MARKER.get(expected)), requested + " view " + Hub.view(snapshot).getAllKeys());
        return snapshot;
    }

    /**
     * Each listed tab must come back as itself in the given mode. For example,
     * expectTabs("RANKER", "ranking") requests "ranking" and expects "ranking" with hubMode
     * RANKER.
     */
    private static void expectTabs(String mode, String... tabs) {
        for (String tab : tabs) {
            CompoundTag snapshot = expectTab(tab, tab);
            assertEquals(mode, snapshot.getString("hubMode"));
        }
    }

    @Test
    void choiceAndGuildSetupForceTheirOneTab() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The fourth argument is the player's Gold, which the test later checks through the
            // "moneyOk" flag.
            game.hunter(game.player, 3, 20, 60_000);
            Hub.openTablet(game);
            // Before a path is chosen, every request lands on "path" in CHOICE mode, including a
            // tab name that does not exist.
            for (String tab : new String[]{"overview", "shop", "debug", "no_such_tab"}) {
                CompoundTag snapshot = expectTab(tab, "path");
                assertEquals("CHOICE", snapshot.getString("hubMode"));
                assertTrue(Hub.view(snapshot).getBoolean("moneyOk"));
            }
            // Choosing the Guild Master path without a guild yet switches to GUILD_SETUP, where
            // "create_guild" is the only tab offered.
            Hub.act("path", "CHOOSE_GUILD_MASTER", "", 0, "");
            for (String tab : new String[]{"overview", "directory", "management"}) {
                CompoundTag snapshot = expectTab(tab, "create_guild");
                assertEquals("GUILD_SETUP", snapshot.getString("hubMode"));
                assertTrue(Hub.view(snapshot).getBoolean("unaffiliated"));
            }
        }
    }

    @Test
    void rankerTabsSoloAndAsGuildMember() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 6, 90, 1_000);
            Hub.openTablet(game);
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            expectTabs("RANKER", "overview", "profile", "ranking", "contacts", "directory", "offers", "raids",
                    "emergency", "shop", "career", "debug");
            // The search string names the guild to look up. found=1 shows that a guild called
            // Knights Guild already exists in the started world.
            assertEquals(1, Hub.view(expectTab("guild_profile", "Knights Guild", "guild_profile")).getInt("found"));
            // While the Ranker has no guild, these guild-only tabs fall back to "overview".
            for (String tab : new String[]{"my_guild", "my_team", "guild_raids", "partnerships", "hunter_profile", "teams", "finances"}) {
                expectTab(tab, "overview");
            }

            // After the accepted application the Ranker belongs to Knights Guild. The tab set that
            // follows differs from the solo one: my_guild, guild_raids and partnerships are added,
            // and directory and raids drop out.
            assertTrue(Hub.act("directory", "APPLY", "Knights Guild", 0, "").getString("feedback").startsWith("Application accepted"));
            expectTabs("RANKER", "overview", "profile", "ranking", "contacts", "my_guild", "guild_raids", "emergency",
                    "partnerships", "offers", "shop", "career", "debug");
            // A plain member can open my_team, but its view reports no management rights.
            assertEquals(false, Hub.view(expectTab("my_team", "my_team")).getBoolean("management"));
            assertEquals("Knights Guild", Hub.view(expectTab("my_guild", "my_guild")).getString("name"));
            // A member who asks for the directory is sent to their own guild's page instead.
            expectTab("directory", "my_guild");
            for (String tab : new String[]{"raids", "teams", "gates", "recruitment", "management", "hunters"}) {
                expectTab(tab, "overview");
            }
        }
    }

    @Test
    void guildMasterTabsOnTabletAndComputer() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Snapshot Guild");
            // The debug tab's "hunterRows" supplies the key of a real Hunter, used below as the
            // search for hunter_profile.
            String hunterKey = Hub.list(Hub.view(Hub.request("debug")), "hunterRows").getCompound(0).getString("key");
            String[] both = {"overview", "profile", "directory", "hunters", "infirmary", "teams", "gates", "emergency",
                    "partnerships", "shop", "ranking", "contacts", "debug"};
            String[] computerOnly = {"recruitment", "transfers", "finances", "storage", "management", "headquarters"};

            expectTabs("GUILD_MASTER", both);
            assertEquals(true, Hub.view(expectTab("teams", "teams")).getBoolean("management"));
            // For a Guild Master, my_guild resolves to the hunters tab.
            expectTab("my_guild", "hunters");
            assertEquals(1, Hub.view(expectTab("hunter_profile", hunterKey, "hunter_profile")).getInt("found"));
            // On the Tablet the computer-only tabs fall back to "overview", and the Ranker tabs on
            // the next line do the same.
            for (String tab : computerOnly) expectTab(tab, "overview");
            for (String tab : new String[]{"offers", "career", "raids", "my_team", "path"}) expectTab(tab, "overview");

            // After the Computer block is used, the same Guild Master also gets the computer-only
            // tabs, and headquarters reports an HQ.
            Hub.placeAndUseComputer(game);
            assertEquals("COMPUTER", Hub.last().getString("accessMode"));
            expectTabs("GUILD_MASTER", both);
            expectTabs("GUILD_MASTER", computerOnly);
            assertEquals(true, Hub.view(expectTab("headquarters", "headquarters")).getBoolean("hasHQ"));
        }
    }

    @Test
    void registrationComputerOffersCreationAndReadOnlyTabs() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.client();
            // Using a Computer before any path is chosen opens in COMPUTER access on the "path"
            // tab.
            Hub.placeAndUseComputer(game);
            CompoundTag opened = Hub.last();
            assertEquals("COMPUTER", opened.getString("accessMode"));
            assertEquals("path", opened.getString("tab"));
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            // A Ranker at a registration Computer lands on create_guild. Tabs that exist only for
            // a Tablet Ranker fall back to it instead of "overview".
            expectTabs("RANKER", "create_guild", "profile", "ranking", "contacts", "directory", "emergency", "debug");
            for (String tab : new String[]{"overview", "shop", "offers", "raids", "career"}) expectTab(tab, "create_guild");
        }
    }
}
