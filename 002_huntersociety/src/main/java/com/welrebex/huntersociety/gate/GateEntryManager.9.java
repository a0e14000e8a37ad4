package com.welrebex.huntersociety.gate;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class GateEntryManager {

    /**
     * Builds one row per hunter counted as occupying the Gate. Each field uses the society profile
     * first, then the guild hunter, then a fixed default. Level and power are never below 1. A
     * null gate gives an empty list.
     */
    private static ListTag occupiedRoster(Entity gate, GuildData guild, HunterSocietySavedData societyData) {
        ListTag result = new ListTag();
        if (gate == null) return result;
        for (UUID id : occupiedHunterIds(gate)) {
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(id);
            GuildHunter hunter = guild == null ? null : guild.getHunter(id);
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            row.putString("name", profile != null && profile.name != null ? profile.name : hunter != null && hunter.name != null ? hunter.name : "Hunter");
            row.putString("rank", profile != null && profile.rank != null ? profile.rank : hunter != null && hunter.rank != null ? hunter.rank : "E");
            row.putString("class", profile != null && profile.hunterClass != null ? profile.hunterClass : hunter != null && hunter.hunterClass != null ? hunter.hunterClass : "Fighter");
            row.putInt("level", profile == null ? 1 : Math.max(1, profile.level));
            // Power is read from the profile when one exists. Otherwise it is computed from the
            // guild hunter, and is 1 when neither exists.
            row.putLong("power", profile == null ? (hunter == null ? 1L : Math.max(1L, hunterPower(hunter, societyData))) : Math.max(1L, profile.power));
            row.putBoolean("independent", profile != null && profile.isIndependent());
            result.add(row);
        }
        return result;
    }

    /**
     * Lists only entries of kind PLAYER that carry an id. Offline members keep their stored name,
     * rank "-" and power 0, so they cannot be confused with online players, whose power is at
     * least 1.
     */
    private static ListTag occupiedPlayerRoster(MinecraftServer server, Entity gate) {
        ListTag result = new ListTag();
        if (gate == null) return result;
        ListTag rows = gate.getPersistentData().getList("hs_raid_party_members", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag source = rows.getCompound(i);
            if (!source.hasUUID("id") || !"PLAYER".equals(source.getString("kind"))) continue;
            UUID id = source.getUUID("id");
            ServerPlayer member = server == null ? null : server.getPlayerList().getPlayer(id);
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            row.putString("name", member != null ? member.getName().getString() : (source.getString("name").isBlank() ? "Player" : source.getString("name")));
            row.putBoolean("online", member != null);
            row.putBoolean("player", true);
            if (member != null) {
                PlayerRating rating = playerRating(member);
                row.putString("rank", rankName(rating.rankScore));
                row.putString("class", "PLAYER");
                row.putInt("level", Math.max(1, rating.level));
                row.putLong("power", Math.max(1L, rating.estimatedPower));
            } else {
                row.putString("rank", "-");
                row.putString("class", "PLAYER");
                row.putInt("level", 1);
                row.putLong("power", 0L);
            }
            result.add(row);
        }
        return result;
    }

    private static boolean isNationalLevel(ServerPlayer player, HunterSocietySavedData societyData) {
        if (player == null || societyData == null) return false;
        SocietyPlayerProfile profile = societyData.getPlayerProfile(player.getUUID());
        return profile != null && profile.nationalLevel;
    }

    /**
     * Decides whether a player may join a Gate that is already occupied. The checks run in a fixed
     * order and the first matching rule wins, so reordering them changes who is admitted.
     */
    private static JoinAssessment assessOccupiedJoin(ServerPlayer player, Entity gate, GuildData playerGuild,
                                                     PlayerRating rating, HunterSocietySavedData societyData) {
        if (player == null || gate == null) return new JoinAssessment(false, "DENIED", "Raid access unavailable.");
        // 4096 = 64 blocks squared
        if (player.distanceToSqr(gate) > 4096.0D) {
            return new JoinAssessment(false, "TOO_FAR", "Move within 64 blocks of the Gate to join this raid party.");
        }
        // Player-formed parties are checked first and decide the outcome alone, so guild
        // reinforcement, rank and power rules below never apply to them.
        if (GateRaidPartyManager.isActivePlayerParty(gate)) {
            ServerLevel overworld = player.getServer() == null ? null : player.getServer().getLevel(Level.OVERWORLD);
            GuildSavedData guilds = overworld == null ? null : GuildSavedData.get(overworld);
            if (GateRaidPartyManager.canJoinActiveParty(player, gate, guilds)) {
                boolean rejoin = GateRaidPartyManager.isActiveMember(gate, player.getUUID());
                return new JoinAssessment(true, rejoin ? "PLAYER_PARTY_REJOIN" : "PLAYER_PARTY_JOIN", rejoin
                        ? "You are registered in this player raid party and may re-enter the same Gate instance."
                        : "This player raid party accepts you. Join from within 64 blocks of the Gate.");
            }
            return new JoinAssessment(false, "PLAYER_PARTY_RESTRICTED", GateRaidPartyManager.activeJoinReason(player, gate, guilds));
        }

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        UUID raidGuild = occupiedGuildId(gate);
        // A member of the guild already raiding is always admitted, before any rank or power
        // check, including on rejoin.
        if (playerGuild != null && raidGuild != null && playerGuild.id.equals(raidGuild)) {
            return new JoinAssessment(true, "GUILD_REINFORCEMENT", "Your guild is already inside. You may join or rejoin the raid at any time.");
        }
        if ("INDEPENDENT_RAID".equalsIgnoreCase(occupiedPartyType(gate))) {
            boolean national = isNationalLevel(player, societyData);
            // On an Independent raid at rank 6 or above, a player below rank score 6 is refused
            // unless National-Level.
            if (gateRank >= 6 && rating.rankScore < 6 && !national) {
                return new JoinAssessment(false, "S_RANK_RESTRICTED", "This high-rank public raid only accepts S-Rank or National-Level reinforcements.");
            }
            // Up to rank 6 a player may be at most one rank below the Gate, e.g. a rank 4 Gate
            // needs rank score 3 or more.
            if (gateRank <= 6 && rating.rankScore < gateRank - 1) {
                return new JoinAssessment(false, "PUBLIC_RAID_RANK_RESTRICTED", "Your Hunter rank is too far below this Gate to reinforce the Independent raid party.");
            }
            // Above rank 6 the required power is a multiple of the Gate's team power, e.g. a team
            // power of 10000 at rank 8 needs at least 14500. National-Level players skip this
            // check.
            if (gateRank >= 7 && !national) {
                long target = HunterProgressionRules.gateTeamPower(gateRank);
                double requirement = switch (gateRank) {
                    case 7 -> 1.20D;
                    case 8 -> 1.45D;
                    default -> 1.75D;
                };
                if (rating.estimatedPower < Math.round(target * requirement)) {
                    return new JoinAssessment(false, "BEYOND_S_REINFORCEMENT_RESTRICTED", "Your combat power is too low to reinforce this beyond-S raid.");
                }
            }
            return new JoinAssessment(true, "PUBLIC_RAID_REINFORCEMENT", "Independent Hunters are already raiding this Gate. You may join their public operation.");
        }
        // Outside Independent raids, National-Level status bypasses guild exclusivity and every
        // rank and power check that follows.
        boolean national = isNationalLevel(player, societyData);
        if (national) {
            return new JoinAssessment(true, "STRATEGIC_OVERRIDE", "National-Level intervention authority overrides normal guild raid exclusivity.");
        }
        long target = HunterProgressionRules.gateTeamPower(gateRank);
        if (gateRank >= 6) {
            if (rating.rankScore < 6) {
                return new JoinAssessment(false, "S_RANK_RESTRICTED", "Only S-Rank or National-Level Hunters may reinforce this high-rank Gate.");
            }
            double requirement = switch (gateRank) {
                // Rank 6 has a multiplier of zero, so an S-Rank player passes on rank alone; only
                // ranks 7 and up compare power.
                case 6 -> 0.00D; case 7 -> 1.20D; case 8 -> 1.45D; default -> 1.75D;
            };
            if (gateRank != 6 && rating.estimatedPower < Math.round(target * requirement)) {
                return new JoinAssessment(false, "BEYOND_S_REINFORCEMENT_RESTRICTED", "This beyond-S Gate requires substantially greater combat power for external reinforcement.");
            }
            return new JoinAssessment(true, gateRank == 6 ? "S_RANK_REINFORCEMENT" : "BEYOND_S_REINFORCEMENT", "Your combat power qualifies you to reinforce this high-rank raid.");
        }
        // Below rank 6, a player who is neither S-Rank nor holds 1.75 times the team power is
        // refused. Either one is enough to intervene.
        if (rating.rankScore < 6 && rating.estimatedPower < Math.round(target * 1.75D)) {
            return new JoinAssessment(false, "RAID_EXCLUSIVE", "This Gate is assigned to another guild. Strategic intervention requires S-Rank or overwhelming combat power.");
        }
        return new JoinAssessment(true, "STRATEGIC_OVERRIDE", "Your combat power qualifies for Hunter Association emergency intervention authority.");
    }

    public static String occupiedPartyType(Entity gate) {
        return gate == null ? "" : gate.getPersistentData().getString("hs_raid_party_type");
    }

    public static UUID occupiedGuildId(Entity gate) {
        return gate == null || !gate.getPersistentData().hasUUID("hs_raid_party_guild")
                ? null : gate.getPersistentData().getUUID("hs_raid_party_guild");
    }

    /**
     * Returns at most 12 Gates within 1024 blocks horizontally of the finder origin, nearest
     * first. The search covers the full build height, and Gates owned through operations are
     * skipped.
     */
    public static ListTag raidFinderRows(ServerPlayer player) {
        ListTag rows = new ListTag();
        if (player == null || player.getServer() == null) return rows;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return rows;
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildData playerGuild = slrData == null ? null : slrData.getGuildForPlayer(player.getUUID());
        PlayerRating rating = playerRating(player);
        Vec3Origin origin = finderOrigin(player, overworld);
        AABB area = new AABB(origin.x - 1024.0D, overworld.getMinBuildHeight(), origin.z - 1024.0D,
                origin.x + 1024.0D, overworld.getMaxBuildHeight(), origin.z + 1024.0D);
        List<Entity> gates = new ArrayList<>(overworld.getEntitiesOfClass(Entity.class, area, GuildGateHelper::isDeployableGate));
        gates.removeIf(candidate -> candidate == null || candidate.isRemoved());
        // Sorting happens before the 12-row cap, so the cap always keeps the nearest Gates.
        gates.sort(Comparator.comparingDouble(candidate -> horizontalDistanceSqr(origin.x, origin.z, candidate.getX(), candidate.getZ())));
        CompoundTag data = player.getPersistentData();
        UUID matchingGate = data.hasUUID("hs_gate_matchmaking_gate") ? data.getUUID("hs_gate_matchmaking_gate") : null;
        UUID pendingGate = data.hasUUID("hs_gate_pending_gate") ? data.getUUID("hs_gate_pending_gate") : null;
        UUID finderGate = data.hasUUID("hs_raid_finder_gate") ? data.getUUID("hs_raid_finder_gate") : null;
        for (Entity gate : gates) {
            if (rows.size() >= 12) break;
            if (GateOperationsManager.isOwnedGate(gate)) continue;
            int rank = DungeonExpansionCompatibility.gateRank(gate);
            boolean occupied = isOccupied(gate);
            // Party cleanup runs before the lobby check, so leftover lobby state does not show up
            // as a live lobby.
            GateRaidPartyManager.cleanup(gate, player.getServer());
            boolean playerLobby = !occupied && GateRaidPartyManager.hasLobby(gate);
            boolean interacted = GuildGateHelper.isGateInteracted(gate);
            // A Gate counts as reserved either through the guild flag or when the dungeon
            // reservation refuses this player.
            boolean reserved = GuildGateHelper.isGateReserved(gate) || !DungeonExpansionCompatibility.reservationAllows(player, gate);
            GuildData assignedGuild = slrData == null ? null : GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString());
            CompoundTag row = new CompoundTag();
            row.putString("key", gate.getUUID().toString());
            row.putString("label", GuildGateHelper.gateLabel(gate));
            row.putInt("rank", rank);
            row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(rank));
            row.putInt("x", gate.blockPosition().getX());
            row.putInt("y", gate.blockPosition().getY());
            row.putInt("z", gate.blockPosition().getZ());
            row.putInt("distance", (int) Math.round(Math.sqrt(horizontalDistanceSqr(origin.x, origin.z, gate.getX(), gate.getZ()))));
            row.putBoolean("occupied", occupied);
            row.putBoolean("playerLobby", playerLobby);
            row.putString("partyType", occupiedPartyType(gate));
            row.putString("playerLobbyAccess", playerLobby ? GateRaidPartyManager.lobbyAccessLabel(gate) : "");
            row.putInt("playerLobbyPlayers", playerLobby ? GateRaidPartyManager.lobbyPlayerCount(gate) : 0);
            row.putInt("playerLobbyMaxPlayers", playerLobby ? GateRaidPartyManager.lobbyMaxPlayers(gate) : 0);
            // Raid guild name falls back from the guild name to the owner name to the assigned guild
            String guildName = gate.getPersistentData().getString("hs_raid_party_guild_name");
            if (guildName.isBlank()) {
                guildName = gate.getPersistentData().getString("hs_raid_party_owner_name");
            }
            if (guildName.isBlank() && assignedGuild != null && assignedGuild.name != null) {
                guildName = assignedGuild.name;
            }
            row.putString("raidGuild", guildName);
            String state = "LOCKED";
            String reason = "This Gate is not currently available to you.";
            // State precedence: a reserved pending party, then a remote search, then a player
            // lobby, then an occupied raid, then a registration or open Gate. Only the first
            // matching branch sets the row state.
            if (pendingGate != null && pendingGate.equals(gate.getUUID())
                    && remotePartyGateStillAvailable(player, gate, slrData) && hasPendingPublicParty(player, gate)) {
                state = "READY";
                reason = "Raid team reserved. Travel to these coordinates and interact with the Gate.";
            } else if (matchingGate != null && matchingGate.equals(gate.getUUID()) && data.getBoolean("hs_gate_matchmaking_remote")) {
                state = "SEARCHING";
                reason = "Searching the independent Hunter network for a suitable party.";
            } else if (playerLobby) {
                boolean nearby = GateRaidPartyManager.withinJoinDistance(player, gate);
                boolean member = GateRaidPartyManager.isLobbyMember(gate, player.getUUID());
                boolean canJoin = GateRaidPartyManager.canJoinLobby(player, gate, slrData);
                if (member) {
                    state = "PARTY_MEMBER";
                    reason = "You are already registered in this Gate raid party. Travel to the Gate to ready up.";
                } else if (nearby && canJoin) {
                    state = "JOIN_PARTY";
                    reason = "You are close enough to join this " + GateRaidPartyManager.lobbyAccessLabel(gate) + " raid party.";
                } else if (canJoin) {
                    state = "TRAVEL_PARTY";
                    reason = "Player raid party found. Travel within 64 blocks of the Gate to join.";
                } else {
                    state = "PARTY_LOCKED";
                    reason = "A " + GateRaidPartyManager.lobbyAccessLabel(gate) + " player raid party is preparing at this Gate.";
                }
            } else if (occupied) {
                JoinAssessment join = assessOccupiedJoin(player, gate, playerGuild, rating, societyData);
                if (join.allowed) {
                    state = "REGISTER";
                    reason = "You are eligible to reinforce this active raid.";
                } else {
                    reason = join.reason;
                }
            } else if (playerGuild != null && finderGate != null && finderGate.equals(gate.getUUID()) && !interacted
                    && (!reserved || assignedGuild != null && assignedGuild.id.equals(playerGuild.id))) {
                state = "REGISTERED";
                reason = "Raid destination registered. Travel to the displayed coordinates.";
            } else if (!interacted && !reserved && assignedGuild == null) {
                if (playerGuild == null) {
                    // Solo public matchmaking uses the same rank rule as Independent raids. Up to
                    // rank 6 the player may be one rank below the Gate; above 6 they need S-Rank
                    // or National-Level.
                    boolean rankAllowed = rank <= 6 ? rating.rankScore >= rank - 1
                            : rating.rankScore >= 6 || isNationalLevel(player, societyData);
                    if (rankAllowed) {
                        state = "FIND_TEAM";
                        reason = "Search remotely for an independent raid party.";
                    } else {
                        reason = "Your Hunter rank is too far below this Gate for public matchmaking.";
                    }
                } else {
                    state = "REGISTER";
                    reason = "Open Gate. Register it as your destination, then travel there for normal guild entry.";
                }
            } else if (assignedGuild != null && playerGuild != null && assignedGuild.id.equals(playerGuild.id)) {
                state = "REGISTER";
                reason = "Your guild has an operation assigned to this Gate.";
            } else if (reserved) {
                reason = "This Gate is reserved by another party.";
            } else if (interacted) {
                reason = "This Gate has already been entered.";
            }
            row.putString("state", state);
            row.putString("reason", reason == null ? "" : reason);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Reports one finder state. A valid pending party comes first, then an active remote search,
     * then a registered destination. The result is IDLE when none of these apply, and UNAVAILABLE
     * when the Gate entity is gone.
     */
    public static CompoundTag raidFinderState(ServerPlayer player) {
        CompoundTag state = new CompoundTag();
        state.putString("state", "IDLE");
        if (player == null || player.getServer() == null) return state;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return state;
        CompoundTag data = player.getPersistentData();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        UUID gateId = null;
        if (data.hasUUID("hs_gate_pending_gate")) {
            UUID candidate = data.getUUID("hs_gate_pending_gate");
            Entity gate = GuildGateHelper.findGate(overworld, candidate);
            boolean remotePending = data.getBoolean("hs_gate_pending_remote");
            boolean viable = gate != null && remotePartyGateStillAvailable(player, gate, slrData);
            // A pending party counts only while the Gate is still available remotely and the party
            // record still exists; otherwise it is cleared right away.
            boolean pendingValid = viable && hasPendingPublicParty(player, gate);
            if (pendingValid) {
                gateId = candidate;
                state.putString("state", "READY");
                // Remote reservations last 12000 ticks and local ones 1200 ticks, which is ten
                // minutes and one minute at 20 ticks per second.
                long max = remotePending ? 12000L : 1200L;
                // Clamped at zero so a creation time later than the current game time cannot
                // produce a negative elapsed value.
                long elapsed = Math.max(0L, player.serverLevel().getGameTime() - data.getLong("hs_gate_pending_created"));
                // Remaining ticks converted to seconds, rounded up
                state.putLong("remaining", Math.max(0L, (max - elapsed + 19L) / 20L));
            } else {
                clearPendingPublicParty(player);
                // When a remote pending party expires, the matching finder registration is dropped
                // too, so the stale Gate does not reappear as REGISTERED.
                if (remotePending && data.hasUUID("hs_raid_finder_gate") && candidate.equals(data.getUUID("hs_raid_finder_gate"))) {
                    data.remove("hs_raid_finder_gate");
                }
            }
        }
        // A search counts only when it was started remotely; local matchmaking alone does not
        // change the finder state.
        if (gateId == null && data.hasUUID("hs_gate_matchmaking_gate") && data.getBoolean("hs_gate_matchmaking_remote")) {
            gateId = data.getUUID("hs_gate_matchmaking_gate");
            state.putString("state", "SEARCHING");
        }
        if (gateId == null && data.hasUUID("hs_raid_finder_gate")) {
            gateId = data.getUUID("hs_raid_finder_gate");
            state.putString("state", "REGISTERED");
        }
        if (gateId == null) return state;
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        if (gate != null && !gate.isRemoved()) {
            state.putString("gateKey", gateId.toString());
            state.putString("gate", GuildGateHelper.gateLabel(gate));
            state.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(DungeonExpansionCompatibility.gateRank(gate)));
            state.putInt("x", gate.blockPosition().getX());
            state.putInt("y", gate.blockPosition().getY());
            state.putInt("z", gate.blockPosition().getZ());
            return state;
        }
        state.putString("state", "UNAVAILABLE");
        return state;
    }

    /**
     * Only rankScore, level and estimatedPower are used for rank labels, rank comparisons and
     * power thresholds.
     */
    private record PlayerRating(int rankScore, int level, long estimatedPower) {}
    private record JoinAssessment(boolean allowed, String state, String reason) {}
    private record Vec3Origin(double x, double z) {}

}
