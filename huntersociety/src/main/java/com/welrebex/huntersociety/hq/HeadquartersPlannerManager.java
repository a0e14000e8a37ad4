package com.welrebex.huntersociety.hq;

import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.registry.HunterSocietyItems;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class HeadquartersPlannerManager {
    /**
     * Territory size limits in blocks, counted inclusively the way Bounds measures them; the
     * horizontal limit applies to X and Z separately, and the vertical limit to Y.
     */
    private static final int MAX_HORIZONTAL_SPAN = 192;
    private static final int MAX_VERTICAL_SPAN = 96;
    /**
     * Territory lower bounds: each horizontal side must be at least 5 blocks and the height at
     * least 3. For example, corners (0,64,0) and (4,66,4) give 5×3×5 and just pass.
     */
    private static final int MIN_TERRITORY_HORIZONTAL = 5;
    private static final int MIN_TERRITORY_VERTICAL = 3;
    /**
     * Room upper limits, used by defineRoom next to its fixed minimum of 3 blocks on every axis.
     */
    private static final int MAX_ROOM_HORIZONTAL = 64;
    private static final int MAX_ROOM_VERTICAL = 32;
    /**
     * Checked before a new room is measured, so once 24 rooms exist every further room attempt
     * fails, whatever its size.
     */
    private static final int MAX_ROOMS = 24;
    /**
     * Minimum number of overworld game ticks between two visual sync passes in tick.
     */
    private static final long VISUAL_SYNC_INTERVAL_TICKS = 5L;

    /**
     * Planner sessions per player UUID; entries are created lazily by session() and removed only
     * by clear or clearAll.
     */
    private static final Map<UUID, PlannerSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Shared across all players. Long.MIN_VALUE means "never synced", so the first tick after
     * startup or clearAll always sends a sync.
     */
    private static long lastVisualSyncTick = Long.MIN_VALUE;

    private HeadquartersPlannerManager() {
    }

    /**
     * Creates a default TERRITORY session if the player has none yet.
     */
    public static HeadquartersPlannerMode mode(ServerPlayer player) {
        return session(player).mode;
    }

    /**
     * Clears the pending corner on every mode change, so a corner picked in one mode can never be
     * completed as a shape of another mode.
     */
    public static void cycleMode(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PlannerSession session = session(player);
        session.mode = session.mode.next();
        session.clearSelection();
        plannerModeMessage(player, session.mode);
    }

    public static void showHelp(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PlannerSession session = session(player);
        plannerHelpMessage(player, session.mode);
    }

    /**
     * Two-click corner selection: the first valid click stores a corner, and the second click
     * completes a territory or room depending on the mode the first corner was taken in. The
     * owner, computer presence, online state and dimension checks all run on every click, so a
     * corner can never be stored for a headquarters that fails them.
     */
    public static void selectBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (player == null || level == null || pos == null || player.getServer() == null) {
            return;
        }

        GuildContext context = guildContext(player);
        if (!context.validOwner()) {
            plannerError(player, Component.literal(context.error));
            return;
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
        if (hq == null) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.no_computer"));
            return;
        }

        if (!hq.online) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.computer_offline"));
            return;
        }

        // The clicked level must match the dimension stored on the headquarters; territory and
        // rooms cannot span dimensions.
        String dimension = GuildHeadquartersManager.dimension(level);
        if (!hq.dimension.equals(dimension)) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.wrong_dimension", hq.dimension));
            return;
        }

        PlannerSession session = session(player);
        // The click is treated as a new first corner when none is pending, when the pending corner
        // is in another dimension, or when the mode changed since it was picked.
        if (session.first == null || !dimension.equals(session.dimension) || session.mode != session.selectionMode) {
            session.first = pos.immutable();
            session.dimension = dimension;
            session.selectionMode = session.mode;
            plannerFirstCornerMessage(player, session.mode, pos);
            syncPlannerSnapshot(player, hq, session);
            return;
        }

        BlockPos first = session.first;
        HeadquartersPlannerMode selectionMode = session.mode;
        // The selection is cleared before validation, so a rejected shape still forces the player
        // to pick both corners again.
        session.clearSelection();

        if (selectionMode == HeadquartersPlannerMode.TERRITORY) {
            defineTerritory(player, data, hq, first, pos);
        } else {
            defineRoom(player, data, hq, selectionMode.roomType(), first, pos);
        }

        syncPlannerSnapshot(player, hq, session);
    }

    /**
     * Clicking a hunter with the planner. In a room mode it assigns the hunter to the nearest room
     * of that type to the hunter's position; in a non-room mode it removes the hunter's current
     * assignment.
     */
    public static void interactHunter(ServerPlayer player, HunterEntity target) {
        if (player == null || target == null || player.getServer() == null) {
            return;
        }

        GuildContext context = guildContext(player);
        if (!context.validOwner()) {
            plannerError(player, Component.literal(context.error));
            return;
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        SocietyHunterProfile profile = HunterPresenceManager.profileFor(data, target);
        if (profile == null) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.unmanaged_hunter"));
            return;
        }

        // Only hunters whose profile records this player's guild can be managed; a profile with no
        // guild is rejected too.
        if (profile.slrGuildId == null || !profile.slrGuildId.equals(context.guild.id)) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.not_your_hunter", profile.name));
            return;
        }

        GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
        if (hq == null || !hq.hasTerritory()) {
            plannerWarning(player, Component.translatable("message.hunter_society.hq_planner.warning.territory_first"));
            return;
        }

        PlannerSession session = session(player);
        if (!session.mode.isRoom()) {
            GuildHeadquartersRoom previous = hq.assignedRoom(profile.hunterId);
            if (previous == null) {
                plannerInfo(player, Component.translatable("message.hunter_society.hq_planner.info.no_assignment", profile.name));
                return;
            }

            hq.unassignHunter(profile.hunterId);
            // Presence is cleared only when the hunter is currently anchored to the room being
            // left, so presence tied to anything else is not touched.
            if (profile.presenceGroupId != null && profile.presenceGroupId.equals(previous.id)) {
                HunterPresenceManager.clearProfile(player.getServer(), profile);
            }

            hq.updatedCycle = data.getSimulationCycle();
            data.putHeadquarters(hq);
            plannerSuccess(player, Component.translatable("message.hunter_society.hq_planner.success.unassigned", profile.name, previous.type.displayName()));
            return;
        }

        HeadquartersRoomType type = session.mode.roomType();
        if (type == HeadquartersRoomType.STORAGE) {
            plannerInfo(player, Component.translatable("message.hunter_society.hq_planner.info.storage_no_assignment"));
            return;
        }

        // The room is chosen by the hunter entity's current block position, so standing the hunter
        // inside or near the intended room decides which room of that type is used.
        GuildHeadquartersRoom room = hq.nearestRoom(type, target.blockPosition());
        if (room == null) {
            plannerWarning(player, Component.translatable("message.hunter_society.hq_planner.warning.no_room", type.displayName()));
            return;
        }

        // Read before assignHunter so the "moved" notice can name the room the hunter came from.
        GuildHeadquartersRoom previous = hq.assignedRoom(profile.hunterId);
        if (!hq.assignHunter(profile.hunterId, room)) {
            plannerWarning(player, Component.translatable("message.hunter_society.hq_planner.warning.room_full", room.type.displayName(), room.assignedCount(), room.capacity()));
            return;
        }

        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);

        if (type == HeadquartersRoomType.INFIRMARY) {
            // Infirmary patients are not anchored in the room; only the presence
            // left over from the previous room is cleared.
            if (previous != null && profile.presenceGroupId != null && profile.presenceGroupId.equals(previous.id)) {
                HunterPresenceManager.clearProfile(player.getServer(), profile);
            }
        } else if (HunterPresenceManager.canMaterialize(profile) && "minecraft:overworld".equals(hq.dimension)) {
            BlockPos anchor = assignmentAnchor(room, profile.hunterId);
            HunterPresenceManager.anchorProfileAt(player.getServer(), profile, anchor, room.id);
        }
        String detail = "";
        plannerSuccess(player, Component.translatable("message.hunter_society.hq_planner.success.assigned", profile.name, room.type.displayName(), detail));
        if (previous != null && !previous.id.equals(room.id)) {
            plannerInfo(player, Component.translatable("message.hunter_society.hq_planner.info.moved", previous.type.displayName()));
        }
    }

    /**
     * Computer-screen version of a room assignment. Instead of sending chat messages, it returns a
     * plain status string for each outcome, and the room is chosen by id rather than by the
     * hunter's position. Unlike the click path, dead hunters are rejected here explicitly.
     */
    public static String assignHunterFromComputer(ServerPlayer player, UUID hunterId, UUID roomId, HunterSocietySavedData data) {
        if (player == null || player.getServer() == null || hunterId == null || roomId == null || data == null) {
            return "Headquarters assignment unavailable.";
        }

        GuildContext context = guildContext(player);
        if (!context.validOwner()) {
            return context.error;
        }

        GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
        // A missing headquarters and an offline one give the same reply.
        if (hq == null || !hq.online) {
            return "Your Guild Headquarters computer is offline.";
        }
        if (!hq.hasTerritory()) {
            return "Define the Headquarters territory with the HQ Planner first.";
        }

        GuildHeadquartersRoom room = hq.room(roomId);
        if (room == null) {
            return "Headquarters room not found.";
        }
        if (room.type == HeadquartersRoomType.STORAGE) {
            return "Storage Rooms do not take Hunter assignments.";
        }

        SocietyHunterProfile profile = data.getHunterProfile(hunterId);
        if (profile == null) {
            return "Hunter profile not found.";
        }
        if (profile.slrGuildId == null || !profile.slrGuildId.equals(context.guild.id)) {
            return profile.name + " is not a member of your guild.";
        }
        if (profile.status == HunterLifeStatus.DEAD) {
            return profile.name + " is deceased and cannot be assigned.";
        }

        GuildHeadquartersRoom previous = hq.assignedRoom(hunterId);
        if (!hq.assignHunter(hunterId, room)) {
            return room.type.displayName() + " is full (" + room.assignedCount() + "/" + room.capacity() + ").";
        }

        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);

        if (room.type == HeadquartersRoomType.INFIRMARY) {
            if (previous != null && profile.presenceGroupId != null && profile.presenceGroupId.equals(previous.id)) {
                HunterPresenceManager.clearProfile(player.getServer(), profile);
            }
        } else if (HunterPresenceManager.canMaterialize(profile) && "minecraft:overworld".equals(hq.dimension)) {
            BlockPos anchor = assignmentAnchor(room, hunterId);
            HunterPresenceManager.anchorProfileAt(player.getServer(), profile, anchor, room.id);
        }

        // The "moved" suffix is added only when the previous room was a different one; reassigning
        // to the same room gives the plain message.
        String moved = previous == null || previous.id.equals(room.id) ? "" : " Moved from " + previous.type.displayName() + ".";
        return profile.name + " assigned to " + room.type.displayName() + "." + moved;
    }

    /**
     * Removes a hunter's assignment from the computer screen. It works even when the headquarters
     * is offline or has no territory, because it checks only that the headquarters exists.
     */
    public static String unassignHunterFromComputer(ServerPlayer player, UUID hunterId, HunterSocietySavedData data) {
        if (player == null || player.getServer() == null || hunterId == null || data == null) {
            return "Headquarters assignment unavailable.";
        }

        GuildContext context = guildContext(player);
        if (!context.validOwner()) {
            return context.error;
        }

        GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
        if (hq == null) {
            return "Your guild has no Headquarters.";
        }

        SocietyHunterProfile profile = data.getHunterProfile(hunterId);
        // A missing profile and a profile from another guild give the same reply.
        if (profile == null || profile.slrGuildId == null || !profile.slrGuildId.equals(context.guild.id)) {
            return "Hunter is not a member of your guild.";
        }

        GuildHeadquartersRoom previous = hq.assignedRoom(hunterId);
        if (previous == null) {
            return profile.name + " has no Headquarters assignment.";
        }

        hq.unassignHunter(hunterId);
        if (profile.presenceGroupId != null && profile.presenceGroupId.equals(previous.id)) {
            HunterPresenceManager.clearProfile(player.getServer(), profile);
        }

        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);
        return profile.name + " removed from " + previous.type.displayName() + ".";
    }

    /**
     * Walks the guild roster and places each living hunter by priority. Injured or recovering
     * hunters go to the infirmary; hunters with a non-blank staff role go to recruitment; then
     * training state, raid waiting or prep go to operations; everyone else goes to a dormitory. If
     * the preferred type has no room, a dormitory is tried as a fallback. Only the room records
     * change in this loop; no presence anchor or clear call is made.
     */
    public static String autoAssignFromComputer(ServerPlayer player, HunterSocietySavedData data) {
        if (player == null || player.getServer() == null || data == null) {
            return "Headquarters assignment unavailable.";
        }

        GuildContext context = guildContext(player);
        if (!context.validOwner()) {
            return context.error;
        }

        GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
        if (hq == null || !hq.online || !hq.hasTerritory()) {
            return "Headquarters layout is not online.";
        }

        int assigned = 0;
        // Iterates the guild's own hunter list; hunters that have no society profile are skipped.
        for (GuildHunter hunter : context.guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile == null || profile.status == HunterLifeStatus.DEAD) {
                continue;
            }

            HeadquartersRoomType preferred;
            // An injury countdown above zero sends the hunter to the infirmary even if the status
            // is not INJURED.
            if (profile.injuryDaysRemaining > 0 || profile.status == HunterLifeStatus.INJURED) {
                preferred = HeadquartersRoomType.INFIRMARY;
            } else if (profile.staffRole != null && !profile.staffRole.isBlank()) {
                preferred = HeadquartersRoomType.RECRUITMENT;
            } else if (profile.operationalState == HunterOperationalState.TRAINING) {
                preferred = HeadquartersRoomType.TRAINING;
            } else if (profile.operationalState == HunterOperationalState.WAITING_FOR_RAID
                    || profile.operationalState == HunterOperationalState.RAID_PREP) {
                preferred = HeadquartersRoomType.OPERATIONS;
            } else {
                preferred = HeadquartersRoomType.DORMITORY;
            }

            GuildHeadquartersRoom target = firstRoomWithCapacity(hq, preferred, profile.hunterId);
            if (target == null && preferred != HeadquartersRoomType.DORMITORY) {
                target = firstRoomWithCapacity(hq, HeadquartersRoomType.DORMITORY, profile.hunterId);
            }
            // The count only grows when assignHunter reports success, so a room that refuses the
            // hunter is not counted.
            if (target != null && hq.assignHunter(profile.hunterId, target)) {
                assigned++;
            }
        }

        // The cycle stamp and save happen even when no hunter was placed.
        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);
        return "Headquarters auto-assignment complete: " + assigned + " Hunter(s) placed.";
    }

    /**
     * Empties one room from the computer screen, whatever its type.
     */
    public static String clearRoomFromComputer(ServerPlayer player, UUID roomId, HunterSocietySavedData data) {
        if (player == null || player.getServer() == null || roomId == null || data == null) {
            return "Headquarters room unavailable.";
        }

        GuildContext context = guildContext(player);
        if (!context.validOwner()) {
            return context.error;
        }

        GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
        if (hq == null) {
            return "Your guild has no Headquarters.";
        }

        GuildHeadquartersRoom room = hq.room(roomId);
        if (room == null) {
            return "Headquarters room not found.";
        }

        // The count is read and presence is cleared before clearAssignments, because
        // clearRoomPresence walks the room's assigned hunters and would find none afterwards.
        int count = room.assignedCount();
        clearRoomPresence(player.getServer(), room, data);
        room.clearAssignments();
        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);
        return room.type.displayName() + " cleared (" + count + " assignment(s)).";
    }

    /**
     * Returns the first room of the type, in hq.rooms() order, whose hasCapacityFor accepts this
     * hunter, or null if none does.
     */
    private static GuildHeadquartersRoom firstRoomWithCapacity(GuildHeadquarters hq, HeadquartersRoomType type, UUID hunterId) {
        if (hq == null || type == null) {
            return null;
        }
        for (GuildHeadquartersRoom room : hq.rooms()) {
            if (room.type == type && room.hasCapacityFor(hunterId)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Called each server tick but throttled to run once per VISUAL_SYNC_INTERVAL_TICKS. Only guild
     * owners holding the planner receive the layout snapshot.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        long now = server.overworld().getGameTime();
        // Skips while fewer than 5 ticks have passed. If the game time is now below the last sync
        // tick, the now >= check fails and the sync runs at once instead of waiting.
        if (lastVisualSyncTick != Long.MIN_VALUE && now >= lastVisualSyncTick && now - lastVisualSyncTick < VISUAL_SYNC_INTERVAL_TICKS) {
            return;
        }
        lastVisualSyncTick = now;

        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!holdingPlanner(player)) {
                continue;
            }

            GuildContext context = guildContext(player);
            if (!context.validOwner()) {
                continue;
            }

            GuildHeadquarters hq = data.getHeadquarters(context.guild.id);
            if (hq == null) {
                continue;
            }

            // Uses SESSIONS.get rather than session(), so players who never used the planner get
            // no session created; syncPlannerSnapshot then falls back to TERRITORY mode with no
            // selection.
            syncPlannerSnapshot(player, hq, SESSIONS.get(player.getUUID()));
        }
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            SESSIONS.remove(player.getUUID());
        }
    }

    /**
     * Also resets the sync timer, so the next tick syncs immediately.
     */
    public static void clearAll() {
        SESSIONS.clear();
        lastVisualSyncTick = Long.MIN_VALUE;
    }

    /**
     * The three has*Assignment checks count an assignment only while the layout is active (online
     * with a territory); otherwise they report false even if an assignment is stored.
     */
    public static boolean hasDormitoryAssignment(UUID guildId, UUID hunterId, HunterSocietySavedData data) {
        if (!activeLayout(guildId, data)) {
            return false;
        }
        GuildHeadquartersRoom room = assignedRoom(guildId, hunterId, data);
        return room != null && room.type == HeadquartersRoomType.DORMITORY;
    }

    public static boolean hasTrainingAssignment(UUID guildId, UUID hunterId, HunterSocietySavedData data) {
        if (!activeLayout(guildId, data)) {
            return false;
        }
        GuildHeadquartersRoom room = assignedRoom(guildId, hunterId, data);
        return room != null && room.type == HeadquartersRoomType.TRAINING;
    }

    public static boolean hasInfirmaryAssignment(UUID guildId, UUID hunterId, HunterSocietySavedData data) {
        if (!activeLayout(guildId, data)) {
            return false;
        }
        GuildHeadquartersRoom room = assignedRoom(guildId, hunterId, data);
        return room != null && room.type == HeadquartersRoomType.INFIRMARY;
    }

    public static boolean hasRecruitmentOffice(UUID guildId, HunterSocietySavedData data) {
        if (!activeLayout(guildId, data)) {
            return false;
        }
        GuildHeadquarters hq = data.getHeadquarters(guildId);
        return hq != null && hq.roomCount(HeadquartersRoomType.RECRUITMENT) > 0;
    }

    /**
     * Bonus grows by 2 for each recruitment room after the first, starting at 3, with a cap of 8:
     * 1 room gives 3, 2 give 5, 3 give 7, and 4 or more give 8.
     */
    public static int recruitmentInterestBonus(UUID guildId, HunterSocietySavedData data) {
        if (!hasRecruitmentOffice(guildId, data)) {
            return 0;
        }
        GuildHeadquarters hq = data.getHeadquarters(guildId);
        int rooms = hq == null ? 0 : hq.roomCount(HeadquartersRoomType.RECRUITMENT);
        return Math.min(8, 3 + Math.max(0, rooms - 1) * 2);
    }

    /**
     * Counts living hunters of this guild assigned across all operations rooms. Hunters whose
     * profile is missing, dead, or tied to another guild are not counted even if they are still
     * listed in a room.
     */
    public static double operationsRaidBonus(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) {
            return 0.0D;
        }
        GuildHeadquarters hq = data.getHeadquarters(guildId);
        if (hq == null || !hq.online || !hq.hasTerritory()) {
            return 0.0D;
        }

        int assigned = 0;
        for (GuildHeadquartersRoom room : hq.rooms()) {
            if (room.type != HeadquartersRoomType.OPERATIONS) {
                continue;
            }
            for (UUID hunterId : room.assignedHunters()) {
                SocietyHunterProfile profile = data.getHunterProfile(hunterId);
                if (profile != null && profile.status != HunterLifeStatus.DEAD && guildId.equals(profile.slrGuildId)) {
                    assigned++;
                }
            }
        }

        if (assigned <= 0) {
            return 0.0D;
        }

        // 1 hunter gives 0.015, and each extra hunter adds 0.005, up to 0.030. So 2 give 0.020, 3
        // give 0.025, and 4 or more give 0.030.
        return Math.min(0.030D, 0.015D + Math.max(0, assigned - 1) * 0.005D);
    }

    /**
     * Clears the presence of hunters anchored to any room of the headquarters; the assignments
     * themselves are left in place.
     */
    public static void clearRoomPresence(MinecraftServer server, GuildHeadquarters hq, HunterSocietySavedData data) {
        if (server == null || hq == null || data == null) {
            return;
        }

        for (GuildHeadquartersRoom room : hq.rooms()) {
            clearRoomPresence(server, room, data);
        }
    }

    private static void clearRoomPresence(MinecraftServer server, GuildHeadquartersRoom room, HunterSocietySavedData data) {
        if (server == null || room == null || data == null) {
            return;
        }

        for (UUID hunterId : room.assignedHunters()) {
            SocietyHunterProfile profile = data.getHunterProfile(hunterId);
            // Only hunters whose presence group is this room's id are cleared; assigned hunters
            // anchored elsewhere keep their presence.
            if (profile != null && profile.presenceGroupId != null && profile.presenceGroupId.equals(room.id)) {
                HunterPresenceManager.clearProfile(server, profile);
            }
        }
    }

    /**
     * An active layout means the headquarters exists, is online and has a territory.
     */
    private static boolean activeLayout(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) {
            return false;
        }
        GuildHeadquarters hq = data.getHeadquarters(guildId);
        return hq != null && hq.online && hq.hasTerritory();
    }

    private static GuildHeadquartersRoom assignedRoom(UUID guildId, UUID hunterId, HunterSocietySavedData data) {
        if (guildId == null || hunterId == null || data == null) {
            return null;
        }
        GuildHeadquarters hq = data.getHeadquarters(guildId);
        return hq == null ? null : hq.assignedRoom(hunterId);
    }

    /**
     * In territory mode, clicking the same block twice removes the room containing that block. If
     * no room contains it, the code continues with a 1×1×1 box, which the size check then rejects
     * as too small.
     */
    private static void defineTerritory(ServerPlayer player, HunterSocietySavedData data, GuildHeadquarters hq, BlockPos first, BlockPos second) {
        if (first.equals(second)) {
            GuildHeadquartersRoom room = hq.roomContaining(first);
            if (room != null) {
                clearRoomPresence(player.getServer(), room, data);
                hq.removeRoom(room.id);
                hq.updatedCycle = data.getSimulationCycle();
                data.putHeadquarters(hq);
                plannerSuccess(player, Component.translatable("message.hunter_society.hq_planner.success.room_removed", room.type.displayName()));
                return;
            }
        }

        // Bounds are inclusive, so corners (0,64,0) and (191,159,191) give 192×96×192, exactly the
        // maximum allowed.
        Bounds bounds = Bounds.of(first, second);
        if (bounds.width < MIN_TERRITORY_HORIZONTAL || bounds.depth < MIN_TERRITORY_HORIZONTAL || bounds.height < MIN_TERRITORY_VERTICAL) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.territory_small"));
            return;
        }

        if (bounds.width > MAX_HORIZONTAL_SPAN || bounds.depth > MAX_HORIZONTAL_SPAN || bounds.height > MAX_VERTICAL_SPAN) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.territory_large"));
            return;
        }

        // The headquarters computer's own position must lie inside the new territory.
        if (!bounds.contains(hq.pos())) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.computer_outside"));
            return;
        }

        // The room count is taken and presence cleared before hq.defineTerritory runs, so the
        // rooms-reset notice and the presence clearing use the rooms that existed before the
        // territory was replaced.
        int oldRooms = hq.roomCount();
        clearRoomPresence(player.getServer(), hq, data);
        hq.defineTerritory(first, second);
        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);
        plannerSuccess(player, Component.translatable("message.hunter_society.hq_planner.success.territory", bounds.width, bounds.height, bounds.depth));
        if (oldRooms > 0) {
            plannerInfo(player, Component.translatable("message.hunter_society.hq_planner.info.rooms_reset"));
        }
    }

    /**
     * Validation runs in a fixed order: territory exists, room limit, minimum size, maximum size,
     * inside the territory, no overlap with another room. The first check that fails decides the
     * error shown.
     */
    private static void defineRoom(ServerPlayer player, HunterSocietySavedData data, GuildHeadquarters hq, HeadquartersRoomType type, BlockPos first, BlockPos second) {
        if (!hq.hasTerritory()) {
            plannerWarning(player, Component.translatable("message.hunter_society.hq_planner.warning.territory_first"));
            return;
        }

        if (hq.roomCount() >= MAX_ROOMS) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.max_rooms", MAX_ROOMS));
            return;
        }

        Bounds bounds = Bounds.of(first, second);
        if (bounds.width < 3 || bounds.depth < 3 || bounds.height < 3) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.room_small"));
            return;
        }

        if (bounds.width > MAX_ROOM_HORIZONTAL || bounds.depth > MAX_ROOM_HORIZONTAL || bounds.height > MAX_ROOM_VERTICAL) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.room_large"));
            return;
        }

        // The room must fit inside the territory using its normalized min and max corners, not the
        // raw click positions.
        if (!hq.containsTerritory(bounds.min, bounds.max)) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.room_outside"));
            return;
        }

        if (hq.roomOverlaps(bounds.min, bounds.max)) {
            plannerError(player, Component.translatable("message.hunter_society.hq_planner.error.overlap"));
            return;
        }

        // Each room gets a random id, and that id is what assignments and presence group ids are
        // compared against.
        GuildHeadquartersRoom room = new GuildHeadquartersRoom(UUID.randomUUID(), type, bounds.min, bounds.max, data.getSimulationCycle());
        hq.addRoom(room);
        hq.updatedCycle = data.getSimulationCycle();
        data.putHeadquarters(hq);

        plannerSuccess(player, Component.translatable("message.hunter_society.hq_planner.success.room", type.displayName(), bounds.width, bounds.height, bounds.depth));
        if (type == HeadquartersRoomType.STORAGE) {
            plannerNext(player, Component.translatable("message.hunter_society.hq_planner.next.storage"));
        } else {
            plannerNext(player, Component.translatable("message.hunter_society.hq_planner.next.assignment"));
        }
    }

    /**
     * Picks a stable per-hunter spot inside the room, one block in from the min walls and one
     * block above the floor, so the same hunter and room always give the same anchor. For example,
     * a room from (0,64,0) to (10,68,6) has usableX 9 and usableZ 5. A hash of 100 gives x = 1 +
     * 100 mod 9 = 2, z = 1 + (100/17 = 5) mod 5 = 1, and y = min(67, 65) = 65.
     */
    private static BlockPos assignmentAnchor(GuildHeadquartersRoom room, UUID hunterId) {
        BlockPos min = room.min();
        BlockPos max = room.max();
        int usableX = Math.max(1, max.getX() - min.getX() - 1);
        int usableZ = Math.max(1, max.getZ() - min.getZ() - 1);
        int hash = hunterId.hashCode();
        // floorMod keeps the offset within 0..usable-1 even for negative hash codes.
        int x = min.getX() + 1 + Math.floorMod(hash, usableX);
        int z = min.getZ() + 1 + Math.floorMod(hash / 17, usableZ);
        int y = Math.min(max.getY() - 1, min.getY() + 1);
        return new BlockPos(x, y, z);
    }

    private static double distanceSqr(BlockPos a, BlockPos b) {
        long dx = (long) a.getX() - b.getX();
        long dy = (long) a.getY() - b.getY();
        long dz = (long) a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Builds the NBT payload the client uses to draw the planner: the territory box, every room's
     * type and corners (as BlockPos.asLong values), and the pending first corner if there is one.
     * It is sent even when the territory is not defined yet.
     */
    private static void syncPlannerSnapshot(ServerPlayer player, GuildHeadquarters hq, PlannerSession session) {
        if (player == null || hq == null) {
            return;
        }

        CompoundTag tag = new CompoundTag();
        tag.putBoolean("active", true);
        tag.putString("dimension", hq.dimension);
        HeadquartersPlannerMode currentMode = session == null ? HeadquartersPlannerMode.TERRITORY : session.mode;
        tag.putString("mode", currentMode.name());

        if (hq.hasTerritory()) {
            tag.putBoolean("hasTerritory", true);
            tag.putLong("territoryMin", hq.territoryMin().asLong());
            tag.putLong("territoryMax", hq.territoryMax().asLong());
        }

        ListTag rooms = new ListTag();
        for (GuildHeadquartersRoom room : hq.rooms()) {
            CompoundTag roomTag = new CompoundTag();
            roomTag.putString("type", room.type.name());
            roomTag.putLong("min", room.min().asLong());
            roomTag.putLong("max", room.max().asLong());
            rooms.add(roomTag);
        }
        tag.put("rooms", rooms);

        // A pending corner is included only if it belongs to the headquarters' dimension.
        if (session != null && session.first != null && hq.dimension.equals(session.dimension)) {
            // Pending first corner, together with the mode it was picked in.
            tag.putBoolean("hasSelection", true);
            tag.putLong("selectionFirst", session.first.asLong());
            tag.putString("selectionMode", session.selectionMode.name());
        }

        HunterSocietyNetwork.sendPlannerData(player, tag);
    }

    /**
     * The planner counts when it is in either hand.
     */
    private static boolean holdingPlanner(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return (!main.isEmpty() && main.is((Item) HunterSocietyItems.HQ_PLANNER.get()))
                || (!off.isEmpty() && off.is((Item) HunterSocietyItems.HQ_PLANNER.get()));
    }

    /**
     * Always returns a session, creating a TERRITORY-mode one on first use.
     */
    private static PlannerSession session(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player.getUUID(), ignored -> new PlannerSession());
    }

    /**
     * Resolves the player's current guild and accepts only its owner. The error text is returned
     * for the caller to show, and a non-owner result still carries the guild.
     */
    private static GuildContext guildContext(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return new GuildContext(null, "Player unavailable.", false);
        }

        GuildSavedData slr = GuildSavedData.get(player.getServer().overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, slr);
        if (guild == null) {
            return new GuildContext(null, "Join or create a guild first.", false);
        }
        if (!player.getUUID().equals(guild.ownerUUID)) {
            return new GuildContext(guild, "Only the Guild Master can edit Headquarters territory, rooms and assignments.", false);
        }
        return new GuildContext(guild, "", true);
    }

    private static void plannerModeMessage(ServerPlayer player, HeadquartersPlannerMode mode) {
        if (player == null) {
            return;
        }

        Component text = plannerPrefix()
                .append(Component.translatable("message.hunter_society.hq_planner.mode_label").withStyle(ChatFormatting.GRAY))
                .append(plannerModeName(mode).copy().withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal("\n→ ").withStyle(ChatFormatting.YELLOW))
                .append(plannerModeHint(mode).copy().withStyle(ChatFormatting.WHITE));
        player.sendSystemMessage(text);
    }

    private static void plannerHelpMessage(ServerPlayer player, HeadquartersPlannerMode mode) {
        if (player == null) {
            return;
        }

        Component text = plannerPrefix()
                .append(Component.translatable("message.hunter_society.hq_planner.mode_label").withStyle(ChatFormatting.GRAY))
                .append(plannerModeName(mode).copy().withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal("\n→ ").withStyle(ChatFormatting.YELLOW))
                .append(plannerModeHint(mode).copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal("\n"))
                .append(Component.translatable("message.hunter_society.hq_planner.help.controls").withStyle(ChatFormatting.DARK_GRAY));
        player.sendSystemMessage(text);
    }

    private static void plannerFirstCornerMessage(ServerPlayer player, HeadquartersPlannerMode mode, BlockPos pos) {
        if (player == null || pos == null) {
            return;
        }

        Component text = plannerPrefix()
                .append(plannerModeName(mode).copy().withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("message.hunter_society.hq_planner.corner_one").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(Component.literal(" " + coords(pos)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("\n→ ").withStyle(ChatFormatting.YELLOW))
                .append(Component.translatable("message.hunter_society.hq_planner.corner_two_action").withStyle(ChatFormatting.WHITE));
        player.sendSystemMessage(text);
    }

    private static MutableComponent plannerPrefix() {
        return Component.literal("[QG] ").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
    }

    /**
     * A null mode falls back to the territory key; otherwise the lowercased enum name is appended
     * to the translation key.
     */
    private static Component plannerModeName(HeadquartersPlannerMode mode) {
        String suffix = mode == null ? "territory" : mode.name().toLowerCase(Locale.ROOT);
        return Component.translatable("message.hunter_society.hq_planner.mode." + suffix);
    }

    private static Component plannerModeHint(HeadquartersPlannerMode mode) {
        String suffix = mode == null ? "territory" : mode.name().toLowerCase(Locale.ROOT);
        return Component.translatable("message.hunter_society.hq_planner.hint." + suffix);
    }

    private static void plannerSuccess(ServerPlayer player, Component text) {
        plannerStatus(player, "✓ ", ChatFormatting.GREEN, text, ChatFormatting.GREEN);
    }

    private static void plannerError(ServerPlayer player, Component text) {
        plannerStatus(player, "✕ ", ChatFormatting.RED, text, ChatFormatting.RED);
    }

    private static void plannerWarning(ServerPlayer player, Component text) {
        plannerStatus(player, "! ", ChatFormatting.GOLD, text, ChatFormatting.YELLOW);
    }

    private static void plannerInfo(ServerPlayer player, Component text) {
        plannerStatus(player, "• ", ChatFormatting.DARK_GRAY, text, ChatFormatting.GRAY);
    }

    private static void plannerNext(ServerPlayer player, Component text) {
        plannerStatus(player, "→ ", ChatFormatting.YELLOW, text, ChatFormatting.WHITE);
    }

    /**
     * Every status line has the same shape: prefix, a bold colored symbol, then a copy of the text
     * in the given color, so the caller's component is not restyled.
     */
    private static void plannerStatus(ServerPlayer player, String symbol, ChatFormatting symbolColor, Component text, ChatFormatting textColor) {
        if (player == null || text == null) {
            return;
        }

        player.sendSystemMessage(plannerPrefix()
                .append(Component.literal(symbol).withStyle(symbolColor, ChatFormatting.BOLD))
                .append(text.copy().withStyle(textColor)));
    }

    private static String coords(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Per-player planner state. An empty dimension together with a null first means no corner is
     * pending.
     */
    private static final class PlannerSession {
        HeadquartersPlannerMode mode = HeadquartersPlannerMode.TERRITORY;
        /**
         * Records the mode active when the first corner was picked. selectBlock compares it with
         * mode to drop a corner left over from another mode.
         */
        HeadquartersPlannerMode selectionMode = HeadquartersPlannerMode.TERRITORY;
        BlockPos first;
        String dimension = "";

        /**
         * Resets selectionMode to the current mode so a fresh selection starts aligned with it.
         */
        void clearSelection() {
            first = null;
            dimension = "";
            selectionMode = mode;
        }
    }

    /**
     * validOwner needs both the owner flag and a guild; the failing constructors in guildContext
     * set owner to false.
     */
    private record GuildContext(GuildData guild, String error, boolean owner) {
        boolean validOwner() {
            return owner && guild != null;
        }
    }

    /**
     * Axis-aligned box between two corners in any order, with sizes counted inclusively: (5,70,2)
     * and (3,68,2) give min (3,68,2), max (5,70,2), size 3×3×1.
     */
    private record Bounds(BlockPos min, BlockPos max, int width, int height, int depth) {
        static Bounds of(BlockPos a, BlockPos b) {
            // A null first corner becomes the origin and a null second corner copies the first, so
            // either case yields a valid 1×1×1 box rather than an exception.
            BlockPos first = a == null ? BlockPos.ZERO : a;
            BlockPos second = b == null ? first : b;
            BlockPos min = new BlockPos(
                    Math.min(first.getX(), second.getX()),
                    Math.min(first.getY(), second.getY()),
                    Math.min(first.getZ(), second.getZ()));
            BlockPos max = new BlockPos(
                    Math.max(first.getX(), second.getX()),
                    Math.max(first.getY(), second.getY()),
                    Math.max(first.getZ(), second.getZ()));
            return new Bounds(min, max,
                    max.getX() - min.getX() + 1,
                    max.getY() - min.getY() + 1,
                    max.getZ() - min.getZ() + 1);
        }

        /**
         * Inclusive on every face, so a block on the boundary counts as inside.
         */
        boolean contains(BlockPos pos) {
            return pos != null
                    && pos.getX() >= min.getX() && pos.getX() <= max.getX()
                    && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }
    }
}
