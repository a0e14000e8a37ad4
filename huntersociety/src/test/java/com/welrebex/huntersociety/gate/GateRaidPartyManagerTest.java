/*
 * Tests a gate's player-party lobby from creation to launch. The leader acts through
 * HunterSocietyNetwork.gateAction and the ally through GateEntryManager.handleAction, and each
 * outcome is read back from the leader's screen snapshot and, after launch, from the gate's
 * persistent data. The steps must run in order: a lone ready leader is refused, then access is
 * switched to invite-only, a join before the invitation is refused, a start while the ally is not
 * ready is refused, and only a fully ready party launches.
 */
package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.solocraft.entity.PortalEntity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Party lobby rules the gate entry screen test does not reach: a lone leader, invite-only access, READY checks. */
class GateRaidPartyManagerTest {
    /**
     * JUnit makes a fresh directory for each test, so each harness run starts from empty saved
     * data.
     */
    @TempDir
    Path runDir;

    @Test
    void invitedReadyPartyLaunchesTogether() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.client();
            ServerPlayer ally = GameHarness.join(game.server, "Ally");
            // Both players get the same hunter setup, so every refusal below comes from the party
            // rules rather than from a difference between them.
            game.hunter(game.player, 2, 20, 0);
            game.hunter(ally, 2, 20, 0);
            // The gate spawns three blocks east of the leader so that the interaction below
            // reaches it.
            PortalEntity gate = SololevelingModEntities.PORTAL_1.get().spawn(game.server.overworld(),
                    game.player.blockPosition().offset(3, 0, 0), MobSpawnType.MOB_SUMMONED);
            // The gate's UUID string is the key that every gate action and handleAction call below
            // names.
            String key = gate.getUUID().toString();
            // The leader's interaction opens the gate entry screen whose snapshot the assertions
            // read, and after launch that snapshot is null.
            game.player.gameMode.interactOn(gate, InteractionHand.MAIN_HAND);

            // The lobby created here has the leader as its only member, which is why the lobby
            // count below starts at 1.
            HunterSocietyNetwork.gateAction(key, "create_player_party");

            // A D-Rank leader may not take a C-Rank Gate alone, even ready.
            HunterSocietyNetwork.gateAction(key, "toggle_party_ready");
            HunterSocietyNetwork.gateAction(key, "start_player_party");
            assertEquals("Invite another player or a Guild Team, or use Solo entry authorization.", game.screenSnapshot().getString("feedback"));

            // Invite-only: the ally gets in only after the invitation.
            HunterSocietyNetwork.gateAction(key, "cycle_party_access");
            assertEquals("Raid party access: INVITE ONLY.", game.screenSnapshot().getString("feedback"));
            // This join comes before any invitation, so under invite-only it is refused and the
            // count stays at 1.
            GateEntryManager.handleAction(ally, key, "join_player_party");
            assertEquals(1, game.screenSnapshot().getInt("playerLobbyPlayers"));
            // An invitation is the token "invite:" followed by the invitee's UUID.
            HunterSocietyNetwork.gateAction(key, "invite:" + ally.getUUID());
            GateEntryManager.handleAction(ally, key, "join_player_party");
            HunterSocietyNetwork.gateAction(key, "start_player_party");
            // The second join has succeeded, but the start is refused and the feedback names the
            // member who is not ready.
            assertEquals("Ally is not READY.", game.screenSnapshot().getString("feedback"));
            assertEquals(2, game.screenSnapshot().getInt("playerLobbyPlayers"));

            // Everyone ready: the leader's start launches one PLAYER_PARTY raid holding both players.
            GateEntryManager.handleAction(ally, key, "toggle_party_ready");
            HunterSocietyNetwork.gateAction(key, "start_player_party");
            // A successful start closes the leader's entry screen, so there is no snapshot left to
            // read.
            assertNull(game.screenSnapshot());
            game.tick(5);
            CompoundTag raid = gate.getPersistentData();
            assertEquals("INVITE", raid.getString("hs_raid_player_party_access"));
            // Type 10 is the NBT compound tag id, so each list entry is read as a CompoundTag
            // holding an "id" UUID.
            ListTag members = raid.getList("hs_raid_party_members", 10);
            assertEquals(2, members.size());
            // The ally sits at index 1, so the leader's entry comes before it in the stored member
            // list.
            assertEquals(ally.getUUID(), members.getCompound(1).getUUID("id"));
            // Once the raid launches, the gate no longer has a lobby.
            assertFalse(GateRaidPartyManager.hasLobby(gate));
            assertTrue(game.player.getPersistentData().getBoolean("hs_active_gate_entered"));
        }
    }
}
