package com.welrebex.huntersociety.gate;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class GateEntryManager {
    private static final double START_DISTANCE_SQR = 64.0 * 64.0;

    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();

    private record PlayerRating(int rankScore, int level, long estimatedPower) {}
    private record SoloAssessment(boolean allowed, String state, String reason) {}
    private record EntryToken(UUID playerId, UUID gateId) {}
    private record JoinAssessment(boolean allowed, String state, String reason) {}

    public static void handleAction(ServerPlayer player, String gateKey, String action) {
        if (player == null || action == null) return;

        UUID gateId = parseUuid(gateKey);
        Entity gate = gateId == null ? null : GuildGateHelper.findGate(player.serverLevel(), gateId);
        // The gate key comes from the client. It may not parse, or may name a gate that has
        // despawned, so both cases give the same "no longer available" response.
        if (gate == null || gate.isRemoved()) {
            HunterSocietyNetwork.sendGateEntry(player, invalid("That Gate is no longer available."));
            return;
        }
        // The distance is checked before any action, including cancel, so a player who has moved
        // away gets a refreshed snapshot rather than having the action applied.
        if (!isWithinEntryDistance(player.distanceToSqr(gate))) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Move closer to the Gate before entering."));
            return;
        }

        String normalized = action.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("cancel")) {
            // Cancel clears the prompt timestamp, the matchmaking request and the reserved public
            // party for this gate, so that a later open starts fresh.
            PROMPTED_AT.remove(new EntryToken(player.getUUID(), gate.getUUID()));
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            HunterSocietyNetwork.closeGateEntry(player);
            return;
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        GuildSavedData slrData = overworld == null ? null : GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = overworld == null
                ? null
                : HunterSocietySavedData.get(overworld);
        // Deployment occupancy is brought up to date before isOccupied is consulted further down.
        ensureDeploymentOccupancy(gate, slrData);
        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        PlayerRating rating = playerRating(player);
        GuildData guild = slrData == null ? null : slrData.getGuildForPlayer(player.getUUID());
        boolean nationalLevel = isNationalLevel(player, societyData);
        boolean requireSoloPower = HunterSocietyGameRules.soloPowerRequirement(player.serverLevel());

        if (normalized.equals("create_player_party")) {
            String feedback = GateRaidPartyManager.createLobby(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("join_player_party")) {
            String feedback = GateRaidPartyManager.joinLobby(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("leave_player_party")) {
            String feedback = GateRaidPartyManager.leaveLobby(player, gate);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("toggle_party_ready")) {
            String feedback = GateRaidPartyManager.toggleReady(player, gate);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("cycle_party_access")) {
            String feedback = GateRaidPartyManager.cycleAccess(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("cycle_guild_party_team")) {
            String feedback = GateRaidPartyManager.cycleGuildTeam(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("invite_guild_party_team")) {
            String feedback = GateRaidPartyManager.inviteSelectedGuildTeam(
                    player,
                    gate,
                    slrData,
                    societyData
            );
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.startsWith("invite:")) {
            // The UUID is taken from the original action rather than the lowercased copy. If it
            // does not parse, the target is null and it is left to invite to report the problem.
            UUID targetId = parseUuid(action.substring("invite:".length()).trim());
            String feedback = GateRaidPartyManager.invite(player, gate, targetId);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("start_player_party")) {
            GateRaidPartyManager.StartCheck check = GateRaidPartyManager.validateStart(player, gate);
            if (!check.allowed()) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, check.reason()));
                return;
            }
            List<GuildHunter> partyGuildHelpers = guild == null || societyData == null
                    ? List.of()
                    : GateRaidPartyManager.lobbyGuildHelpers(gate, guild, societyData);
            int participantCount = GateRaidPartyManager.lobbyPlayerCount(gate)
                    + partyGuildHelpers.size();
            SoloAssessment soloAssessment = assessSolo(
                    rating.rankScore,
                    rating.level,
                    rating.estimatedPower,
                    gateRank,
                    nationalLevel,
                    requireSoloPower
            );
            // The lobby count plus guild helpers is the whole party, so a count of 1 means the
            // leader alone. A lone leader still needs the same solo assessment as the "solo"
            // action, otherwise the party path would bypass the solo power rule.
            if (participantCount < 2 && !soloAssessment.allowed) {
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(
                                player,
                                gate,
                                "Invite another player or a Guild Team, or use Solo entry authorization."
                        )
                );
                return;
            }
            DungeonExpansionCompatibility.EntryPreparation readiness =
                    DungeonExpansionCompatibility.checkEntryReadiness(player, gate);
            if (!readiness.allowed()) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, readiness.feedback()));
                return;
            }
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            beginRaid(
                    player,
                    gate,
                    guild,
                    partyGuildHelpers,
                    "PLAYER_PARTY",
                    slrData,
                    0L
            );
            return;
        }
        // Party lobby actions above are handled even while the gate is occupied. Every action
        // below this point would start a new raid, so on an occupied gate only the join actions
        // accepted by canJoinOccupiedAction get through.
        if (isOccupied(gate)) {
            if (!canJoinOccupiedAction(normalized)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "A raid is already in progress. Join that raid instead of creating a second party."
                ));
                return;
            }
            JoinAssessment join = assessOccupiedJoin(player, gate, guild, rating, societyData);
            if (!join.allowed) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, join.reason));
                return;
            }
            beginJoinOccupiedRaid(player, gate, slrData);
            return;
        }

        if (normalized.equals("solo")) {
            SoloAssessment assessment = assessSolo(
                    rating.rankScore,
                    rating.level,
                    rating.estimatedPower,
                    gateRank,
                    nationalLevel,
                    requireSoloPower
            );
            if (!assessment.allowed) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, assessment.reason));
                return;
            }
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            beginRaid(player, gate, guild, List.of(), "SOLO", slrData, 0L);
            return;
        }

        if (normalized.equals("solo_permit")) {
            // With the solo power game rule off, a permit is not needed and entry is free,
            // matching what "solo" would allow.
            if (!requireSoloPower) {
                clearMatchmaking(player);
                clearPendingPublicParty(player);
                beginRaid(player, gate, guild, List.of(), "SOLO", slrData, 0L);
                return;
            }
            SoloAssessment assessment = assessSolo(
                    rating.rankScore,
                    rating.level,
                    rating.estimatedPower,
                    gateRank,
                    nationalLevel,
                    true
            );
            // The permit is charged only when the player does not already qualify for solo entry,
            // so a qualifying player never pays. Otherwise the cost comes from
            // soloPermitCost(gateRank) and is handed to beginRaid as its last argument.
            if (assessment.allowed) {
                clearMatchmaking(player);
                clearPendingPublicParty(player);
                beginRaid(player, gate, guild, List.of(), "SOLO", slrData, 0L);
                return;
            }
            long permitCost = soloPermitCost(gateRank);
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            beginRaid(player, gate, guild, List.of(), "SOLO", slrData, permitCost);
            return;
        }

        // Rank score 6 is treated as S-Rank here, matching the message. Gates of rank 6 and above
        // block every assisted action below unless the lead is S-Rank or National-Level. Solo and
        // solo_permit are handled before this check so that Special Solo Authorization still
        // works.
        if (gateRank >= 6 && rating.rankScore < 6 && !nationalLevel) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                    player,
                    gate,
                    rankName(gateRank)
                            + " Gates require an S-Rank/National-Level lead Hunter for assisted entry, or a Special Solo Authorization."
            ));
            return;
        }

        if (normalized.equals("guild_help")) {
            if (guild == null) {
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(player, gate, "You are not currently affiliated with a guild.")
                );
                return;
            }
            // A player may be at most one rank below the gate for assisted entry. For example, a
            // rank-5 gate accepts a rankScore of 4 but rejects 3. Beyond rank 6 this check is
            // replaced by the S-Rank check below.
            if (gateRank <= 6 && rating.rankScore < gateRank - 1) {
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(
                                player,
                                gate,
                                "Your Hunter rank is too far below this Gate even for assisted entry."
                        )
                );
                return;
            }
            // This is already covered by the rank-6 check above for these same conditions and is
            // kept as a guard specific to guild entry.
            if (gateRank > 6 && rating.rankScore < 6 && !nationalLevel) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "Beyond-S Gates require an S-Rank or National-Level lead Hunter for team entry."
                ));
                return;
            }

            clearMatchmaking(player);
            clearPendingPublicParty(player);
            List<GuildHunter> helpers = selectGuildHelpers(
                    guild,
                    societyData,
                    gateRank,
                    rating.estimatedPower,
                    helperSearchLimit(gateRank)
            );
            if (helpers.size() < minimumGuildHelpers(gateRank)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        gateRank >= 6
                                ? DungeonExpansionCompatibility.rankLabel(gateRank)
                                + "-Rank Gates require a major raid force unless your personal power"
                                + " qualifies for strategic solo entry."
                                : "No guild Hunters are currently available to assist you."
                ));
                return;
            }

            long partyPower = rating.estimatedPower
                    + helperPower(helpers, societyData);
            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            // The threshold is the gate's team power scaled by a per-rank ratio and rounded. For
            // example, with a target of 10000 and a ratio of 0.8, the party needs at least 8000
            // combined power, counting the leader plus the helpers.
            if (partyPower
                    < Math.round(targetPower * guildTeamPowerRatio(gateRank))) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "Your available guild members are not strong enough yet. The party will need more Hunters."
                ));
                return;
            }
            beginRaid(player, gate, guild, helpers, "GUILD_PARTY", slrData, 0L);
            return;
        }

        if (normalized.equals("public_team")) {
            if (guild != null) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "You are guild-affiliated. Use your guild assistance roster for team entry."
                ));
                return;
            }
            if (gateRank <= 6 && rating.rankScore < gateRank - 1) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "Your Hunter rank is too far below this Gate for a public raid party."
                ));
                return;
            }

            clearPendingPublicParty(player);
            List<SocietyHunterProfile> helpers = selectIndependentHelpers(
                    societyData,
                    gateRank,
                    rating.estimatedPower,
                    helperSearchLimit(gateRank),
                    player.serverLevel().getGameTime()
            );
            long partyPower = rating.estimatedPower + profilePower(helpers);
            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            int minimum = minimumIndependentHelpers(gateRank);
            // Too few helpers or too little power does not fail the request. Instead it records
            // the gate and the start game time as a matchmaking request in the player's persistent
            // data, so the search can be retried later.
            if (helpers.size() < minimum
                    || partyPower < Math.round(
                            targetPower * playerTeamPowerRatio(gateRank)
                    )) {
                player.getPersistentData().putUUID(
                        "hs_gate_matchmaking_gate",
                        gate.getUUID()
                );
                player.getPersistentData().putLong(
                        "hs_gate_matchmaking_started",
                        player.serverLevel().getGameTime()
                );
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(
                                player,
                                gate,
                                "Matchmaking active: waiting for a suitable temporary Hunter party."
                        )
                );
                return;
            }
            clearMatchmaking(player);
            // The found roster is only reserved here. Entry happens on confirm_public_team, which
            // reloads these helpers and checks them again.
            storePendingPublicParty(player, gate, helpers);
            HunterSocietyNetwork.sendGateEntry(
                    player,
                    buildSnapshot(
                            player,
                            gate,
                            "Raid party found. Review the roster below, then confirm entry."
                    )
            );
            return;
        }

        if (normalized.equals("confirm_public_team")) {
            if (guild != null) {
                // A player who joined a guild after reserving loses the public reservation so that
                // it does not linger.
                clearPendingPublicParty(player);
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "You are guild-affiliated. Use your guild assistance roster for team entry."
                ));
                return;
            }
            if (!hasPendingPublicParty(player, gate)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "That temporary party is no longer reserved. Search for a raid team again."
                ));
                return;
            }
            List<SocietyHunterProfile> helpers = loadPendingPublicHelpers(player, societyData);
            long partyPower = rating.estimatedPower + profilePower(helpers);
            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            int minimum = minimumIndependentHelpers(gateRank);
            // The reserved helpers may have become busy, or their power may have changed, since
            // the party was found. Every condition is rechecked, and any failure drops the
            // reservation instead of entering with a weaker party.
            boolean allAvailable = helpers.stream().allMatch(SocietyHunterProfile::isAvailable);
            if (!allAvailable || helpers.size() < minimum || partyPower
                    < Math.round(targetPower * playerTeamPowerRatio(gateRank))) {
                clearPendingPublicParty(player);
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "The reserved party changed or became unavailable. Search for a new team."
                ));
                return;
            }
            clearMatchmaking(player);
            beginIndependentRaid(player, gate, helpers, slrData);
            return;
        }

        HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Unknown Gate action."));
    }

    private static void beginJoinOccupiedRaid(
            ServerPlayer player,
            Entity gate,
            GuildSavedData slrData
    ) {
        if (player == null || gate == null || !isOccupied(gate)) return;

        // The gate may have moved or the player may have walked away since the earlier distance
        // check, so it is checked again against the 64-block radius before any state is written.
        if (player.distanceToSqr(gate) > START_DISTANCE_SQR) {
            HunterSocietyNetwork.sendGateEntry(
                    player,
                    buildSnapshot(player, gate, "Move within 64 blocks of the Gate to join this raid party.")
            );
            return;
        }

        // The hunter ids are read before entry is prepared so that the helper list reflects the
        // raid as it stood when the player joined.
        List<UUID> helperIds = occupiedHunterIds(gate);
        DungeonExpansionCompatibility.EntryPreparation preparation =
                DungeonExpansionCompatibility.prepareJoinEntry(player, gate);
        if (!preparation.allowed()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, preparation.feedback()));
            return;
        }

        CompoundTag playerData = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        UUID occupiedGuild = occupiedGuildId(gate);
        EntryToken token = new EntryToken(player.getUUID(), gate.getUUID());
        PROMPTED_AT.remove(token);
        clearMatchmaking(player);
        clearPendingPublicParty(player);

        // Any raid-finder target is dropped, and every hs_active_gate field is reset, so that
        // values from a previous raid cannot carry into this one. Entered, left-overworld and
        // correction counters all start at zero or false.
        playerData.remove("hs_raid_finder_gate");
        playerData.putUUID("hs_active_gate", gate.getUUID());
        if (occupiedGuild != null) {
            playerData.putUUID("hs_active_gate_guild", occupiedGuild);
        } else {
            playerData.remove("hs_active_gate_guild");
        }
        playerData.putLong("hs_active_gate_started", now);
        playerData.putInt("hs_active_gate_rank", DungeonExpansionCompatibility.gateRank(gate));
        playerData.putBoolean("hs_active_gate_entered", false);
        playerData.putBoolean("hs_active_gate_left_overworld", false);
        playerData.putLong("hs_active_gate_entered_at", 0L);
        playerData.putString("hs_active_gate_party_type", "JOIN_EXISTING");
        if (gate.getPersistentData().hasUUID("hs_raid_party_id")) {
            playerData.putUUID(
                    "hs_active_gate_party_id",
                    gate.getPersistentData().getUUID("hs_raid_party_id")
            );
        } else {
            playerData.remove("hs_active_gate_party_id");
        }
        playerData.putInt("hs_active_gate_entry_corrections", 0);
        playerData.putLong("hs_active_gate_last_correction", 0L);
        playerData.putDouble("hs_active_gate_origin_x", gate.getX());
        playerData.putDouble("hs_active_gate_origin_y", gate.getY());
        playerData.putDouble("hs_active_gate_origin_z", gate.getZ());
        playerData.putBoolean("hs_active_gate_joined_existing", true);
        boolean liveNpcRaid = GateWorldRuntime.isLiveNpcRaid(gate);
        boolean liveIndependentRaid = IndependentHunterWorldRuntime.isLiveIndependentRaid(gate);
        playerData.putBoolean("hs_active_gate_joined_live_raid", liveNpcRaid);
        playerData.putBoolean("hs_active_gate_joined_independent_raid", liveIndependentRaid);
        initializeTransitionTracking(player, playerData, now);
        playerData.remove("hs_active_gate_npcs");

        ListTag helpers = new ListTag();
        for (UUID id : helperIds) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", id);
            // Every helper row takes the same independent flag from the gate's raid type, because
            // an occupied raid is either NPC or independent as a whole.
            row.putBoolean("independent", liveIndependentRaid);
            helpers.add(row);
        }
        playerData.put("hs_active_gate_helpers", helpers);

        if (liveNpcRaid) {
            GateWorldRuntime.setObservedByPlayer(gate, player.getUUID(), true);
        }
        if (liveIndependentRaid) {
            IndependentHunterWorldRuntime.setObservedByPlayer(gate, player.getUUID(), true);
        }

        GuildGateHelper.markGateInteracted(gate);
        // The entry hook consumes the bypass token; a token still present means the hook was never reached.
        BYPASS.put(token, now);
        boolean invoked = DungeonExpansionCompatibility.enterAuthorized(player, gate);
        // The entry hook removes the token when it runs, so a null result from this remove means
        // the hook ran; a surviving token means entry never reached it, and removing it here also
        // keeps it from lingering and letting a later entry through.
        boolean reachedSlrEntryHook = BYPASS.remove(token) == null;
        // Both conditions are required: enterAuthorized can report success without the hook ever
        // running, and the hook can run while the call still reports failure. Either way the
        // player's active-gate data written above is rolled back through finishRaid.
        if (!invoked || !reachedSlrEntryHook) {
            finishRaid(player, slrData);
            // finishRaid or the failed entry may have removed the gate; sending a snapshot of a
            // removed entity would show a stale screen, so the method returns silently instead.
            if (gate.isRemoved()) return;
            HunterSocietyNetwork.sendGateEntry(
                    player,
                    buildSnapshot(
                            player,
                            gate,
                            "Gate entry could not start safely. The raid state was left unchanged."
                    )
            );
            return;
        }

        // Guild deployment staging is cleared only after a confirmed entry; a failed join leaves
        // the deployment as it was.
        if ("GUILD_DEPLOYMENT".equalsIgnoreCase(occupiedPartyType(gate))) {
            clearGuildDeploymentStaging(gate);
        }

        HunterSocietyNetwork.closeGateEntry(player);
    }

}
