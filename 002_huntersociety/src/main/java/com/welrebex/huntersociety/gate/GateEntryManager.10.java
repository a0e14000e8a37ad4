package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildSavedData;

public final class GateEntryManager {

    private record PlayerRating(int rankScore, int level, long estimatedPower) {}

    private record Vec3Origin(double x, double z) {}

    public static String startRemoteMatchmaking(ServerPlayer player, String gateIdText) {
        if (player == null || player.getServer() == null) return "Player unavailable.";
        UUID gateId;
        try { gateId = UUID.fromString(gateIdText); }
        catch (Exception ignored) { return "Gate identifier is invalid."; }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return "Overworld unavailable.";
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        if (gate == null || gate.isRemoved() || !GuildGateHelper.isDeployableGate(gate)) return "That Gate is no longer available.";

        GuildSavedData guilds = GuildSavedData.get(overworld);
        // Guild members and occupied gates only record a raid destination; no public party is
        // searched or reserved for them.
        if (guilds != null && guilds.getGuildForPlayer(player.getUUID()) != null) {
            return registerRaidFinderTarget(player, gateIdText);
        }

        if (isOccupied(gate)) return registerRaidFinderTarget(player, gateIdText);
        if (GateOperationsManager.isOwnedGate(gate)
                || GuildGateHelper.isGateInteracted(gate)) return "That Gate is no longer open for matchmaking.";
        if (GuildGateHelper.isGateReserved(gate)
                || !DungeonExpansionCompatibility.reservationAllows(player, gate)) return "That Gate is reserved by another party.";
        if (guilds != null && GuildGateHelper.findGuildRaidingGate(guilds, gateId.toString()) != null) return "That Gate is already assigned to a guild operation.";

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        PlayerRating rating = playerRating(player);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        // Rank gate: up to rank 6 the player may be at most one rank below the gate (gate 4 needs
        // rankScore 3 or more); above 6 the player needs rank 6 unless counted as national level.
        if ((gateRank <= 6 && rating.rankScore < gateRank - 1)
                || (gateRank > 6 && rating.rankScore < 6 && !isNationalLevel(player, societyData))) {
            return "Your Hunter rank is too far below this Gate for public matchmaking.";
        }

        // Old matchmaking and any earlier reservation are dropped first, so helpers held for
        // another gate are released before a new party is reserved.
        clearMatchmaking(player);
        clearPendingPublicParty(player);
        CompoundTag data = player.getPersistentData();
        data.putUUID("hs_raid_finder_gate", gateId);
        long now = overworld.getGameTime();
        List<SocietyHunterProfile> helpers = selectIndependentHelpers(
                societyData, gateRank, rating.estimatedPower, helperSearchLimit(gateRank), now);
        long partyPower = rating.estimatedPower + profilePower(helpers);
        // Required power is the full team power scaled by playerTeamPowerRatio;
        // selectIndependentHelpers stops on the same scaled threshold, so both checks agree on
        // when a party is ready.
        long requiredPower = Math.round(HunterProgressionRules.gateTeamPower(gateRank)
                * playerTeamPowerRatio(gateRank));
        boolean ready = helpers.size() >= minimumIndependentHelpers(gateRank)
                && partyPower >= requiredPower;
        String coords = coordinates(gate);
        if (ready) {
            // A remote match is stored with the remote TTL of 12000 ticks, which at 20 ticks per
            // second is the 10 minutes in the message below.
            storePendingPublicParty(player, gate, helpers, true);
            return "Raid team found and reserved for 10 minutes. Gate coordinates: " + coords + ".";
        }
        // Not ready: the search continues in tickMatchmaking, and the remote flag keeps it alive
        // outside the overworld.
        data.putUUID("hs_gate_matchmaking_gate", gateId);
        data.putLong("hs_gate_matchmaking_started", now);
        data.putBoolean("hs_gate_matchmaking_remote", true);
        return "Raid Finder started. Gate coordinates: " + coords + ". The Tablet will keep searching while you travel.";
    }

