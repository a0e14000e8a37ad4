/*
 * Runs guild operations at Gate entities. It builds nearby-gate views, deploys NPC teams and
 * assigned online players to raids, recalls and completes those deployments, and claims,
 * transfers, releases and runs mining rights. Mining state is kept as GateMiningOperation records
 * in HunterSocietySavedData, and the gate's persistent NBT is a mirror that syncGateFromOperation
 * rewrites. Gates owned only through older NBT keys are turned into records on read by
 * persistentOperation. advanceMiningOperation catches up elapsed time in fixed cycles, bills the
 * guild treasury, deposits crystals, and can end a session. Ending a session goes through
 * finishMiningSession and then releaseMiningCrew, which resets hunter statuses. Player actions
 * return the message to show.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GateMiningOperation;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.EconomyBalance;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.guild.GuildProgressionRules;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.hunter.HunterLifeSimulation;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.HunterStateManager;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.notification.HunterSocietyNotificationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

/**
 * Only static members; the private constructor below keeps the class from being instantiated.
 */
public final class GateOperationsManager {
    /**
     * Keys in the gate entity's persistent NBT. syncGateFromOperation writes them from the saved
     * record and clearOwnership removes them. When no record exists, the views and legacy paths
     * read them directly.
     */
    private static final String OWNED = "hs_gate_owned";
    private static final String OWNER_ID = "hs_gate_owner_id";
    private static final String OWNER_NAME = "hs_gate_owner_name";
    private static final String MINING = "hs_gate_mining";
    private static final String RESERVE = "hs_gate_crystal_reserve";
    private static final String STORED = "hs_gate_crystal_stored";
    private static final String LAST_MINE = "hs_gate_last_mine_tick";
    private static final String CLAIMED_AT = "hs_gate_claimed_at";
    private static final String MINING_CREW = "hs_gate_mining_crew";
    private static final String MINING_TEAM_ID = "hs_gate_mining_team_id";
    private static final String MINING_TEAM_NAME = "hs_gate_mining_team_name";
    private static final String MINING_START_CYCLE = "hs_gate_mining_start_cycle";
    private static final String MINING_SESSION_CRYSTALS = "hs_gate_mining_session_crystals";
    private static final String MINING_SESSION_ACCIDENTS = "hs_gate_mining_session_accidents";
    /**
     * The player's bounding box is inflated by this many blocks on every side, so the scan covers
     * a cube rather than a sphere. A gate near a corner can report a distance above 512.
     */
    private static final double SCAN_RADIUS = 512.0D;
    /**
     * Length of one mining cycle. At 20 ticks per second this is five minutes, which matches the
     * "cost / 5 min" wording shown when mining starts.
     */
    private static final long MINING_INTERVAL_TICKS = 6000L;
    /**
     * End-time offset for deployments that include online players, used instead of the rank-based
     * duration. It is one hour at 20 ticks per second.
     */
    private static final long PLAYER_LED_DEPLOYMENT_HOLD_TICKS = 72000L;

    private GateOperationsManager() {
    }

    /**
     * Read-only snapshot of one gate for display. Each mining field comes from the saved operation
     * when one exists, otherwise from the gate's NBT mirror. Missing names are passed as empty
     * strings, never null.
     */
    public record GateView(UUID id, BlockPos pos, String label, String dungeonTranslationKey,
            boolean redGate, int rank, double distance, boolean owned, boolean ownedByGuild,
            String ownerName, boolean mining, int crystalReserve, int crystalStored,
            int miningCrew, String miningTeamId, String miningTeamName,
            long miningRemainingTicks, long claimCost, long operatingCost,
            boolean occupied, String occupiedGuildName, String occupiedPartyType, boolean reserved,
            String assignedGuildName) {
    }