    public static String registerRaidFinderTarget(ServerPlayer player, String gateIdText) {
        if (player == null || player.getServer() == null) return "Player unavailable.";
        UUID gateId;
        try { gateId = UUID.fromString(gateIdText); }
        catch (Exception ignored) { return "Gate identifier is invalid."; }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        Entity gate = overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
        if (gate == null || gate.isRemoved()) return "That Gate is no longer available.";
        player.getPersistentData().putUUID("hs_raid_finder_gate", gateId);
        return "Raid destination registered. Coordinates: " + coordinates(gate) + ".";
    }

    public static String cancelRaidFinder(ServerPlayer player) {
        if (player == null) return "Player unavailable.";
        clearMatchmaking(player);
        clearPendingPublicParty(player);
        player.getPersistentData().remove("hs_raid_finder_gate");
        return "Raid Finder registration cleared.";
    }

    private static String coordinates(Entity gate) {
        BlockPos p = gate.blockPosition();
        return "X " + p.getX() + " / Y " + p.getY() + " / Z " + p.getZ();
    }

    private static boolean remotePartyGateStillAvailable(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (player == null || gate == null || gate.isRemoved()
                || !GuildGateHelper.isDeployableGate(gate)) return false;
        if (GateOperationsManager.isOwnedGate(gate)
                || isOccupied(gate) || GuildGateHelper.isGateInteracted(gate)) return false;
        if (GuildGateHelper.isGateReserved(gate)
                || !DungeonExpansionCompatibility.reservationAllows(player, gate)) return false;
        return guilds == null || GuildGateHelper.findGuildRaidingGate(guilds, gate.getUUID().toString()) == null;
    }

    private static double horizontalDistanceSqr(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }

    private static Vec3Origin finderOrigin(ServerPlayer player, ServerLevel overworld) {
        if (player.level().dimension() == Level.OVERWORLD) {
            return new Vec3Origin(player.getX(), player.getZ());
        }
        BlockPos spawn = overworld.getSharedSpawnPos();
        return new Vec3Origin(spawn.getX(), spawn.getZ());
    }

    public static List<UUID> occupiedHunterIds(Entity gate) {
        if (gate == null) return List.of();
        ListTag rows = gate.getPersistentData().getList("hs_raid_party_members", 10);
        List<UUID> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && !"PLAYER".equals(row.getString("kind"))) result.add(row.getUUID("id"));
        }
        return result;
    }

    private static void tickMatchmaking(ServerPlayer player, ServerLevel overworld) {
        CompoundTag data = player.getPersistentData();
        if (!data.hasUUID("hs_gate_matchmaking_gate")) return;
        boolean remote = data.getBoolean("hs_gate_matchmaking_remote");
        // A local search is cancelled as soon as the player leaves the overworld; a remote one
        // keeps going from any dimension.
        if (!remote && player.level().dimension() != Level.OVERWORLD) {
            clearMatchmaking(player);
            return;
        }

        long now = player.serverLevel().getGameTime();
        // The full check runs only every 100 game ticks, about every 5 seconds.
        if (now % 100L != 0L) return;

        UUID gateId = data.getUUID("hs_gate_matchmaking_gate");
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        GuildSavedData guilds = GuildSavedData.get(overworld);
        boolean assignedElsewhere = guilds != null && GuildGateHelper.findGuildRaidingGate(guilds, gateId.toString()) != null;
        if (gate == null || gate.isRemoved() || isOccupied(gate) || GuildGateHelper.isGateInteracted(gate)
                || GuildGateHelper.isGateReserved(gate) || assignedElsewhere
                || !DungeonExpansionCompatibility.reservationAllows(player, gate)) {
            // The gate became unusable, so the search stops; a remote search also drops the
            // destination, but only if it still points at this same gate.
            clearMatchmaking(player);
            if (remote) {
                if (data.hasUUID("hs_raid_finder_gate")
                        && gateId.equals(data.getUUID("hs_raid_finder_gate"))) {
                    data.remove("hs_raid_finder_gate");
                }
                player.displayClientMessage(Component.literal("Raid Finder: that Gate is no longer available."), false);
            }
            return;
        }

        // A local search needs the player within 24 blocks of the gate; the squared distance is
        // compared to avoid a square root.
        if (!remote && player.distanceToSqr(gate) > 24.0 * 24.0) {
            clearMatchmaking(player);
            player.displayClientMessage(Component.translatable("message.hunter_society.gate.matchmaking_too_far"), true);
            return;
        }

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        PlayerRating rating = playerRating(player);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        List<SocietyHunterProfile> helpers = selectIndependentHelpers(
                societyData, gateRank, rating.estimatedPower, helperSearchLimit(gateRank), now);
        long partyPower = rating.estimatedPower + profilePower(helpers);
        long requiredPower = Math.round(HunterProgressionRules.gateTeamPower(gateRank)
                * playerTeamPowerRatio(gateRank));
        boolean ready = helpers.size() >= minimumIndependentHelpers(gateRank)
                && partyPower >= requiredPower;
        if (ready) {
            storePendingPublicParty(player, gate, helpers, remote);
            // Matchmaking keys are removed after the party is stored, so the pending party
            // outlives the search.
            clearMatchmaking(player);
            if (remote) {
                player.displayClientMessage(Component.literal("Raid Finder: party ready for 10 minutes • " + coordinates(gate)), false);
            } else {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player, gate, "Raid party found. Review the roster below, then confirm entry."));
            }
        } else if (now - data.getLong("hs_gate_matchmaking_started") >= 1200L) {
            if (remote) {
                player.displayClientMessage(Component.literal("Raid Finder: still searching • " + coordinates(gate)), false);
            } else {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player, gate, "Still searching: no suitable independent party is available yet."));
            }
            data.putLong("hs_gate_matchmaking_started", now);
        }
    }

    private static void clearMatchmaking(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().remove("hs_gate_matchmaking_gate");
        player.getPersistentData().remove("hs_gate_matchmaking_started");
        player.getPersistentData().remove("hs_gate_matchmaking_remote");
    }

    private static void storePendingPublicParty(
            ServerPlayer player, Entity gate, List<SocietyHunterProfile> helpers) {
        storePendingPublicParty(player, gate, helpers, false);
    }

    private static void storePendingPublicParty(
            ServerPlayer player, Entity gate, List<SocietyHunterProfile> helpers, boolean remote) {
        if (player == null || gate == null) return;
        // Clearing first frees any helpers still held under an earlier reservation before new ones
        // are taken.
        clearPendingPublicParty(player);
        CompoundTag data = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        // Remote parties are held for 12000 ticks, local ones for 1200 ticks;
        // hasPendingPublicParty must use the same values when checking expiry.
        long ttl = remote ? 12000L : 1200L;
        long until = now + ttl;
        data.putUUID("hs_gate_pending_gate", gate.getUUID());
        data.putLong("hs_gate_pending_created", now);
        data.putBoolean("hs_gate_pending_remote", remote);
        if (remote) data.putUUID("hs_raid_finder_gate", gate.getUUID());

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData profiles = overworld == null ? null : HunterSocietySavedData.get(overworld);
        ListTag rows = new ListTag();
        if (helpers != null) {
            for (SocietyHunterProfile helper : helpers) {
                // Null, id-less or non-independent profiles are skipped, so the stored roster can
                // be shorter than the helpers list passed in.
                if (helper == null || helper.hunterId == null || !helper.isIndependent()) continue;
                helper.reservePublicContract(player.getUUID(), gate.getUUID(), until);
                CompoundTag row = new CompoundTag();
                row.putUUID("id", helper.hunterId);
                rows.add(row);
            }
        }
        data.put("hs_gate_pending_helpers", rows);
        // Reservations change the saved profiles, so the data is marked dirty for saving; with no
        // overworld nothing is saved here.
        if (profiles != null) profiles.setDirty();
    }

    /**
     * Confirms that the pending public party for this gate has not expired and
     * that every helper in it is still independent, available and reserved for
     * this player and gate. Clears the pending party when that is no longer so.
     */
    private static boolean hasPendingPublicParty(ServerPlayer player, Entity gate) {
        if (player == null || gate == null) return false;
        CompoundTag data = player.getPersistentData();
        if (!data.hasUUID("hs_gate_pending_gate")
                || !gate.getUUID().equals(data.getUUID("hs_gate_pending_gate"))) {
            return false;
        }

        long now = player.serverLevel().getGameTime();
        long created = data.getLong("hs_gate_pending_created");
        long ttl = data.getBoolean("hs_gate_pending_remote") ? 12000L : 1200L;
        // A created time of 0 is treated as unknown and never expires by time; with a creation at
        // tick 1000 and a local TTL, the party expires after tick 2200.
        if (created > 0L && now - created > ttl) {
            clearPendingPublicParty(player);
            return false;
        }

        ListTag rows = data.getList("hs_gate_pending_helpers", 10);
        // An empty roster does not count as a pending party.
        if (rows.isEmpty()) return false;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData profiles = overworld == null ? null : HunterSocietySavedData.get(overworld);
        if (profiles == null) return false;

        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("id")) {
                clearPendingPublicParty(player);
                return false;
            }
            SocietyHunterProfile helper = profiles.getHunterProfile(row.getUUID("id"));
            // One helper that is gone, unavailable, expired or reserved for a different player or
            // gate invalidates the whole party.
            if (helper == null || !helper.isIndependent()
                    || !helper.isAvailable()
                    || !helper.hasActivePublicContractReservation(now)
                    || !helper.publicContractReservationMatches(player.getUUID(), gate.getUUID())) {
                clearPendingPublicParty(player);
                return false;
            }
        }
        return true;
    }

    /**
     * Ids with no profile are silently dropped; unlike hasPendingPublicParty, nothing here checks
     * availability or reservation.
     */
    private static List<SocietyHunterProfile> loadPendingPublicHelpers(ServerPlayer player, HunterSocietySavedData profiles) {
        if (player == null || profiles == null) return List.of();
        List<SocietyHunterProfile> result = new ArrayList<>();
        ListTag rows = player.getPersistentData().getList("hs_gate_pending_helpers", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("id")) continue;
            SocietyHunterProfile helper = profiles.getHunterProfile(row.getUUID("id"));
            if (helper != null) result.add(helper);
        }
        return result;
    }

    private static void clearPendingPublicParty(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        UUID pendingGateId = data.hasUUID("hs_gate_pending_gate") ? data.getUUID("hs_gate_pending_gate") : null;
        ListTag rows = data.getList("hs_gate_pending_helpers", 10);
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData profiles = overworld == null ? null : HunterSocietySavedData.get(overworld);
        boolean changed = false;
        // Only reservations still matching this player and the pending gate are released, so a
        // helper already reserved by someone else is left alone.
        if (profiles != null && pendingGateId != null) {
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(i);
                if (!row.hasUUID("id")) continue;
                SocietyHunterProfile helper = profiles.getHunterProfile(row.getUUID("id"));
                if (helper != null
                        && helper.publicContractReservationMatches(player.getUUID(), pendingGateId)) {
                    helper.clearPublicContractReservation();
                    changed = true;
                }
            }
        }
        if (changed && profiles != null) profiles.setDirty();
        // Player keys are removed even when no profile data could be reached.
        data.remove("hs_gate_pending_gate");
        data.remove("hs_gate_pending_helpers");
        data.remove("hs_gate_pending_created");
        data.remove("hs_gate_pending_remote");
    }

    private static double distanceFromRaidOriginSqr(ServerPlayer player, CompoundTag data) {
        // Missing input gives Double.MAX_VALUE so any distance limit treats it as out of range;
        // absent origin keys read as 0.
        if (player == null || data == null) return Double.MAX_VALUE;
        double dx = player.getX() - data.getDouble("hs_active_gate_origin_x");
        double dy = player.getY() - data.getDouble("hs_active_gate_origin_y");
        double dz = player.getZ() - data.getDouble("hs_active_gate_origin_z");
        return dx * dx + dy * dy + dz * dz;
    }

    private static List<SocietyHunterProfile> selectIndependentHelpers(
            HunterSocietySavedData data, int gateRank, long playerPower, int slots, long now) {
        if (data == null || slots <= 0) return List.of();
        List<SocietyHunterProfile> candidates = new ArrayList<>();
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.isAvailableForPublicContract(now)) continue;
            int rank = HunterProgressionRules.rankScore(profile.rank);
            // Rank filters: rank-6-and-up gates accept only rank 6 or higher, rank 6 hunters skip
            // gates of rank 3 or lower, and up to rank 6 a hunter may be at most one rank below
            // the gate.
            if (gateRank >= 6 && rank < 6) continue;
            if (rank == 6 && gateRank <= 3) continue;
            if (gateRank <= 6 && rank < gateRank - 1) continue;
            candidates.add(profile);
        }
        // Candidates are sorted by suitability, then by power from highest down, with power
        // floored at 1.
        candidates.sort(Comparator
                .comparingInt((SocietyHunterProfile p) -> profileSuitability(p, gateRank))
                .thenComparing(Comparator.comparingLong((SocietyHunterProfile p) -> Math.max(1L, p.power)).reversed()));

        List<SocietyHunterProfile> selected = new ArrayList<>();
        Set<String> usedClasses = new HashSet<>();
        // Player and helper power are floored at 1 so zero or negative values still count toward
        // the total.
        long partyPower = Math.max(1L, playerPower);
        long requiredPower = HunterProgressionRules.gateTeamPower(gateRank);
        while (selected.size() < slots && !candidates.isEmpty()) {
            SocietyHunterProfile best = null;
            int bestScore = Integer.MAX_VALUE;
            for (SocietyHunterProfile candidate : candidates) {
                String className = normalizeClass(candidate.hunterClass);
                // Suitability is weighted by 10, so a repeated class (+7) or an unused Healer or
                // Tanker (-5) only decides between close candidates; ties keep the earlier,
                // stronger candidate.
                int classPenalty = usedClasses.contains(className) ? 7 : 0;
                int supportBonus = (className.equals("Healer") || className.equals("Tanker")) && !usedClasses.contains(className) ? -5 : 0;
                int score = profileSuitability(candidate, gateRank) * 10 + classPenalty + supportBonus;
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best == null) break;
            candidates.remove(best);
            selected.add(best);
            usedClasses.add(normalizeClass(best.hunterClass));
            partyPower += Math.max(1L, best.power);
            // Selection stops early once both the helper minimum and the scaled power target are
            // met, so fewer than slots may be returned.
            if (selected.size() >= minimumIndependentHelpers(gateRank)
                    && partyPower >= Math.round(requiredPower * playerTeamPowerRatio(gateRank))) {
                break;
            }
        }
        return selected;
    }

    /**
     * Uses the same rank filters as selectIndependentHelpers, so the count matches the candidate
     * pool before ranking.
     */
    private static int countAvailableIndependent(HunterSocietySavedData data, int gateRank, long now) {
        if (data == null) return 0;
        int count = 0;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.isAvailableForPublicContract(now)) continue;
            int rank = HunterProgressionRules.rankScore(profile.rank);
            if (gateRank >= 6 && rank < 6) continue;
            if (rank == 6 && gateRank <= 3) continue;
            if (gateRank <= 6 && rank < gateRank - 1) continue;
            count++;
        }
        return count;
    }

    /**
     * Ranks outside the table after clampRank fall to the default of 8 helpers.
     */
    private static int minimumIndependentHelpers(int gateRank) {
        switch (clampRank(gateRank)) {
            case 1:
            case 2:
                return 2;
            case 3:
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            default:
                return 8;
        }
    }

    private static int minimumGuildHelpers(int gateRank) {
        switch (clampRank(gateRank)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 1;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            default:
                return 8;
        }
    }

    /**
     * The search limit is always at least minimumIndependentHelpers for the same rank, so a full
     * search can reach the minimum.
     */
    private static int helperSearchLimit(int gateRank) {
        switch (clampRank(gateRank)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 4;
            case 6:
                return 9;
            case 7:
                return 10;
            case 8:
                return 12;
            default:
                return 14;
        }
    }

}