    /**
     * Returns an empty list when any argument is null. Owned gates are advanced while the list is
     * built, so opening the view can itself run overdue mining cycles, charge the treasury and
     * move crystals.
     */
    public static List<GateView> nearbyGates(ServerPlayer player, GuildData guild, GuildSavedData slrData) {
        if (player == null || guild == null || slrData == null) {
            return List.of();
        }
        ServerLevel level = player.serverLevel();
        AABB area = player.getBoundingBox().inflate(SCAN_RADIUS);
        List<Entity> entities = level.getEntitiesOfClass(Entity.class, area, GuildGateHelper::isDeployableGate);
        List<GateView> result = new ArrayList<>();
        for (Entity gate : entities) {
            if (gate == null || gate.isRemoved()) {
                continue;
            }
            // Migration is enabled here, so a gate that carries only the legacy owned flag gets a
            // saved record created as a side effect of being listed.
            GateMiningOperation operation = persistentOperation(gate, true);
            if (operation != null) {
                // Advance before reading so reserve, stored count and remaining ticks reflect the
                // time elapsed since the last cycle, not stale values.
                advanceMiningOperation(level.getServer(), operation, level.getGameTime());
                syncGateFromOperation(gate, operation);
                ensureGateReservation(gate, operation);
            }
            CompoundTag data = gate.getPersistentData();
            // A gate counts as owned if it has a saved record or still carries the legacy NBT
            // flag. Ownership by the viewer's guild also requires the owner id to match.
            boolean customOwned = operation != null || data.getBoolean(OWNED);
            UUID ownerId = operation == null ? parseUuid(data.getString(OWNER_ID)) : operation.guildId;
            boolean ownedByGuild = customOwned && guild.id.equals(ownerId);
            boolean occupied = GateEntryManager.isOccupied(gate);
            boolean reserved = GuildGateHelper.isGateReserved(gate);
            GuildData assignedGuild = GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString());
            // Fallback order for the occupying party's name: the staged party's guild name, then
            // the party owner's name, then the name of any guild whose deployment targets this
            // gate.
            String occupiedGuildName = data.getString("hs_raid_party_guild_name");
            if (occupiedGuildName.isBlank()) {
                occupiedGuildName = data.getString("hs_raid_party_owner_name");
            }
            if (occupiedGuildName.isBlank() && assignedGuild != null) {
                occupiedGuildName = assignedGuild.name;
            }
            // A saved rank is clamped before use. Without a record, the rank comes straight from
            // the compatibility layer.
            int rank = operation == null ? DungeonExpansionCompatibility.gateRank(gate)
                    : clampRank(operation.gateRank);
            DungeonExpansionCompatibility.GateInfo dungeonInfo = DungeonExpansionCompatibility.gateInfo(gate);
            String label = operation == null ? GuildGateHelper.gateLabel(gate) : operation.gateName;
            // A missing label becomes the rank label followed by "-Rank Gate", the same fallback
            // used throughout this class.
            if (label == null || label.isBlank()) {
                label = DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate";
            }
            BlockPos pos = gate.blockPosition();
            boolean mining = operation == null ? data.getBoolean(MINING) : operation.active;
            int reserve = operation == null ? Math.max(0, data.getInt(RESERVE))
                    : Math.max(0, operation.reserve);
            int stored = operation == null ? Math.max(0, data.getInt(STORED))
                    : Math.max(0, operation.stored);
            int miningCrew = operation == null ? miningCrewSize(data) : operation.crewIds.size();
            String teamId = operation == null ? data.getString(MINING_TEAM_ID)
                    : operation.teamId == null ? "" : operation.teamId.toString();
            String teamName = operation == null ? data.getString(MINING_TEAM_NAME)
                    : operation.teamName;
            String ownerName = operation == null ? data.getString(OWNER_NAME) : operation.guildName;
            // The two overloads differ: the record version also returns zero once the reserve is
            // empty, while the NBT version only checks the mining flag.
            long remaining = operation == null
                    ? remainingMiningTicks(data, level.getGameTime())
                    : remainingMiningTicks(operation, level.getGameTime());
            result.add(new GateView(gate.getUUID(), pos, label, dungeonInfo.dungeonTranslationKey(),
                    dungeonInfo.redGate(),
                    rank, Math.sqrt(player.distanceToSqr(gate)), customOwned, ownedByGuild,
                    ownerName == null ? "" : ownerName, mining, reserve, stored, miningCrew, teamId,
                    teamName == null ? "" : teamName, remaining, claimCost(rank),
                    miningOperatingCost(rank,
                            miningCrew > 0 ? miningCrew : miningTeamMinimumForRank(rank)),
                    occupied, occupiedGuildName,
                    GateEntryManager.occupiedPartyType(gate), reserved,
                    assignedGuild == null ? "" : assignedGuild.name));
        }
        // Nearest gate first.
        result.sort(Comparator.comparingDouble(GateView::distance));
        return result;
    }

    /**
     * Every check returns a message and stops, so the deployment is created only after all checks
     * pass. The order matters: team validity, member availability, gate state, ownership and
     * reservations, headcount, then power.
     */
    public static String deploy(ServerPlayer player, GuildData guild, String gateKey, String teamKey, GuildSavedData slrData) {
        if (!canOperate(player, guild)) {
            return "Guild Master access required.";
        }
        UUID gateId = parseUuid(gateKey);
        UUID teamId = parseUuid(teamKey);
        if (gateId == null || teamId == null) {
            return "Gate or team identifier is invalid.";
        }
        GuildTeam team = guild.getTeam(teamId);
        if (team == null) {
            return "Team not found.";
        }
        // Pruning runs before the team's member list is read, so every later check sees the pruned
        // list.
        guild.pruneTeamMembers();
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Team is already on an operation.";
        }
        // Society data can be null if the overworld is unavailable. Profile availability and all
        // rank and power checks below are then skipped, leaving only headcount and gate-state
        // checks.
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        // Real players whose society profile places them in this guild and team and who are not
        // already inside a gate. They count toward headcount and power.
        List<ServerPlayer> onlineTeamPlayers = onlinePlayersAssignedToTeam(player.getServer(), societyData, guild,
                team);
        // A team with no NPC hunters can still deploy if at least one assigned player is online.
        if (team.memberIds.isEmpty() && onlineTeamPlayers.isEmpty()) {
            return "Team has no available members.";
        }
        // Each NPC hunter must exist in the guild, have an idle or blank status, and, if profiled,
        // be available. One busy hunter blocks the whole team.
        for (UUID hunterId : team.memberIds) {
            GuildHunter hunter = guild.getHunter(hunterId);
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(hunterId);
            if (hunter == null || isBusy(hunter) || (profile != null && !profile.isAvailable())) {
                return "All Hunters must be idle before deploying.";
            }
        }
        ServerLevel level = player.serverLevel();
        Entity gate = GuildGateHelper.findGate(level, gateId);
        if (gate == null) {
            return "That Gate is no longer available.";
        }
        if (GateEntryManager.isOccupied(gate)) {
            return "That Gate is already occupied by another raid party.";
        }
        // Gates with mining rights are handled only through the mining actions, never by raid
        // deployment.
        if (isOwnedGate(gate)) {
            return "Owned Gates are managed through Mining Rights instead of raid deployment.";
        }
        String gateUuid = gateId.toString();
        GuildData raidingGuild = GuildGateHelper.findGuildRaidingGate(slrData, gateUuid);
        if (raidingGuild != null) {
            return "That Gate is already assigned to " + raidingGuild.name + ".";
        }
        if (GuildGateHelper.isGateReserved(gate)) {
            return "That Gate is reserved by " + GuildGateHelper.reservedGuildName(gate) + ".";
        }
        if (GuildGateHelper.isGateInteracted(gate)) {
            return "That Gate has already been interacted with.";
        }
        // A separate reservation kept by the Dungeon Expansion compatibility layer. The message
        // names the holder when one is known.
        if (!DungeonExpansionCompatibility.reservationAllows(player, gate)) {
            String holder = DungeonExpansionCompatibility.reservationHolderName(gate);
            return holder == null || holder.isBlank()
                    ? "That Dungeon Expansion Gate is reserved by another Hunter."
                    : "That Dungeon Expansion Gate is reserved by " + holder + ".";
        }
        // Also rejects a second team of this same guild targeting the gate, regardless of what the
        // raiding-guild lookup above found.
        for (GuildDeployment deployment : guild.deployments) {
            if (gateUuid.equals(deployment.gateEntityUUID)) {
                return "Another team is already assigned to that Gate.";
            }
        }
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        // Minimum headcount by gate rank: 3 for ranks 1 and 2, 4 for ranks 3 and 4, and 5 for
        // everything higher.
        int minimumTeam = switch (rank) {
            case 1, 2 -> 3;
            case 3, 4 -> 4;
            default -> 5;
        };
        // NPC hunters and online assigned players are summed. For example, a rank 4 gate with 2
        // hunters and 2 online players reaches 4 and passes.
        int deploymentHeadcount = team.memberIds.size() + onlineTeamPlayers.size();
        if (deploymentHeadcount < minimumTeam) {
            return DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gates require at least "
                    + minimumTeam
                    + " available team members. Online real players assigned to the Team count toward this requirement.";
        }
        if (societyData != null) {
            long teamPower = 0L;
            for (UUID hunterId : team.memberIds) {
                GuildHunter hunter = guild.getHunter(hunterId);
                SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
                if (hunter == null || profile == null) {
                    continue;
                }
                // Hunter rank is clamped to 1 through 6. Hunters without a guild entry or profile
                // are skipped, so they face no rank limits and add no power.
                int hunterRank = Math.max(1, Math.min(6, hunter.rankScore()));
                // For gates of rank 6 and up, every profiled NPC hunter must be rank 6.
                if (rank >= 6 && hunterRank < 6) {
                    return DungeonExpansionCompatibility.rankLabel(rank)
                            + "-Rank Gates require S-Rank Hunters for NPC deployment.";
                }
                // On gates up to rank 6, a hunter may be at most one rank below the gate. A rank 5
                // gate accepts a rank 4 hunter and rejects a rank 3 one.
                if (rank <= 6 && hunterRank < rank - 1) {
                    return hunter.name + " is too far below this Gate's rank.";
                }
                // Rank 6 hunters are refused on gates of rank 3 or lower, even though they would
                // pass the power check.
                if (hunterRank == 6 && rank <= 3) {
                    return "S-Rank Hunters are not routinely assigned to E/D/C-Rank Gates.";
                }
                // Each profiled hunter adds at least 1 power, even when the stored power is zero
                // or negative.
                teamPower += Math.max(1L, profile.power);
            }
            for (ServerPlayer teamPlayer : onlineTeamPlayers) {
                teamPower += GateEntryManager.estimatedPlayerPower(teamPlayer);
            }
            // The team must reach the target power times a rank-dependent ratio, rounded. If the
            // target for a rank 3 gate were 10,000, the team would need 8,000.
            long targetPower = HunterProgressionRules.gateTeamPower(rank);
            double requiredRatio = switch (rank) {
                case 1, 2 -> 0.72D;
                case 3, 4 -> 0.80D;
                case 5 -> 0.90D;
                case 6 -> 1.05D;
                case 7 -> 1.10D;
                case 8 -> 1.16D;
                default -> 1.24D;
            };
            if (teamPower < Math.round(targetPower * requiredRatio)) {
                return "This team is underpowered for the Gate. Add stronger Hunters before deploying.";
            }
        }
        String label = GuildGateHelper.gateLabel(gate);
        if (label == null || label.isBlank()) {
            label = DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate";
        }
        long now = level.getGameTime();
        // NPC-only teams finish after the rank's duration table; for example, a rank 2 deployment
        // at tick 1,000 ends at 7,000. With any online player, the end time is the fixed one-hour
        // hold.
        long deploymentEnd = onlineTeamPlayers.isEmpty()
                ? now + deploymentDurationTicks(rank)
                : now + PLAYER_LED_DEPLOYMENT_HOLD_TICKS;
        // Each deployment gets a fresh random id, which is the key that recall later takes. The XP
        // reward is fixed from the rank table.
        GuildDeployment deployment = new GuildDeployment(UUID.randomUUID(), team.id, team.name, label, rank,
                gateUuid, deploymentEnd, deploymentXpForRank(rank));
        guild.deployments.add(deployment);
        // These status changes are what isBusy and profile availability check, so the team cannot
        // be deployed or sent mining again until recall or completion resets them.
        for (UUID hunterId : team.memberIds) {
            GuildHunter hunter = guild.getHunter(hunterId);
            if (hunter != null) {
                hunter.status = "deployed";
            }
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(hunterId);
            if (profile != null) {
                profile.operationalState = HunterOperationalState.RAIDING;
            }
        }
        // The gate is reserved for the guild, the compatibility reservation is claimed for the
        // acting player, and occupancy is recorded at the current tick. Recall and completion undo
        // each of these.
        GuildGateHelper.reserveGate(gate, guild);
        DungeonExpansionCompatibility.claimReservation(player, gate);
        GateEntryManager.occupyForGuildDeployment(gate, guild, team, now);
        // Staging and coordinate messages apply only when real players join; NPC-only deployments
        // skip them.
        if (!onlineTeamPlayers.isEmpty()) {
            GateEntryManager.stageGuildDeployment(gate, guild, team, societyData);
            notifyDeploymentCoordinates(player, onlineTeamPlayers, team, label, gate);
        }
        // Both saved-data stores changed (deployment list and hunter statuses), so both are marked
        // dirty.
        slrData.markDirty();
        if (societyData != null) {
            societyData.setDirty();
        }
        return team.name + " deployed to " + label + " at X " + gate.blockPosition().getX()
                + " Y " + gate.blockPosition().getY() + " Z " + gate.blockPosition().getZ()
                + (onlineTeamPlayers.isEmpty() ? "." : ". Your Team is waiting at the Gate.");
    }

    /**
     * Undoes a deployment without rewards. Hunters are set back to idle and the gate's staging,
     * reservations and, where it belongs to this guild, occupancy are cleared.
     */
    public static String recall(ServerPlayer player, GuildData guild, String deploymentKey, GuildSavedData slrData) {
        if (!canOperate(player, guild)) {
            return "Guild Master access required.";
        }
        UUID deploymentId = parseUuid(deploymentKey);
        if (deploymentId == null) {
            return "Operation not found.";
        }
        GuildDeployment deployment = null;
        // Linear search for the deployment id; an unknown id gives the same message as a malformed
        // one.
        for (GuildDeployment candidate : guild.deployments) {
            if (deploymentId.equals(candidate.id)) {
                deployment = candidate;
                break;
            }
        }
        if (deployment == null) {
            return "Operation not found.";
        }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null ? null
                : HunterSocietySavedData.get(overworld);
        // If the team has since been deleted, no hunter statuses are reset here.
        GuildTeam team = guild.getTeam(deployment.teamId);
        if (team != null) {
            for (UUID hunterId : team.memberIds) {
                GuildHunter hunter = guild.getHunter(hunterId);
                if (hunter != null) {
                    hunter.status = "idle";
                }
                SocietyHunterProfile profile = societyData == null ? null
                        : societyData.getHunterProfile(hunterId);
                if (profile != null) {
                    // The profile decides whether to return to idle. Injured hunters keep their
                    // injured state.
                    profile.releaseToIdleIfNotInjured();
                }
            }
        }
        // The gate is looked up only in the recalling player's current level. If it is not found
        // there, only the deployment record is removed.
        if (deployment.gateEntityUUID != null && !deployment.gateEntityUUID.isBlank()) {
            UUID gateId = parseUuid(deployment.gateEntityUUID);
            if (gateId != null) {
                Entity gate = GuildGateHelper.findGate(player.serverLevel(), gateId);
                if (gate != null) {
                    GateEntryManager.clearGuildDeploymentStaging(gate);
                    GuildGateHelper.clearReservation(gate);
                    DungeonExpansionCompatibility.releaseReservation(gate);
                    // Occupancy is released only when it is a guild deployment owned by this
                    // guild, so another party's occupancy is left in place.
                    if ("GUILD_DEPLOYMENT".equalsIgnoreCase(GateEntryManager.occupiedPartyType(gate))
                            && guild.id.equals(GateEntryManager.occupiedGuildId(gate))) {
                        GateEntryManager.releaseGateForReentry(gate);
                    }
                }
            }
        }
        // The deployment is removed even if the gate could not be found or its id did not parse.
        guild.deployments.remove(deployment);
        slrData.markDirty();
        if (societyData != null) {
            societyData.setDirty();
        }
        return "Team recalled. No raid reward granted.";
    }

    /**
     * Completion path used while the gate entity still exists. Occupancy data is read first,
     * because clearing the staging and occupancy below erases it.
     */
    public static void completeDeploymentForGate(Entity gate, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (gate == null || slrData == null) {
            return;
        }
        UUID guildId = GateEntryManager.occupiedGuildId(gate);
        // Copied because the occupancy list is about to be cleared; the copy serves as the member
        // list when the team no longer exists.
        List<UUID> memberIds = new ArrayList<>(GateEntryManager.occupiedHunterIds(gate));
        // Any player-assistance reward is paid before the deployment is completed and the
        // occupancy cleared, since it reads the party owner from the gate's NBT.
        rewardExternalPlayerAssistance(gate, guildId, societyData);
        GateEntryManager.clearGuildDeploymentStaging(gate);
        completeDeploymentResult(gate.getUUID(), DungeonExpansionCompatibility.gateRank(gate), guildId,
                memberIds, gate.level().getGameTime(), slrData, societyData);
        GuildGateHelper.clearReservation(gate);
        DungeonExpansionCompatibility.releaseReservation(gate);
        GateEntryManager.clearRaidOccupancy(gate);
    }

    /**
     * Completion path used when the gate entity is gone, using values saved earlier. A null member
     * list becomes empty, and the rank is clamped.
     */
    public static void completeDeploymentForGateFallback(UUID gateId, int gateRank, UUID guildId,
            List<UUID> memberIds, long gameTime, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (gateId == null || slrData == null) {
            return;
        }
        completeDeploymentResult(gateId, clampRank(gateRank), guildId,
                memberIds == null ? List.of() : memberIds, gameTime, slrData, societyData);
    }

    /**
     * Shared success handling for both completion paths. It finds the guild by id, or by which
     * guild is raiding the gate when no id was recorded, then applies raid results and removes the
     * deployment. If no guild or deployment is found, nothing changes.
     */
    private static void completeDeploymentResult(UUID gateId, int fallbackGateRank, UUID guildId,
            List<UUID> fallbackMembers, long gameTime, GuildSavedData slrData,
            HunterSocietySavedData societyData) {
        GuildData guild = guildId == null ? GuildGateHelper.findGuildRaidingGate(slrData, gateId.toString())
                : slrData.getGuild(guildId);
        if (guild == null) {
            return;
        }
        GuildDeployment deployment = null;
        // Iterates over a copy and takes the first deployment aimed at this gate.
        for (GuildDeployment candidate : new ArrayList<>(guild.deployments)) {
            if (candidate != null && gateId.toString().equals(candidate.gateEntityUUID)) {
                deployment = candidate;
                break;
            }
        }
        if (deployment == null) {
            return;
        }
        GuildTeam team = guild.getTeam(deployment.teamId);
        // Current team membership wins over the recorded members, so hunters who joined the team
        // during the raid are credited and reset too.
        List<UUID> memberIds = team == null ? new ArrayList<>(fallbackMembers)
                : new ArrayList<>(team.memberIds);
        // The rank stored in the deployment wins. The fallback rank is used only when that rank is
        // zero or negative.
        int gateRank = clampRank(deployment.gateRank > 0 ? deployment.gateRank : fallbackGateRank);
        if (societyData != null && !memberIds.isEmpty()) {
            // Seeded from gate id, guild id and game time, so the same completion inputs always
            // produce the same random results.
            Random random = new Random(gateId.getMostSignificantBits()
                    ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 17)
                    ^ gameTime);
            // Raid outcomes for the members are recorded with the success flag set; injuries or
            // deaths from that call are counted in the record below.
            HunterLifeSimulation.recordRaidProfiles(memberIds, societyData, gateRank, true, random, false);
            SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);
            if (guildProfile != null) {
                List<GuildHunter> members = new ArrayList<>();
                for (UUID hunterId : memberIds) {
                    GuildHunter hunter = guild.getHunter(hunterId);
                    if (hunter != null) {
                        members.add(hunter);
                    }
                }
                // Medical cost for the surviving guild members is charged as a mandatory expense
                // before income is added.
                long medical = GuildEconomyRules.medicalCost(societyData, members);
                if (medical > 0L) {
                    GuildEconomyRules.spendMandatory(guildProfile, medical,
                            GuildEconomyRules.ExpenseKind.MEDICAL);
                }
                guildProfile.successfulRaids += 1L;
                if (gateRank >= 5) {
                    guildProfile.eliteRaidSuccesses += 1L;
                }
                // Reputation rises by 2 for rank 5 and higher and by 1 otherwise, capped at 100. A
                // guild at 99 that clears a rank 6 gate ends at 100.
                guildProfile.reputation = Math.min(100, guildProfile.reputation + (gateRank >= 5 ? 2 : 1));
                guildProfile.raidFailureStreak = 0;
                guildProfile.lastOutcome = "player_assisted_deployment_success";
                // For rank 5 and higher there is a 30 percent chance of one recovery day;
                // otherwise the value is reset to zero.
                guildProfile.recoveryDaysRemaining = gateRank >= 5 && random.nextDouble() < 0.30D ? 1 : 0;
                // At least 50 XP is awarded even when the deployment's reward is lower.
                GuildProgressionRules.awardRaidXp(guild, guildProfile, Math.max(50L, deployment.xpReward), gateRank);
                GuildEconomyRules.addIncome(guildProfile,
                        GuildEconomyRules.raidGrossIncome(gateRank, guildProfile.strategy, random),
                        GuildEconomyRules.IncomeKind.RAID);
            }
        }
        // Only hunters whose status is deployed or hs_gate_raid are set back to idle, so a hunter
        // who moved on to another status keeps it.
        for (UUID hunterId : memberIds) {
            GuildHunter hunter = guild.getHunter(hunterId);
            if (hunter != null && ("deployed".equalsIgnoreCase(hunter.status)
                    || "hs_gate_raid".equalsIgnoreCase(hunter.status))) {
                hunter.status = "idle";
            }
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(hunterId);
            if (profile != null) {
                profile.releaseToIdleIfNotInjured();
            }
        }
        // The operation record is written only when society data exists. A dead member counts as a
        // death and not also as an injury.
        if (societyData != null) {
            GuildOperationRecord record = new GuildOperationRecord();
            record.guildId = guild.id;
            record.teamId = team == null ? deployment.teamId : team.id;
            record.gateId = gateId;
            record.guildName = guild.name == null ? "Guild" : guild.name;
            record.teamName = team == null ? (deployment.teamName == null ? "Team" : deployment.teamName) : team.name;
            record.gateName = deployment.gateLabel == null
                    ? DungeonExpansionCompatibility.rankLabel(gateRank) + "-Rank Gate"
                    : deployment.gateLabel;
            record.type = "RAID";
            record.outcome = "SUCCESS";
            record.gateRank = gateRank;
            record.cycle = societyData.getSimulationCycle();
            record.xp = Math.max(0L, deployment.xpReward);
            record.playerAssisted = true;
            int injuries = 0;
            int deaths = 0;
            for (UUID hunterId : memberIds) {
                SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
                if (hp == null) {
                    continue;
                }
                if (hp.status == HunterLifeStatus.DEAD) {
                    deaths++;
                } else if (hp.injuryDaysRemaining > 0
                        || hp.status == HunterLifeStatus.INJURED) {
                    injuries++;
                }
            }
            record.injuries = injuries;
            record.deaths = deaths;
            record.note = "Live Gate deployment";
            societyData.recordOperation(record);
        }
        // Removal and the clear count happen even without society data, so the deployment is
        // always closed once found.
        guild.deployments.remove(deployment);
        guild.totalClears++;
        slrData.markDirty();
        if (societyData != null) {
            societyData.setDirty();
        }
    }

    /**
     * Claiming charges the treasury at once. Every gate-state check runs before the spend, so a
     * failed check costs nothing.
     */
    public static String claim(ServerPlayer player, GuildData guild, String gateKey, GuildSavedData slrData) {
        if (!canOperate(player, guild)) {
            return "Guild Master access required.";
        }
        UUID gateId = parseUuid(gateKey);
        if (gateId == null) {
            return "Gate not found.";
        }
        Entity gate = GuildGateHelper.findGate(player.serverLevel(), gateId);
        if (gate == null) {
            return "That Gate is no longer available.";
        }
        if (GateEntryManager.isOccupied(gate)) {
            return "A raid party is currently inside this Gate.";
        }
        // Both owned cases are refused, with the message telling whether the caller's guild or
        // another guild holds the rights.
        if (isOwnedGate(gate)) {
            return isOwnedBy(gate, guild) ? "Your guild already owns the mining rights to this Gate."
                    : "That Gate is already owned by another guild.";
        }
        if (GuildGateHelper.isGateInteracted(gate)) {
            return "That Gate has already been interacted with.";
        }
        String gateUuid = gateId.toString();
        GuildData raidingGuild = GuildGateHelper.findGuildRaidingGate(slrData, gateUuid);
        if (raidingGuild != null) {
            return "That Gate is already assigned to " + raidingGuild.name + ".";
        }
        if (GuildGateHelper.isGateReserved(gate)) {
            return "That Gate is already reserved.";
        }
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        long cost = claimCost(rank);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(player.serverLevel());
        // The spend is the last check. If it fails, nothing has been created or reserved yet.
        if (!GuildTreasuryManager.spend(guild, cost, societyData,
                GuildTreasuryManager.FlowKind.OPERATIONS)) {
            return "Guild Treasury needs " + cost + " Gold to secure these mining rights.";
        }
        long now = player.serverLevel().getGameTime();
        String gateName = GuildGateHelper.gateLabel(gate);
        if (gateName == null || gateName.isBlank()) {
            gateName = DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate";
        }
        // A new claim starts inactive with a full reserve and nothing stored. lastMineTick is now,
        // so no cycles are counted for time before the claim.
        GateMiningOperation operation = new GateMiningOperation(gate.getUUID());
        operation.guildId = guild.id;
        operation.guildName = guild.name == null ? "Guild" : guild.name;
        operation.gateName = gateName;
        operation.gateRank = rank;
        operation.x = gate.blockPosition().getX();
        operation.y = gate.blockPosition().getY();
        operation.z = gate.blockPosition().getZ();
        operation.active = false;
        operation.reserve = reserveForRank(rank);
        operation.stored = 0;
        operation.claimedAtTick = now;
        operation.lastMineTick = now;
        // The record is saved first, then mirrored into the gate's NBT and the gate reserved for
        // the guild, so isOwnedGate sees the gate as owned at once.
        societyData.putGateMiningOperation(operation);
        syncGateFromOperation(gate, operation);
        GuildGateHelper.reserveGate(gate, guild);
        return "Mining rights secured for " + gateName + ".";
    }

    /**
     * NPC-guild version of claim. It runs the same gate checks but returns false silently instead
     * of a message and never checks manager access.
     */
    public static boolean claimForNpc(MinecraftServer server, GuildData guild, SocietyGuildProfile profile, Entity gate) {
        if (server == null || guild == null || profile == null || gate == null || gate.isRemoved()
                || !(gate.level() instanceof ServerLevel level)) {
            return false;
        }
        // Occupied, already owned or already used gates are refused in one check.
        if (GateEntryManager.isOccupied(gate) || isOwnedGate(gate)
                || GuildGateHelper.isGateInteracted(gate)) {
            return false;
        }
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        if (GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString()) != null) {
            return false;
        }
        if (GuildGateHelper.isGateReserved(gate)) {
            return false;
        }
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        long cost = claimCost(rank);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        // Affordability is checked before the record is built, and the spend below can still fail;
        // either way false is returned with nothing saved.
        if (!GuildTreasuryManager.canSpend(guild, cost, societyData)) {
            return false;
        }

        GateMiningOperation operation = new GateMiningOperation(gate.getUUID());
        operation.guildId = guild.id;
        operation.guildName = guild.name == null ? "Guild" : guild.name;
        String gateName = GuildGateHelper.gateLabel(gate);
        operation.gateName = gateName == null || gateName.isBlank()
                ? DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate" : gateName;
        operation.gateRank = rank;
        operation.x = gate.blockPosition().getX();
        operation.y = gate.blockPosition().getY();
        operation.z = gate.blockPosition().getZ();

        operation.reserve = reserveForRank(rank);
        operation.claimedAtTick = level.getGameTime();
        operation.lastMineTick = level.getGameTime();
        if (!GuildTreasuryManager.spend(guild, cost, societyData,
                GuildTreasuryManager.FlowKind.OPERATIONS)) {
            return false;
        }
        societyData.putGateMiningOperation(operation);
        syncGateFromOperation(gate, operation);
        GuildGateHelper.reserveGate(gate, guild);
        societyData.setDirty();
        return true;
    }

    /**
     * Rights can move only while mining is stopped, no crystals wait to be collected and no crew
     * is assigned, so no hunters or items are left behind.
     */
    public static boolean canTransferRights(GateMiningOperation operation) {
        return operation != null && !operation.active && operation.stored <= 0
                && operation.crewIds.isEmpty();
    }

    /**
     * Returns "OK" on success, otherwise a message. The seller must still own the record and it
     * must pass canTransferRights.
     */
    public static String transferRights(MinecraftServer server, UUID gateId,
            GuildData seller, GuildData buyer) {
        if (server == null || gateId == null || seller == null || buyer == null) {
            return "Gate rights transfer unavailable.";
        }
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        GateMiningOperation operation = societyData.getGateMiningOperation(gateId);
        if (operation == null || operation.guildId == null || !seller.id.equals(operation.guildId)) {
            return "The selling guild no longer controls these Gate rights.";
        }
        if (!canTransferRights(operation)) {
            return "Pause mining and collect all stored crystals before transferring Gate rights.";
        }
        // The buyer gets a clean record with no billing player, team, crew or open session. The
        // next read through persistentOperation fills billing with the buyer guild's owner.
        operation.guildId = buyer.id;
        operation.guildName = buyer.name == null ? "Guild" : buyer.name;
        operation.billingPlayerId = null;
        operation.teamId = null;
        operation.teamName = "";
        operation.setCrew(List.of());
        operation.active = false;
        operation.startCycle = -1L;
        operation.sessionCrystals = 0;
        operation.sessionAccidents = 0;
        societyData.putGateMiningOperation(operation);
        // Updates the first loaded entity found with this id in any level. If none is loaded, the
        // record still changes and the mirror is refreshed later by tickPersistentMining or
        // persistentOperation.
        for (ServerLevel level : server.getAllLevels()) {
            Entity gate = level.getEntity(gateId);
            if (gate != null && !gate.isRemoved()) {
                GuildGateHelper.clearReservation(gate);
                syncGateFromOperation(gate, operation);
                GuildGateHelper.reserveGate(gate, buyer);
                break;
            }
        }
        return "OK";
    }

    /**
     * Refuses while stored crystals remain, so they are not lost when the ownership keys are
     * wiped.
     */
    public static String release(ServerPlayer player, GuildData guild, String gateKey) {
        if (!canOperate(player, guild)) {
            return "Guild Master access required.";
        }
        Entity gate = ownedGate(player.serverLevel(), guild, gateKey);
        if (gate == null) {
            return "Owned Gate not found nearby.";
        }
        GateMiningOperation operation = persistentOperation(gate, true);
        int stored = operation == null ? Math.max(0, gate.getPersistentData().getInt(STORED))
                : Math.max(0, operation.stored);
        if (stored > 0) {
            return "Collect stored Mana Crystals before releasing the Gate.";
        }
        MinecraftServer server = player.getServer();
        // With a record, the open session is recorded as paused with the note "rights_released",
        // the crew is released along with the team assignment, and the record is deleted. Legacy
        // gates release the crew listed in their NBT instead.
        if (operation != null) {
            finishMiningSession(server, operation, "rights_released");
            releaseMiningCrew(server, operation, true);
            HunterSocietySavedData.get(player.serverLevel()).removeGateMiningOperation(operation.gateId);
        } else {
            releaseLegacyMiningCrew(gate);
        }
        // All ownership keys are removed and PortalLife is set to zero before the reservation is
        // dropped.
        clearOwnership(gate);
        GuildGateHelper.clearReservation(gate);
        return "Mining rights released. The Gate will resume its normal lifetime.";
    }

    /**
     * Switches mining on or off based on the record's current flag. Starting needs a team, an
     * unspent reserve and funds for one cycle; stopping records the session and frees the crew.
     */
    public static String toggleMining(ServerPlayer player, GuildData guild, String gateKey, String teamKey) {
        if (!canOperate(player, guild)) {
            return "Guild Master access required.";
        }
        Entity gate = ownedGate(player.serverLevel(), guild, gateKey);
        if (gate == null) {
            return "Owned Gate not found nearby.";
        }
        if (GateEntryManager.isOccupied(gate)) {
            return "A raid is currently inside this Gate. Mining cannot start until the party returns.";
        }
        MinecraftServer server = player.getServer();
        ServerLevel overworld = server == null ? null : server.overworld();
        if (overworld == null) {
            return "Mining runtime unavailable.";
        }
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildSavedData currentSlrData = GuildSavedData.get(overworld);
        GateMiningOperation operation = persistentOperation(gate, true);
        if (operation == null) {
            return "Mining rights data could not be restored for this Gate.";
        }
        boolean enabled = !operation.active;
        if (enabled) {
            // Cannot start on an empty reserve; stopping is still allowed.
            if (operation.reserve <= 0) {
                return "This Gate's crystal reserve is depleted.";
            }
            // A missing or malformed team key falls back to the team used last time.
            UUID teamId = parseUuid(teamKey);
            if (teamId == null) {
                teamId = operation.teamId;
            }
            if (teamId == null) {
                return "Select a guild team before starting mining.";
            }
            guild.pruneTeamMembers();
            GuildTeam team = guild.getTeam(teamId);
            if (team == null) {
                return "Selected team was not found.";
            }
            if (guild.getDeploymentForTeam(team.id) != null) {
                return team.name + " is already deployed on a raid.";
            }
            // Minimum crew by rank: 2 for ranks 1 and 2, 3 for ranks 3 and 4, 4 for rank 5, and 5
            // for higher ranks.
            int needed = miningTeamMinimumForRank(operation.gateRank);
            if (team.memberIds.size() < needed) {
                return "Mining this Gate requires at least " + needed + " Hunters in the selected team.";
            }
            List<UUID> crewIds = new ArrayList<>();
            // The whole team becomes the crew. One missing or busy hunter rejects the start rather
            // than mining with the rest.
            for (UUID hunterId : team.memberIds) {
                GuildHunter hunter = guild.getHunter(hunterId);
                SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
                if (hunter == null) {
                    return "One of the selected team's Hunters is no longer in the guild.";
                }
                if (isBusy(hunter) || (profile != null && !profile.isAvailable())) {
                    return team.name + " is not fully available. Every Hunter in the team must be idle before mining.";
                }
                crewIds.add(hunterId);
            }
            if (crewIds.isEmpty()) {
                return "Selected team has no Hunters.";
            }
            // Only one cycle's cost must be affordable here and nothing is charged. The first
            // charge comes in advanceMiningOperation once a full interval has passed.
            long operatingCost = miningOperatingCost(operation.gateRank, crewIds.size());
            if (!GuildTreasuryManager.canSpend(guild, operatingCost, societyData)) {
                return "Guild Treasury needs " + operatingCost + " Gold to start mining (cost / 5 min).";
            }
            operation.teamId = team.id;
            operation.teamName = team.name == null ? "Team" : team.name;
            // Whoever starts mining becomes the billing player. Cycles advance only while this
            // player is online.
            operation.billingPlayerId = player.getUUID();
            operation.setCrew(crewIds);
            operation.active = true;
            // Starting resets the clock and opens a session, so finishMiningSession will record
            // this session later.
            operation.lastMineTick = overworld.getGameTime();
            operation.startCycle = societyData.getSimulationCycle();
            operation.sessionCrystals = 0;
            operation.sessionAccidents = 0;
            // Marks every crew member as mining in both stores, which makes them busy for
            // deployments and other mining starts.
            restoreMiningCrewState(currentSlrData, societyData, guild, operation);
            societyData.setDirty();
            currentSlrData.markDirty();
        } else {
            // Pausing keeps the team assignment, so the next start can omit the team key.
            finishMiningSession(server, operation, "paused");
            releaseMiningCrew(server, operation, false);
            operation.active = false;
            operation.lastMineTick = overworld.getGameTime();
            societyData.setDirty();
        }
        syncGateFromOperation(gate, operation);
        return enabled ? operation.teamName + " deployed for mining (" + operation.crewIds.size() + " Hunters)."
                : "Mining operation paused. "
                + ((operation.teamName == null || operation.teamName.isBlank()) ? "The team"
                        : operation.teamName)
                + " is available again.";
    }

    /**
     * Catches up mining first so crystals from overdue cycles are counted, then moves what storage
     * accepts.
     */
    public static String collectCrystals(ServerPlayer player, GuildData guild, String gateKey, GuildSavedData slrData) {
        if (!canOperate(player, guild)) {
            return "Guild Master access required.";
        }
        Entity gate = ownedGate(player.serverLevel(), guild, gateKey);
        if (gate == null) {
            return "Owned Gate not found nearby.";
        }
        maintainOwnedGate(gate, player.serverLevel().getGameTime());
        GateMiningOperation operation = persistentOperation(gate, true);
        if (operation == null) {
            return "Mining rights data could not be restored for this Gate.";
        }
        int stored = Math.max(0, operation.stored);
        if (stored <= 0) {
            return "No Mana Crystals are ready for collection.";
        }
        // Everything stored is offered as one stack. Whatever guild storage rejects stays stored
        // on the gate.
        ItemStack stack = new ItemStack(GuildStorageManager.crystalForRank(operation.gateRank), stored);
        int inserted = GuildStorageManager.insert(player.getServer(), guild, stack);
        operation.stored = Math.max(0, stored - inserted);
        syncGateFromOperation(gate, operation);
        HunterSocietySavedData.get(player.serverLevel()).setDirty();
        if (inserted > 0) {
            slrData.markDirty();
        }
        if (inserted <= 0) {
            return "Guild storage is full.";
        }
        return "Moved " + inserted + " overflow Mana Crystal" + (inserted == 1 ? "" : "s")
                + " into Guild Storage.";
    }

    /**
     * The NBT flag is the fast path. Otherwise the saved record is looked up without migration,
     * and finding one re-sets the flag so later calls take the fast path.
     */
    public static boolean isOwnedGate(Entity gate) {
        if (gate == null || gate.isRemoved()) {
            return false;
        }
        if (gate.getPersistentData().getBoolean(OWNED)) {
            return true;
        }
        GateMiningOperation operation = persistentOperation(gate, false);
        if (operation == null) {
            return false;
        }
        syncGateFromOperation(gate, operation);
        return true;
    }

    /**
     * When a record exists, only its guild id counts. The NBT owner id is checked only for gates
     * without a record.
     */
    public static boolean isOwnedBy(Entity gate, GuildData guild) {
        if (gate == null || guild == null || gate.isRemoved()) {
            return false;
        }
        GateMiningOperation operation = persistentOperation(gate, true);
        if (operation != null) {
            return guild.id.equals(operation.guildId);
        }
        return gate.getPersistentData().getBoolean(OWNED)
                && guild.id.toString().equals(gate.getPersistentData().getString(OWNER_ID));
    }

    /**
     * Catch-up for one gate: advance mining, refresh the NBT mirror and renew the guild
     * reservation. Gates without ownership are ignored.
     */
    public static void maintainOwnedGate(Entity gate, long gameTime) {
        if (gate == null || gate.isRemoved() || !(gate.level() instanceof ServerLevel level)) {
            return;
        }
        GateMiningOperation operation = persistentOperation(gate, true);
        if (operation == null) {
            return;
        }
        advanceMiningOperation(level.getServer(), operation, gameTime);
        syncGateFromOperation(gate, operation);
        ensureGateReservation(gate, operation);
    }

    /**
     * Advances every saved operation, whether or not its gate entity is loaded. The mirror and
     * reservation are refreshed on the first loaded entity found with the gate's id.
     */
    public static void tickPersistentMining(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        long now = overworld.getGameTime();
        for (GateMiningOperation operation : societyData.allGateMiningOperations()) {
            if (operation == null || operation.gateId == null) {
                continue;
            }
            advanceMiningOperation(server, operation, now);
            for (ServerLevel level : server.getAllLevels()) {
                Entity gate = level.getEntity(operation.gateId);
                if (gate != null && !gate.isRemoved()) {
                    syncGateFromOperation(gate, operation);
                    ensureGateReservation(gate, operation);
                    break;
                }
            }
        }
    }

    /**
     * For active operations, re-applies crew statuses from the saved records. Operations with an
     * empty crew take the team's current members. Inactive records, or those whose guild or team
     * is missing, are skipped.
     */
    public static void restorePersistentMiningAssignments(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildSavedData slrData = GuildSavedData.get(overworld);
        for (GateMiningOperation operation : societyData.allGateMiningOperations()) {
            if (operation == null || !operation.active || operation.guildId == null
                    || operation.teamId == null) {
                continue;
            }
            GuildData guild = slrData.getGuild(operation.guildId);
            GuildTeam team = guild == null ? null : guild.getTeam(operation.teamId);
            if (guild == null || team == null) {
                continue;
            }
            if (operation.crewIds.isEmpty()) {
                operation.setCrew(team.memberIds);
            }
            restoreMiningCrewState(slrData, societyData, guild, operation);
        }
    }

    /**
     * Pricing helpers clamp the rank and pass it to EconomyBalance. Crew size is treated as at
     * least 1, so an empty crew is priced as one hunter.
     */
    public static long claimCost(int rank) {
        return EconomyBalance.gateRightsRegistrationCost(clampRank(rank));
    }

    public static long miningOperatingCost(int rank, int crewSize) {
        return EconomyBalance.miningCycleCost(clampRank(rank), Math.max(1, crewSize));
    }

    public static int reserveForRank(int rank) {
        return EconomyBalance.reserveForRank(clampRank(rank));
    }

    private static int miningYield(int rank) {
        return EconomyBalance.baseMiningYield(clampRank(rank));
    }

    /**
     * Returns the gate only if it is in the given level and owned by this guild; otherwise null,
     * which the callers report as not found nearby.
     */
    private static Entity ownedGate(ServerLevel level, GuildData guild, String gateKey) {
        UUID gateId = parseUuid(gateKey);
        if (gateId == null || level == null || guild == null) {
            return null;
        }
        Entity gate = GuildGateHelper.findGate(level, gateId);
        return isOwnedBy(gate, guild) ? gate : null;
    }

    /**
     * Removes every ownership and mining key so the gate no longer looks owned through the legacy
     * flag.
     */
    private static void clearOwnership(Entity gate) {
        CompoundTag data = gate.getPersistentData();
        data.remove(OWNED);
        data.remove(OWNER_ID);
        data.remove(OWNER_NAME);
        data.remove(MINING);
        data.remove(RESERVE);
        data.remove(STORED);
        data.remove(LAST_MINE);
        data.remove(CLAIMED_AT);
        data.remove(MINING_CREW);
        data.remove(MINING_TEAM_ID);
        data.remove(MINING_TEAM_NAME);
        data.remove(MINING_START_CYCLE);
        data.remove(MINING_SESSION_CRYSTALS);
        data.remove(MINING_SESSION_ACCIDENTS);
        data.putDouble("PortalLife", 0.0D);
    }

    /**
     * Same rank bands that toggleMining enforces and that the views use to price an idle gate.
     */
    public static int miningTeamMinimumForRank(int rank) {
        return switch (clampRank(rank)) {
            case 1, 2 -> 2;
            case 3, 4 -> 3;
            case 5 -> 4;
            default -> 5;
        };
    }

    /**
     * Tag type 9 is a list and 10 is a compound. A missing or differently typed key gives a crew
     * size of 0.
     */
    private static int miningCrewSize(CompoundTag data) {
        if (data == null || !data.contains(MINING_CREW, 9)) {
            return 0;
        }
        return data.getList(MINING_CREW, 10).size();
    }

    /**
     * Legacy version without a reserve check. For example, last 10,000 and now 12,500 leave 3,500
     * ticks, and anything past a full interval gives 0.
     */
    private static long remainingMiningTicks(CompoundTag data, long now) {
        if (data == null || !data.getBoolean(MINING)) {
            return 0L;
        }
        long last = data.getLong(LAST_MINE);
        // An unset clock, or one ahead of the current time, shows a full interval instead of a
        // negative or oversized value.
        if (last <= 0L || now < last) {
            return MINING_INTERVAL_TICKS;
        }
        return Math.max(0L, MINING_INTERVAL_TICKS - Math.min(MINING_INTERVAL_TICKS, now - last));
    }

    /**
     * Same arithmetic as the NBT version, but inactive operations and depleted reserves report 0.
     */
    private static long remainingMiningTicks(GateMiningOperation operation, long now) {
        if (operation == null || !operation.active || operation.reserve <= 0) {
            return 0L;
        }
        long last = operation.lastMineTick;
        if (last <= 0L || now < last) {
            return MINING_INTERVAL_TICKS;
        }
        return Math.max(0L, MINING_INTERVAL_TICKS
                - Math.min(MINING_INTERVAL_TICKS, now - last));
    }

    /**
     * Central lookup for a gate's saved record. A legacy record is migrated only when asked and
     * the owned flag is set. Every found record gets its position, missing name and missing
     * billing player refreshed from the live entity, and is then mirrored back into NBT.
     */
    private static GateMiningOperation persistentOperation(Entity gate, boolean migrateLegacy) {
        if (gate == null || gate.isRemoved() || !(gate.level() instanceof ServerLevel level)) {
            return null;
        }
        ServerLevel overworld = level.getServer().overworld();
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GateMiningOperation operation = societyData.getGateMiningOperation(gate.getUUID());
        if (operation == null && migrateLegacy && gate.getPersistentData().getBoolean(OWNED)) {
            operation = migrateLegacyMiningOperation(gate, overworld);
            if (operation != null) {
                societyData.putGateMiningOperation(operation);
            }
        }
        if (operation != null) {
            operation.x = gate.blockPosition().getX();
            operation.y = gate.blockPosition().getY();
            operation.z = gate.blockPosition().getZ();
            if (operation.gateName == null || operation.gateName.isBlank()) {
                String label = GuildGateHelper.gateLabel(gate);
                operation.gateName = label == null || label.isBlank()
                        ? DungeonExpansionCompatibility.rankLabel(operation.gateRank) + "-Rank Gate" : label;
            }
            // Billing defaults to the owning guild's owner, which also covers records cleared by
            // transferRights.
            if (operation.billingPlayerId == null && operation.guildId != null) {
                GuildData billingGuild = GuildSavedData.get(level.getServer().overworld())
                        .getGuild(operation.guildId);
                if (billingGuild != null) {
                    operation.billingPlayerId = billingGuild.ownerUUID;
                }
            }
            syncGateFromOperation(gate, operation);
        }
        return operation;
    }

    /**
     * Builds a record from legacy NBT keys. It returns null when the owner id does not parse, and
     * the caller then leaves the gate without a record.
     */
    private static GateMiningOperation migrateLegacyMiningOperation(Entity gate, ServerLevel overworld) {
        CompoundTag data = gate.getPersistentData();
        UUID ownerId = parseUuid(data.getString(OWNER_ID));
        if (ownerId == null) {
            return null;
        }
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        GateMiningOperation operation = new GateMiningOperation(gate.getUUID());
        operation.guildId = ownerId;
        operation.guildName = data.getString(OWNER_NAME);
        if (operation.guildName.isBlank()) {
            operation.guildName = "Guild";
        }
        String label = GuildGateHelper.gateLabel(gate);
        operation.gateName = label == null || label.isBlank()
                ? DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate" : label;
        operation.gateRank = rank;
        operation.x = gate.blockPosition().getX();
        operation.y = gate.blockPosition().getY();
        operation.z = gate.blockPosition().getZ();
        operation.active = data.getBoolean(MINING);
        // A missing reserve key means a full reserve for the rank, while a stored 0 stays
        // depleted.
        operation.reserve = data.contains(RESERVE)
                ? Math.max(0, data.getInt(RESERVE)) : reserveForRank(rank);
        operation.stored = Math.max(0, data.getInt(STORED));
        operation.claimedAtTick = Math.max(0L, data.getLong(CLAIMED_AT));
        operation.lastMineTick = Math.max(0L, data.getLong(LAST_MINE));
        // With no recorded mine tick the clock starts now, so time before migration gives no
        // cycles.
        if (operation.lastMineTick <= 0L) {
            operation.lastMineTick = overworld.getGameTime();
        }
        operation.teamId = parseUuid(data.getString(MINING_TEAM_ID));
        operation.teamName = data.getString(MINING_TEAM_NAME);
        // -1 means no open session, which finishMiningSession treats as nothing to record.
        operation.startCycle = data.contains(MINING_START_CYCLE) ? data.getLong(MINING_START_CYCLE) : -1L;
        operation.sessionCrystals = Math.max(0, data.getInt(MINING_SESSION_CRYSTALS));
        operation.sessionAccidents = Math.max(0, data.getInt(MINING_SESSION_ACCIDENTS));
        // Crew rows without an id are skipped.
        if (data.contains(MINING_CREW, 9)) {
            ListTag list = data.getList(MINING_CREW, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag row = list.getCompound(i);
                if (row.hasUUID("id")) {
                    operation.crewIds.add(row.getUUID("id"));
                }
            }
        }
        GuildData guild = GuildSavedData.get(overworld).getGuild(ownerId);
        if (operation.billingPlayerId == null && guild != null) {
            operation.billingPlayerId = guild.ownerUUID;
        }
        // With no recorded team, the first team is adopted that has members, is not the team of
        // another gate's operation, and has every hunter's status equal to "mining". The operation
        // is then marked active.
        if (operation.teamId == null && guild != null) {
            HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
            for (GuildTeam candidate : guild.teams) {
                if (candidate == null || candidate.memberIds.isEmpty()) {
                    continue;
                }
                boolean alreadyAssigned = false;
                for (GateMiningOperation existing : societyData.allGateMiningOperations()) {
                    if (existing == null || existing.gateId == null || existing.teamId == null
                            || existing.gateId.equals(gate.getUUID())) {
                        continue;
                    }
                    if (candidate.id.equals(existing.teamId)) {
                        alreadyAssigned = true;
                        break;
                    }
                }
                if (alreadyAssigned) {
                    continue;
                }
                boolean allMining = true;
                for (UUID hunterId : candidate.memberIds) {
                    GuildHunter hunter = guild.getHunter(hunterId);
                    if (hunter == null || !"mining".equalsIgnoreCase(
                            hunter.status == null ? "" : hunter.status.trim())) {
                        allMining = false;
                        break;
                    }
                }
                if (allMining) {
                    operation.teamId = candidate.id;
                    operation.teamName = candidate.name == null ? "Team" : candidate.name;
                    operation.setCrew(candidate.memberIds);
                    operation.active = true;
                    break;
                }
            }
        }
        // An active operation left without crew takes the recorded team's members, matching what
        // advanceMiningOperation does.
        if (operation.active && operation.crewIds.isEmpty() && operation.teamId != null) {
            GuildTeam team = guild == null ? null : guild.getTeam(operation.teamId);
            if (team != null) {
                operation.setCrew(team.memberIds);
            }
        }
        return operation;
    }

    /**
     * Writes the record into the gate's NBT so code that reads only NBT stays consistent. The
     * owner id is written only when present. The crew list is written only while active, with
     * hunter names looked up from the guild and "Hunter" as fallback. Session keys are kept only
     * while a session is open. PortalLife is set to zero on every sync.
     */
    private static void syncGateFromOperation(Entity gate, GateMiningOperation operation) {
        if (gate == null || operation == null) {
            return;
        }
        CompoundTag data = gate.getPersistentData();
        data.putBoolean(OWNED, true);
        if (operation.guildId != null) {
            data.putString(OWNER_ID, operation.guildId.toString());
        }
        data.putString(OWNER_NAME, operation.guildName == null ? "Guild" : operation.guildName);
        data.putBoolean(MINING, operation.active);
        data.putInt(RESERVE, Math.max(0, operation.reserve));
        data.putInt(STORED, Math.max(0, operation.stored));
        data.putLong(CLAIMED_AT, Math.max(0L, operation.claimedAtTick));
        data.putLong(LAST_MINE, Math.max(0L, operation.lastMineTick));
        if (operation.teamId != null) {
            data.putString(MINING_TEAM_ID, operation.teamId.toString());
        } else {
            data.remove(MINING_TEAM_ID);
        }
        if (operation.teamName != null && !operation.teamName.isBlank()) {
            data.putString(MINING_TEAM_NAME, operation.teamName);
        } else {
            data.remove(MINING_TEAM_NAME);
        }
        data.remove(MINING_CREW);
        if (operation.active && !operation.crewIds.isEmpty()) {
            ListTag list = new ListTag();
            GuildData guild = null;
            if (gate.level() instanceof ServerLevel level && operation.guildId != null) {
                guild = GuildSavedData.get(level.getServer().overworld())
                        .getGuild(operation.guildId);
            }
            for (UUID hunterId : operation.crewIds) {
                CompoundTag row = new CompoundTag();
                row.putUUID("id", hunterId);
                GuildHunter hunter = guild == null ? null : guild.getHunter(hunterId);
                row.putString("name", hunter == null || hunter.name == null
                        ? "Hunter" : hunter.name);
                list.add(row);
            }
            data.put(MINING_CREW, list);
        }
        if (operation.startCycle >= 0L) {
            data.putLong(MINING_START_CYCLE, operation.startCycle);
            data.putInt(MINING_SESSION_CRYSTALS, Math.max(0, operation.sessionCrystals));
            data.putInt(MINING_SESSION_ACCIDENTS, Math.max(0, operation.sessionAccidents));
        } else {
            data.remove(MINING_START_CYCLE);
            data.remove(MINING_SESSION_CRYSTALS);
            data.remove(MINING_SESSION_ACCIDENTS);
        }
        data.putDouble("PortalLife", 0.0D);
    }

    /**
     * Re-reserves the gate for the owning guild on every call, restoring the reservation if other
     * code cleared it. Nothing happens when the guild no longer exists.
     */
    private static void ensureGateReservation(Entity gate, GateMiningOperation operation) {
        if (gate == null || operation == null || operation.guildId == null
                || !(gate.level() instanceof ServerLevel level)) {
            return;
        }
        GuildData guild = GuildSavedData.get(level.getServer().overworld()).getGuild(operation.guildId);
        if (guild != null) {
            GuildGateHelper.reserveGate(gate, guild);
        }
    }

    /**
     * Runs all mining cycles due since lastMineTick in one pass. Each cycle costs the treasury and
     * yields crystals scaled by crew efficiency, limited by the reserve and by what the guild can
     * pay. Any failed precondition stops the operation; most stops also record the session and
     * release the crew.
     */
    private static void advanceMiningOperation(MinecraftServer server,
            GateMiningOperation operation, long now) {
        if (server == null || operation == null || !operation.active) {
            return;
        }
        ServerLevel overworld = server.overworld();
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildSavedData slrData = GuildSavedData.get(overworld);
        GuildData guild = operation.guildId == null ? null : slrData.getGuild(operation.guildId);
        // A vanished guild or missing team only deactivates the operation and resets the clock.
        if (guild == null || operation.teamId == null) {
            operation.active = false;
            operation.lastMineTick = now;
            societyData.setDirty();
            return;
        }
        GuildTeam team = guild.getTeam(operation.teamId);
        // A deleted or empty team ends the session as "team_unavailable" but keeps the team id for
        // a later restart.
        if (team == null || team.memberIds.isEmpty()) {
            finishMiningSession(server, operation, "team_unavailable");
            releaseMiningCrew(server, operation, false);
            operation.active = false;
            operation.lastMineTick = now;
            societyData.setDirty();
            return;
        }
        if (operation.crewIds.isEmpty()) {
            operation.setCrew(team.memberIds);
        }
        // Reads as hunter missing, or profile present and dead, injured or still recovering; &&
        // binds tighter than ||. One such hunter stops the whole crew.
        boolean crewUnavailable = false;
        for (UUID hunterId : operation.crewIds) {
            GuildHunter hunter = guild.getHunter(hunterId);
            SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
            if (hunter == null || profile != null
                    && (profile.status == HunterLifeStatus.DEAD
                    || profile.status == HunterLifeStatus.INJURED
                    || profile.injuryDaysRemaining > 0)) {
                crewUnavailable = true;
                break;
            }
        }
        if (crewUnavailable) {
            finishMiningSession(server, operation, "team_unavailable");
            releaseMiningCrew(server, operation, false);
            operation.active = false;
            operation.lastMineTick = now;
            societyData.setDirty();
            return;
        }
        // Re-applied on each pass so crew statuses stay "mining" even if other code changed them.
        restoreMiningCrewState(slrData, societyData, guild, operation);
        if (operation.reserve <= 0) {
            finishMiningSession(server, operation, "reserve_depleted");
            releaseMiningCrew(server, operation, false);
            operation.active = false;
            operation.lastMineTick = now;
            societyData.setDirty();
            return;
        }
        // An unset clock or one ahead of the current time, such as after a world time rollback, is
        // reset to now with no yield and no charge.
        long last = operation.lastMineTick;
        if (last <= 0L || now < last) {
            operation.lastMineTick = now;
            societyData.setDirty();
            return;
        }
        // Whole cycles only. With last at 6,000 and now at 20,000, 14,000 ticks give 2 cycles and
        // the remaining 2,000 carry over.
        long dueCycles = (now - last) / MINING_INTERVAL_TICKS;
        if (dueCycles <= 0L) {
            return;
        }
        int rank = clampRank(operation.gateRank);
        double efficiency = miningEfficiency(operation, guild, societyData, rank);
        // Base yield scaled by crew efficiency and rounded, never below 1.
        int yieldPerCycle = Math.max(1, (int) Math.round(miningYield(rank) * efficiency));
        // Ceiling of reserve over yield, so no cycle is billed after the reserve runs out. A
        // reserve of 10 at 4 per cycle allows 3 cycles.
        long usefulCycles = Math.max(1L,
                ((long) operation.reserve + yieldPerCycle - 1L) / yieldPerCycle);
        long cycles = Math.min(dueCycles, usefulCycles);
        UUID billingId = operation.billingPlayerId != null
                ? operation.billingPlayerId : guild.ownerUUID;
        // If the billing player is offline, the elapsed time is dropped: the clock jumps to now
        // with no mining and no charge.
        ServerPlayer payer = billingId == null ? null : server.getPlayerList().getPlayer(billingId);
        if (payer == null) {
            operation.lastMineTick = now;
            societyData.setDirty();
            return;
        }
        long costPerCycle = miningOperatingCost(rank, operation.crewIds.size());
        long treasury = GuildTreasuryManager.balance(guild, societyData);
        // Cycles the treasury can cover, rounded down; a cost of zero or less allows all of them.
        // Zero affordable cycles pauses the operation.
        long affordableCycles = costPerCycle <= 0L ? cycles : treasury / costPerCycle;
        long paidCycles = Math.min(cycles, affordableCycles);
        if (paidCycles <= 0L) {
            pauseMiningForInsufficientFunds(server, operation, payer, costPerCycle, now);
            return;
        }
        // All paid cycles are charged in one spend. If that spend fails, nothing is mined.
        long operatingCost = costPerCycle * paidCycles;
        if (!GuildTreasuryManager.spend(guild, operatingCost, societyData,
                GuildTreasuryManager.FlowKind.OPERATIONS)) {
            pauseMiningForInsufficientFunds(server, operation, payer, costPerCycle, now);
            return;
        }
        long wanted = paidCycles * (long) yieldPerCycle;
        // Capped by the reserve. A reserve of 10, yield 4 and 3 cycles wants 12 but mines 10.
        int mined = (int) Math.min(operation.reserve, wanted);
        // The clock moves by whole paid cycles only, so partial progress toward the next cycle is
        // kept. With last at 6,000 and 2 paid cycles it becomes 18,000.
        operation.lastMineTick = last + paidCycles * MINING_INTERVAL_TICKS;
        if (mined > 0) {
            operation.reserve -= mined;
            // Crystals go into guild storage first, and what storage rejects is kept as stored on
            // the gate for collectCrystals.
            int deposited = depositMinedCrystals(server, guild, rank, mined);
            int overflow = Math.max(0, mined - deposited);
            if (overflow > 0) {
                operation.stored += overflow;
            }
            operation.sessionCrystals += mined;
            creditMiningCrew(operation, societyData, mined);
            // An accident can deactivate the operation; the checks below test active so an
            // accident is not followed by a second session record.
            maybeMiningAccident(server, operation, societyData, rank, paidCycles, now);
        }
        // A depleted reserve ends the session as a success. Otherwise, if fewer cycles were paid
        // than were due, the operation pauses for lack of funds.
        if (operation.active && operation.reserve <= 0) {
            finishMiningSession(server, operation, "reserve_depleted");
            releaseMiningCrew(server, operation, false);
            operation.active = false;
        } else if (operation.active && paidCycles < cycles) {
            pauseMiningForInsufficientFunds(server, operation, payer, costPerCycle, now);
            return;
        }
        societyData.setDirty();
    }

    /**
     * Stops mining because of funds. The session is recorded with the insufficient-funds note, the
     * crew is freed but the team kept, and the billing player is told the gate name and per-cycle
     * cost.
     */
    private static void pauseMiningForInsufficientFunds(MinecraftServer server,
            GateMiningOperation operation, ServerPlayer payer, long costPerCycle, long now) {
        if (server == null || operation == null) {
            return;
        }
        finishMiningSession(server, operation, "insufficient_funds");
        releaseMiningCrew(server, operation, false);
        operation.active = false;
        operation.lastMineTick = now;
        HunterSocietySavedData.get(server.overworld()).setDirty();
        if (payer != null) {
            String gateName = operation.gateName == null || operation.gateName.isBlank()
                    ? "Gate" : operation.gateName;
            payer.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "message.hunter_society.mining.paused_funds", gateName,
                    Math.max(0L, costPerCycle)));
        }
    }

    /**
     * Puts an active crew back into mining state. The guild status becomes "mining" for every
     * known hunter, while the profile's operational state changes only for hunters who are alive
     * and not recovering. Each store is marked dirty only if something changed.
     */
    private static void restoreMiningCrewState(GuildSavedData slrData, HunterSocietySavedData societyData,
                                               GuildData guild, GateMiningOperation operation) {
        if (slrData == null || societyData == null || guild == null || operation == null || !operation.active) {
            return;
        }
        boolean slrChanged = false;
        boolean societyChanged = false;
        for (UUID hunterId : operation.crewIds) {
            GuildHunter hunter = guild.getHunter(hunterId);
            SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
            if (hunter != null) {
                if (!"mining".equalsIgnoreCase(hunter.status == null ? "" : hunter.status)) {
                    hunter.status = "mining";
                    slrChanged = true;
                }
            }
            if (profile != null && profile.status != HunterLifeStatus.DEAD
                    && profile.injuryDaysRemaining <= 0
                    && profile.operationalState != HunterOperationalState.MINING) {
                profile.operationalState = HunterOperationalState.MINING;
                societyChanged = true;
            }
        }
        if (slrChanged) {
            slrData.markDirty();
        }
        if (societyChanged) {
            societyData.setDirty();
        }
    }

    /**
     * Frees the crew and empties the crew list even if the guild is gone. Only statuses still
     * equal to "mining" become idle, while every profile is offered release. When clearAssignment
     * is set, the team is forgotten as well.
     */
    private static void releaseMiningCrew(MinecraftServer server, GateMiningOperation operation, boolean clearAssignment) {
        if (server == null || operation == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildData guild = operation.guildId == null ? null : slrData.getGuild(operation.guildId);
        boolean slrChanged = false;
        if (guild != null) {
            // Iterates over a snapshot of the crew ids.
            for (UUID hunterId : List.copyOf(operation.crewIds)) {
                GuildHunter hunter = guild.getHunter(hunterId);
                if (hunter != null && "mining".equalsIgnoreCase(hunter.status == null ? "" : hunter.status)) {
                    hunter.status = "idle";
                    slrChanged = true;
                }
                SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
                if (profile != null) {
                    profile.releaseToIdleIfNotInjured();
                }
            }
        }
        operation.crewIds.clear();
        if (clearAssignment) {
            operation.teamId = null;
            operation.teamName = "";
        }
        if (slrChanged) {
            slrData.markDirty();
        }
        societyData.setDirty();
    }

    /**
     * Legacy counterpart of releaseMiningCrew that reads the crew from the gate's NBT list instead
     * of a saved record. The crew and team keys are removed whether or not the owning guild still
     * exists.
     */
    private static void releaseLegacyMiningCrew(Entity gate) {
        if (gate == null || !(gate.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = gate.getPersistentData();
        UUID ownerId = parseUuid(data.getString(OWNER_ID));
        ServerLevel overworld = level.getServer().overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildData guild = ownerId == null ? null : slrData.getGuild(ownerId);
        if (guild != null && data.contains(MINING_CREW, 9)) {
            ListTag list = data.getList(MINING_CREW, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag row = list.getCompound(i);
                if (row.hasUUID("id")) {
                    GuildHunter hunter = guild.getHunter(row.getUUID("id"));
                    if (hunter != null && "mining".equalsIgnoreCase(hunter.status)) {
                        hunter.status = "idle";
                    }
                    SocietyHunterProfile profile = societyData.getHunterProfile(row.getUUID("id"));
                    if (profile != null) {
                        profile.releaseToIdleIfNotInjured();
                    }
                }
            }
            slrData.markDirty();
            societyData.setDirty();
        }
        data.remove(MINING_CREW);
        data.remove(MINING_TEAM_ID);
        data.remove(MINING_TEAM_NAME);
    }

    /**
     * Pays a real player who led a party into another guild's deployment gate. Nothing is paid if
     * the player is offline, has no overworld, or belongs to the raiding guild.
     */
    private static void rewardExternalPlayerAssistance(Entity gate, UUID raidGuildId, HunterSocietySavedData societyData) {
        if (gate == null || societyData == null || !(gate.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = gate.getPersistentData();
        if (!tag.hasUUID("hs_raid_party_owner")) {
            return;
        }
        UUID playerId = tag.getUUID("hs_raid_party_owner");
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }
        GuildSavedData slrData = GuildSavedData.get(overworld);
        GuildData playerGuild = slrData.getGuildForPlayer(playerId);
        // && binds tighter than ||. A missing raid guild, or a player from the raiding guild, gets
        // nothing; a player with no guild qualifies.
        if (raidGuildId == null || playerGuild != null && raidGuildId.equals(playerGuild.id)) {
            return;
        }
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        // Reward grows with the square of the rank: a rank 3 gate pays 3 times 3 times 18,000,
        // which is 162,000.
        long reward = rank * rank * 18_000L;
        // If the funds cannot be added, no career earnings, reputation or assisted-raid credit are
        // recorded either.
        if (!PlayerGuildFunds.add(player, reward)) {
            return;
        }
        SocietyPlayerProfile pp = societyData.getOrCreatePlayerProfile(playerId);
        pp.rankerCareerEarnings += reward;
        pp.publicReputation = Math.min(100, pp.publicReputation + 1);
        societyData.putPlayerProfile(pp);
        SocietyGuildProfile helped = societyData.getProfile(raidGuildId);
        if (helped != null) {
            helped.assistedRaids += 1L;
        }
        player.sendSystemMessage(HunterSocietyNotificationManager.assistanceReward(reward));
    }

    /**
     * Yield multiplier from crew strength. With living-crew power P against the rank's target T,
     * it computes 0.72 plus the smaller of 1.35 and 0.55 times P over T, adds average discipline
     * minus 50 divided by 300, and clamps to 0.65 through 2.35. For example, P equal to T with
     * average discipline 80 gives 1.37. A crew with no living profiled hunters gets 0.75.
     */
    private static double miningEfficiency(GateMiningOperation operation, GuildData guild, HunterSocietySavedData societyData, int rank) {
        if (operation == null || guild == null || societyData == null) {
            return 1.0D;
        }
        long power = 0L;
        int count = 0;
        int discipline = 0;
        List<UUID> source = operation.crewIds;
        if (source.isEmpty() && operation.teamId != null) {
            GuildTeam team = guild.getTeam(operation.teamId);
            source = team == null ? List.of() : team.memberIds;
        }
        for (UUID hunterId : source) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
            if (hp == null || hp.status == HunterLifeStatus.DEAD) {
                continue;
            }
            power += Math.max(1L, hp.power);
            discipline += hp.discipline;
            count++;
        }
        if (count <= 0) {
            return 0.75D;
        }
        long target = Math.max(1L, HunterProgressionRules.gateTeamPower(rank));
        double ratio = (double) power / target;
        double teamSkill = 0.72D + Math.min(1.35D, ratio * 0.55D);
        teamSkill += ((double) discipline / count - 50.0D) / 300.0D;
        return Math.max(0.65D, Math.min(2.35D, teamSkill));
    }

    /**
     * The guild total gets the exact mined count. Each crew member gets mined divided by crew
     * size, rounded down but at least 1, so 10 among 3 gives 3 each and 2 among 5 gives 1 each;
     * the hunters' shares need not add up to mined.
     */
    private static void creditMiningCrew(GateMiningOperation operation, HunterSocietySavedData societyData, int mined) {
        if (operation == null || societyData == null || mined <= 0) {
            return;
        }
        SocietyGuildProfile gp = operation.guildId == null ? null : societyData.getProfile(operation.guildId);
        if (gp != null) {
            gp.miningCrystals += mined;
        }
        int share = Math.max(1, mined / Math.max(1, operation.crewIds.size()));
        for (UUID hunterId : operation.crewIds) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
            if (hp != null) {
                hp.crystalsMined += share;
            }
        }
        societyData.setDirty();
    }

    /**
     * At most one accident per pass. The seed depends only on gate id, time and rank, so the same
     * pass always gives the same result.
     */
    private static void maybeMiningAccident(MinecraftServer server, GateMiningOperation operation,
            HunterSocietySavedData societyData, int rank, long cycles, long now) {
        if (server == null || operation == null || societyData == null || cycles <= 0L || operation.crewIds.isEmpty()) {
            return;
        }
        long seed = operation.gateId.getMostSignificantBits() ^ now ^ (long) rank * 7919L;
        Random random = new Random(seed);
        double perCycle = 0.0025D + rank * 0.0018D;
        // Chance of at least one accident over the cycles, with the count capped at 24. At rank 5
        // the per-cycle chance is 0.0115, so one cycle gives about 1.2 percent and 24 cycles about
        // 24 percent.
        double chance = 1.0D - Math.pow(1.0D - perCycle, Math.min(24L, cycles));
        if (random.nextDouble() >= chance) {
            return;
        }
        // A random crew member is picked. If that hunter has no profile, is dead or is already
        // recovering, there is no accident this pass.
        UUID hunterId = operation.crewIds.get(random.nextInt(operation.crewIds.size()));
        SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
        if (hp == null || hp.status == HunterLifeStatus.DEAD || hp.injuryDaysRemaining > 0) {
            return;
        }
        // The roll of 0 to 99 is raised by 3 per rank. At rank 5, a raw roll of 87 or more (13
        // percent) is severe and 63 to 86 (24 percent) is moderate.
        int severityRoll = random.nextInt(100) + rank * 3;
        InjurySeverity severity = severityRoll >= 102 ? InjurySeverity.SEVERE
                : severityRoll >= 78 ? InjurySeverity.MODERATE : InjurySeverity.MINOR;
        String injuryType = severity == InjurySeverity.SEVERE ? "Mana exposure trauma"
                : severity == InjurySeverity.MODERATE ? "Mining fracture" : "Mining strain";
        // Recovery days: severe 4 to 6, moderate 2 to 4, minor 1 to 2.
        int injuryDays = severity == InjurySeverity.SEVERE ? 4 + random.nextInt(3)
                : severity == InjurySeverity.MODERATE ? 2 + random.nextInt(3) : 1 + random.nextInt(2);
        HunterStateManager.injure(hp, injuryDays, severity, injuryType, 0.0D,
                societyData.getSimulationCycle(), "mining_accident", "Mining accident: " + injuryType);
        operation.sessionAccidents++;
        // Deactivated before the session is finished, so the caller's later checks on active see
        // that the operation has stopped.
        operation.active = false;
        finishMiningSession(server, operation, "accident");
        releaseMiningCrew(server, operation, false);
        societyData.setDirty();
    }

    /**
     * Records one mining session as an operation record and closes it. It does nothing when no
     * session is open, so repeated stops never record twice. It must run before releaseMiningCrew,
     * which empties the crew list it counts.
     */
    private static void finishMiningSession(MinecraftServer server, GateMiningOperation operation, String reason) {
        if (server == null || operation == null || operation.startCycle < 0L) {
            return;
        }
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildData guild = operation.guildId == null ? null : slrData.getGuild(operation.guildId);
        int mined = Math.max(0, operation.sessionCrystals);
        int accidents = Math.max(0, operation.sessionAccidents);
        if (guild != null) {
            SocietyGuildProfile gp = societyData.getProfile(guild.id);
            if (gp != null) {
                gp.miningOperations += 1L;
            }
            for (UUID hunterId : operation.crewIds) {
                SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
                if (hp != null) {
                    hp.miningOperations += 1L;
                }
            }
            GuildOperationRecord record = new GuildOperationRecord();
            record.guildId = guild.id;
            record.teamId = operation.teamId;
            record.gateId = operation.gateId;
            record.guildName = guild.name == null ? "Guild" : guild.name;
            record.teamName = operation.teamName == null || operation.teamName.isBlank()
                    ? "Mining Team" : operation.teamName;
            record.gateName = operation.gateName == null || operation.gateName.isBlank()
                    ? "Gate" : operation.gateName;
            record.type = "MINING";
            // "accident" maps to ACCIDENT and "reserve_depleted" to SUCCESS; every other reason,
            // including funds, team loss and release, maps to PAUSED.
            record.outcome = "accident".equals(reason) ? "ACCIDENT"
                    : "reserve_depleted".equals(reason) ? "SUCCESS" : "PAUSED";
            record.gateRank = clampRank(operation.gateRank);
            record.cycle = societyData.getSimulationCycle();
            record.crystals = mined;
            record.injuries = accidents;
            record.note = "insufficient_funds".equals(reason)
                    ? "Mining paused: insufficient operating funds."
                    : reason == null ? "" : reason;
            societyData.recordOperation(record);
        }
        operation.startCycle = -1L;
        operation.sessionCrystals = 0;
        operation.sessionAccidents = 0;
        societyData.setDirty();
    }

    /**
     * Online players whose profile puts them in this guild and team, excluding anyone already
     * marked as inside a gate, sorted by name ignoring case.
     */
    private static List<ServerPlayer> onlinePlayersAssignedToTeam(MinecraftServer server,
                                                                  HunterSocietySavedData societyData,
                                                                  GuildData guild,
                                                                  GuildTeam team) {
        List<ServerPlayer> result = new ArrayList<>();
        if (server == null || societyData == null || guild == null || team == null) {
            return result;
        }
        for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
            if (profile == null || profile.playerId == null || profile.guildId == null || profile.guildTeamId == null
                    || !guild.id.equals(profile.guildId) || !team.id.equals(profile.guildTeamId)) {
                continue;
            }
            ServerPlayer member = server.getPlayerList().getPlayer(profile.playerId);
            if (member == null || member.getPersistentData().hasUUID("hs_active_gate")) {
                continue;
            }
            result.add(member);
        }
        result.sort(Comparator.comparing((ServerPlayer p) -> p.getName().getString(), String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Sends the rendezvous coordinates to the acting player and then to each team player. The set
     * ensures the actor, if also on the team, gets the message only once.
     */
    private static void notifyDeploymentCoordinates(ServerPlayer actor,
                                                    List<ServerPlayer> teamPlayers,
                                                    GuildTeam team,
                                                    String gateLabel,
                                                    Entity gate) {
        if (gate == null) {
            return;
        }
        String teamName = team != null && team.name != null && !team.name.isBlank()
                ? team.name : "Team";
        String label = gateLabel == null || gateLabel.isBlank() ? "Gate" : gateLabel;
        BlockPos pos = gate.blockPosition();
        Component message = Component.literal("[SLHS] " + teamName + " -> " + label
                + " | Rendezvous: X " + pos.getX()
                + " Y " + pos.getY()
                + " Z " + pos.getZ()
                + " | Your Team is waiting at the Gate.");
        HashSet<UUID> notified = new HashSet<>();
        if (actor != null) {
            actor.sendSystemMessage(message);
            notified.add(actor.getUUID());
        }
        if (teamPlayers == null) {
            return;
        }
        for (ServerPlayer member : teamPlayers) {
            if (member != null && notified.add(member.getUUID())) {
                member.sendSystemMessage(message);
            }
        }
    }

    /**
     * A null hunter counts as busy. A blank status or "idle", ignoring case and surrounding
     * spaces, counts as free; any other status is busy.
     */
    private static boolean isBusy(GuildHunter hunter) {
        if (hunter == null) {
            return true;
        }
        String status = hunter.status == null ? "" : hunter.status.trim();
        return !status.isEmpty() && !"idle".equalsIgnoreCase(status);
    }

    /**
     * All player actions pass through this guild permission check, and the callers show a Guild
     * Master message when it fails.
     */
    private static boolean canOperate(ServerPlayer player, GuildData guild) {
        return player != null && guild != null && guild.canOperate(player.getUUID());
    }

    /**
     * Raid length for NPC-only deployments. Rank 1 takes 3,600 ticks, three minutes at 20 ticks
     * per second, and ranks above 8 all take 78,000.
     */
    private static long deploymentDurationTicks(int rank) {
        return switch (clampRank(rank)) {
            case 1 -> 3_600L;
            case 2 -> 6_000L;
            case 3 -> 9_600L;
            case 4 -> 14_400L;
            case 5 -> 24_000L;
            case 6 -> 36_000L;
            case 7 -> 48_000L;
            case 8 -> 60_000L;
            default -> 78_000L;
        };
    }

    /**
     * Fixed raid XP per rank, stored on the deployment. Completion awards at least 50.
     */
    private static long deploymentXpForRank(int rank) {
        return switch (clampRank(rank)) {
            case 1 -> 200L;
            case 2 -> 500L;
            case 3 -> 1_200L;
            case 4 -> 3_000L;
            case 5 -> 8_000L;
            case 6 -> 20_000L;
            case 7 -> 35_000L;
            case 8 -> 55_000L;
            default -> 90_000L;
        };
    }

    private static int clampRank(int rank) {
        return DungeonExpansionCompatibility.clampGateRank(rank);
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing, and trims surrounding
     * spaces first.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns how many crystals guild storage accepted. The caller keeps the rest on the gate.
     * Guild data is marked dirty only when something was inserted.
     */
    private static int depositMinedCrystals(MinecraftServer server, GuildData guild, int rank, int amount) {
        if (server == null || guild == null || amount <= 0) {
            return 0;
        }
        ItemStack produced = new ItemStack(GuildStorageManager.crystalForRank(rank), amount);
        int inserted = GuildStorageManager.insert(server, guild, produced);
        if (inserted > 0) {
            GuildSavedData.get(server.overworld()).markDirty();
        }
        return inserted;
    }
}
