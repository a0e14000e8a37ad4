package com.welrebex.huntersociety.ui;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hq.GuildHeadquartersManager;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;

public final class HunterSocietyHubService {

    /**
     * Writes the headquarters summary under "headquarters" in root, replacing any earlier value
     * for that key.
     */
    private static void writeHeadquarters(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data) {
        CompoundTag hqTag = new CompoundTag();
        // With no guild, only "hasHQ" is written. With a guild but no headquarters, "inside" is
        // also written as false.
        if (guild == null) {
            hqTag.putBoolean("hasHQ", false);
            root.put("headquarters", hqTag);
            return;
        }
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        if (hq == null) {
            hqTag.putBoolean("hasHQ", false);
            hqTag.putBoolean("inside", false);
            root.put("headquarters", hqTag);
            return;
        }
        hqTag.putBoolean("hasHQ", true);
        hqTag.putBoolean("online", hq.online);
        hqTag.putString("dimension", hq.dimension);
        hqTag.putInt("x", hq.pos().getX());
        hqTag.putInt("y", hq.pos().getY());
        hqTag.putInt("z", hq.pos().getZ());
        hqTag.putInt("radius", hq.radius);
        hqTag.putBoolean("territoryDefined", hq.hasTerritory());
        if (hq.hasTerritory()) {
            hqTag.putInt("minX", hq.territoryMin().getX());
            hqTag.putInt("minY", hq.territoryMin().getY());
            hqTag.putInt("minZ", hq.territoryMin().getZ());
            hqTag.putInt("maxX", hq.territoryMax().getX());
            hqTag.putInt("maxY", hq.territoryMax().getY());
            hqTag.putInt("maxZ", hq.territoryMax().getZ());
        }
        hqTag.putInt("rooms", hq.roomCount());
        hqTag.putInt("trainingRooms", hq.roomCount(HeadquartersRoomType.TRAINING));
        hqTag.putInt("infirmaries", hq.roomCount(HeadquartersRoomType.INFIRMARY));
        hqTag.putInt("operationsRooms", hq.roomCount(HeadquartersRoomType.OPERATIONS));
        hqTag.putInt("storageRooms", hq.roomCount(HeadquartersRoomType.STORAGE));
        hqTag.putInt("dormitories", hq.roomCount(HeadquartersRoomType.DORMITORY));
        hqTag.putInt("recruitmentOffices", hq.roomCount(HeadquartersRoomType.RECRUITMENT));
        int assigned = 0;
        // This total includes hunters in every room type, unlike the headquarters page, which
        // leaves storage rooms out of its totals.
        for (GuildHeadquartersRoom room : hq.rooms()) assigned += room.assignedCount();
        hqTag.putInt("assignedHunters", assigned);
        hqTag.putLong("establishedCycle", hq.establishedCycle);
        // "inside" reflects the player's position, not the stored headquarters data.
        hqTag.putBoolean("inside", GuildHeadquartersManager.isInsideOwnHeadquarters(player));
        root.put("headquarters", hqTag);
    }

    /**
     * Builds the infirmary view under "view": room capacity, plus injured hunters sorted by
     * severity, remaining days and name.
     */
    private static void writeInfirmary(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        if (guild == null) {
            view.putBoolean("hasGuild", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasGuild", true);
        view.putBoolean("owner", player.getUUID().equals(guild.ownerUUID));
        view.putLong("cycle", data.getSimulationCycle());

        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        int infirmaryRooms = 0;
        int infirmaryCapacity = 0;
        int infirmaryAssigned = 0;
        if (hq != null) {
            for (GuildHeadquartersRoom room : hq.rooms()) {
                if (room.type != HeadquartersRoomType.INFIRMARY) continue;
                infirmaryRooms++;
                infirmaryCapacity += room.capacity();
                infirmaryAssigned += room.assignedCount();
            }
        }
        view.putInt("infirmaryRooms", infirmaryRooms);
        view.putInt("infirmaryCapacity", infirmaryCapacity);
        view.putInt("infirmaryAssigned", infirmaryAssigned);

        List<CompoundTag> rows = new ArrayList<>();
        int critical = 0;
        int severe = 0;
        long cycle = data.getSimulationCycle();
        for (GuildHunter guildHunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(guildHunter.id);
            // Hunters without a profile and dead hunters are left out of both the rows and the
            // critical and severe counts.
            if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            // Either remaining days or an INJURED status counts as injured, so a hunter with
            // status INJURED and zero days still appears in the list.
            boolean injured = profile.injuryDaysRemaining > 0 || profile.status == HunterLifeStatus.INJURED;
            if (!injured) continue;
            // A hunter only reaches this point when counted as injured, so a missing or NONE
            // severity is shown as MODERATE rather than as no injury.
            InjurySeverity severity = profile.injurySeverity == null ? InjurySeverity.MODERATE : profile.injurySeverity;
            if (severity == InjurySeverity.NONE) severity = InjurySeverity.MODERATE;
            if (severity == InjurySeverity.CRITICAL) critical++;
            if (severity == InjurySeverity.SEVERE) severe++;

            CompoundTag row = new CompoundTag();
            row.putString("key", guildHunter.id.toString());
            // The guild's own name wins and the profile name is the fallback. "Hunter" is used
            // only when both are null or blank.
            String displayName = guildHunter.name == null || guildHunter.name.isBlank() ? profile.name : guildHunter.name;
            row.putString("name", displayName == null || displayName.isBlank() ? "Hunter" : displayName);
            // Profile values take priority over guild values for rank and class. The guild value
            // is used only when the profile value is null or blank.
            row.putString("rank", profile.rank == null || profile.rank.isBlank() ? (guildHunter.rank == null ? "E" : guildHunter.rank) : profile.rank);
            row.putString("class", profile.hunterClass == null || profile.hunterClass.isBlank() ? (guildHunter.hunterClass == null ? "Hunter" : guildHunter.hunterClass) : profile.hunterClass);
            row.putString("severity", severity.name());
            row.putInt("severityLevel", severity.level());
            row.putString("injuryType", profile.injuryType == null || profile.injuryType.isBlank() ? "Combat injury" : profile.injuryType);
            row.putInt("days", Math.max(0, profile.injuryDaysRemaining));
            // The original length is never less than what remains, so remaining days never exceed
            // the total; e.g. 5 remaining with 3 original shows 5 of 5.
            row.putInt("originalDays", Math.max(profile.injuryDaysRemaining, profile.injuryOriginalDays));
            row.putLong("startedCycle", profile.injuryStartedCycle);
            // The recovery cycle is the current cycle plus the remaining days, with negative days
            // clamped to zero; e.g. cycle 40 with 3 days left gives 43.
            row.putLong("recoveryCycle", cycle + Math.max(0, profile.injuryDaysRemaining));
            // The risk is clamped to the range 0 to 1. For a critical injury under infirmary care,
            // the effective value below is this times 0.28, e.g. 0.5 becomes 0.14.
            double mortalityRisk = Math.max(0.0D, Math.min(1.0D, profile.injuryMortalityRisk));
            row.putDouble("mortalityRisk", mortalityRisk);
            row.putString("state", profile.operationalState == null ? "RECOVERING" : profile.operationalState.name());
            row.putString("lastOutcome", profile.lastOutcome == null ? "" : profile.lastOutcome);
            row.putInt("lastGateRank", Math.max(0, profile.lastGateRank));
            // A gate rank of zero or less yields an empty label instead of a rank name.
            row.putString("lastGate", profile.lastGateRank <= 0 ? "" : DungeonExpansionCompatibility.rankLabel(profile.lastGateRank) + "-Rank");
            boolean infirmaryCare = false;
            if (hq != null) {
                // The assigned room may be of any type, and only an infirmary counts as care here.
                GuildHeadquartersRoom assignedRoom = hq.assignedRoom(guildHunter.id);
                infirmaryCare = assignedRoom != null && assignedRoom.type == HeadquartersRoomType.INFIRMARY;
                if (infirmaryCare) row.putString("infirmaryRoom", assignedRoom.type.displayName());
            }
            row.putBoolean("infirmaryCare", infirmaryCare);
            // Infirmary care lowers the mortality risk of critical injuries
            row.putDouble("effectiveMortalityRisk", infirmaryCare && severity == InjurySeverity.CRITICAL ? mortalityRisk * 0.28D : mortalityRisk);
            rows.add(row);
        }
        // Most severe first, then longest recovery, then by name
        rows.sort((first, second) -> {
            // The arguments are swapped so that higher severity levels sort first (descending).
            int severityCompare = Integer.compare(second.getInt("severityLevel"), first.getInt("severityLevel"));
            if (severityCompare != 0) return severityCompare;
            int dayCompare = Integer.compare(second.getInt("days"), first.getInt("days"));
            if (dayCompare != 0) return dayCompare;
            // Ties on severity and days fall back to an ascending, case-insensitive name order, so
            // rows with equal sort keys still come out in a stable, readable order.
            return first.getString("name").compareToIgnoreCase(second.getString("name"));
        });
        ListTag injured = new ListTag();
        for (CompoundTag row : rows) injured.add(row);
        view.put("injured", injured);
        view.putInt("injuredCount", rows.size());
        view.putInt("criticalCount", critical);
        view.putInt("severeCount", severe);
        root.put("view", view);
    }

    /**
     * Builds the headquarters page under "view", with per-room rows and a per-hunter assignment
     * list.
     */
    private static void writeHeadquartersPage(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        if (guild == null) {
            view.putBoolean("hasGuild", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasGuild", true);
        view.putBoolean("owner", player.getUUID().equals(guild.ownerUUID));
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        if (hq == null) {
            view.putBoolean("hasHQ", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasHQ", true);
        view.putBoolean("online", hq.online);
        view.putBoolean("territoryDefined", hq.hasTerritory());
        view.putString("dimension", hq.dimension);
        view.putInt("computerX", hq.pos().getX());
        view.putInt("computerY", hq.pos().getY());
        view.putInt("computerZ", hq.pos().getZ());
        if (hq.hasTerritory()) {
            // Territory bounds are inclusive, hence the +1; min 10 and max 19 give a width of 10.
            int width = hq.territoryMax().getX() - hq.territoryMin().getX() + 1;
            int height = hq.territoryMax().getY() - hq.territoryMin().getY() + 1;
            int depth = hq.territoryMax().getZ() - hq.territoryMin().getZ() + 1;
            view.putInt("territoryWidth", width);
            view.putInt("territoryHeight", height);
            view.putInt("territoryDepth", depth);
        }
        view.putInt("trainingRooms", hq.roomCount(HeadquartersRoomType.TRAINING));
        view.putInt("infirmaries", hq.roomCount(HeadquartersRoomType.INFIRMARY));
        view.putInt("operationsRooms", hq.roomCount(HeadquartersRoomType.OPERATIONS));
        view.putInt("storageRooms", hq.roomCount(HeadquartersRoomType.STORAGE));
        view.putInt("dormitories", hq.roomCount(HeadquartersRoomType.DORMITORY));
        view.putInt("recruitmentOffices", hq.roomCount(HeadquartersRoomType.RECRUITMENT));
        view.putBoolean("recruitmentBonus", HeadquartersPlannerManager.hasRecruitmentOffice(guild.id, data));
        view.putInt("recruitmentInterestBonus", HeadquartersPlannerManager.recruitmentInterestBonus(guild.id, data));
        ListTag rooms = new ListTag();
        int totalCapacity = 0;
        int totalAssigned = 0;
        int index = 1;
        for (GuildHeadquartersRoom room : hq.rooms()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", room.id.toString());
            row.putString("type", room.type.name());
            // The numbering runs across all rooms in list order starting at 1, not separately per
            // type; the third room of any type is "#3".
            row.putString("label", room.type.displayName() + " #" + index++);
            row.putInt("assigned", room.assignedCount());
            row.putInt("capacity", room.capacity());
            row.putInt("storageLinked", hq.linkedStorageContainerCount(room));
            row.putInt("storageCapacity", room.storageContainerCapacity());
            // Storage rooms never take hunter assignments, so they are never assignable or full
            // and are kept out of the capacity totals below.
            row.putBoolean("assignable", room.type != HeadquartersRoomType.STORAGE);
            row.putBoolean("full", room.type != HeadquartersRoomType.STORAGE && room.assignedCount() >= room.capacity());
            row.putInt("x", room.center().getX());
            row.putInt("y", room.center().getY());
            row.putInt("z", room.center().getZ());
            // Room bounds are inclusive in the same way as the territory bounds.
            row.putInt("width", room.max().getX() - room.min().getX() + 1);
            row.putInt("height", room.max().getY() - room.min().getY() + 1);
            row.putInt("depth", room.max().getZ() - room.min().getZ() + 1);
            // The switch covers every room type without a default, so adding a type means adding
            // its effect text here.
            String effect = switch (room.type) {
                case TRAINING -> "+25% training XP for assigned Hunters";
                case INFIRMARY -> "Faster recovery and lower critical mortality risk";
                case OPERATIONS -> "Improves raid preparation and team readiness";
                case STORAGE -> "Physical warehouse linked to Guild Storage";
                case DORMITORY -> "Faster fatigue recovery and a living off-duty roster";
                case RECRUITMENT -> "Improves recruitment interest and houses guild staff";
            };
            row.putString("effect", effect);
            rooms.add(row);
            if (room.type != HeadquartersRoomType.STORAGE) {
                totalCapacity += room.capacity();
                totalAssigned += room.assignedCount();
            }
        }
        view.put("rooms", rooms);
        view.putInt("roomCount", rooms.size());
        view.putInt("totalCapacity", totalCapacity);
        view.putInt("assignedHunters", totalAssigned);

        ListTag hunters = new ListTag();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            CompoundTag row = new CompoundTag();
            row.putString("key", hunter.id.toString());
            row.putString("name", hunter.name);
            row.putString("rank", hunter.rank == null ? "E" : hunter.rank);
            row.putString("class", hunter.hunterClass == null ? "Hunter" : hunter.hunterClass);
            // The profile's operational state wins. Otherwise the guild status is used, and "IDLE"
            // when that is null too.
            row.putString("status", profile == null || profile.operationalState == null ? (hunter.status == null ? "IDLE" : hunter.status) : profile.operationalState.name());
            // "power" and "injury" are only written when a profile exists, so readers must handle
            // their absence.
            if (profile != null) {
                row.putLong("power", profile.power);
                row.putInt("injury", profile.injuryDaysRemaining);
            }
            putHealth(row, profile);
            // The headquarters was already checked for null above, so it can be used directly
            // here.
            GuildHeadquartersRoom assignedRoom = hq.assignedRoom(hunter.id);
            row.putBoolean("assigned", assignedRoom != null);
            if (assignedRoom != null) {
                row.putString("roomId", assignedRoom.id.toString());
                row.putString("room", assignedRoom.type.displayName());
            } else {
                row.putString("room", "Unassigned");
            }
            hunters.add(row);
        }
        view.put("hunters", hunters);
        root.put("view", view);
    }

    private static void putHealth(CompoundTag row, com.welrebex.huntersociety.data.SocietyHunterProfile profile) {
        // Without a profile, health is UNKNOWN and "healthy" is false, never FIT.
        if (profile == null) {
            row.putString("healthState", "UNKNOWN");
            row.putString("healthLabel", "UNKNOWN");
            row.putInt("healthDays", 0);
            row.putBoolean("healthy", false);
            return;
        }
        // Negative remaining days are clamped to zero for both the stored days and the label.
        int days = Math.max(0, profile.injuryDaysRemaining);
        row.putInt("healthDays", days);
        // Death is checked first, so a dead hunter with remaining injury days is still reported as
        // DEAD.
        if (profile.status == HunterLifeStatus.DEAD) {
            row.putString("healthState", "DEAD");
            row.putString("healthLabel", "DEAD");
            row.putBoolean("healthy", false);
        } else if (days > 0 || profile.status == HunterLifeStatus.INJURED) {
            row.putString("healthState", "INJURED");
            // The day count is appended only when positive; an INJURED status with zero days shows
            // just "INJURED".
            row.putString("healthLabel", days > 0 ? "INJURED • " + days + "d" : "INJURED");
            row.putBoolean("healthy", false);
        } else {
            row.putString("healthState", "FIT");
            row.putString("healthLabel", "FIT");
            row.putBoolean("healthy", true);
        }
    }

    private static String healthSeverity(com.welrebex.huntersociety.data.SocietyHunterProfile profile) {
        if (profile == null) return "UNKNOWN";
        if (profile.status == HunterLifeStatus.DEAD) return "DECEASED";
        // An injury with no recorded severity reads as MODERATE, matching the default used in the
        // infirmary view.
        if (profile.injurySeverity == null || profile.injurySeverity == InjurySeverity.NONE) {
            return profile.injuryDaysRemaining <= 0 && profile.status != HunterLifeStatus.INJURED ? "FIT" : "MODERATE";
        }
        return profile.injurySeverity.displayName().toUpperCase(Locale.ROOT);
    }

    private static CompoundTag operationTag(GuildOperationRecord op) {
        CompoundTag row = new CompoundTag();
        // A null record gives an empty tag rather than one filled with defaults.
        if (op == null) return row;
        row.putString("key", op.id == null ? "" : op.id.toString());
        row.putString("guild", op.guildName == null ? "Guild" : op.guildName);
        row.putString("team", op.teamName == null ? "Team" : op.teamName);
        row.putString("gate", op.gateName == null ? "Gate" : op.gateName);
        row.putString("type", op.type == null ? "RAID" : op.type);
        row.putString("outcome", op.outcome == null ? "UNKNOWN" : op.outcome);
        // The numeric rank is written unclamped, while the label comes from the compatibility
        // helper.
        row.putInt("rank", op.gateRank);
        row.putString("rankLabel", com.welrebex.huntersociety.compat.DungeonExpansionCompatibility.rankLabel(op.gateRank));
        row.putLong("cycle", op.cycle);
        row.putLong("xp", op.xp);
        row.putLong("gold", op.gold);
        row.putInt("crystals", op.crystals);
        row.putInt("injuries", op.injuries);
        row.putInt("deaths", op.deaths);
        row.putBoolean("playerAssisted", op.playerAssisted);
        row.putString("note", op.note == null ? "" : op.note);
        return row;
    }

    /**
     * Null, blank, unparsable or out-of-range input returns the fallback. Surrounding whitespace
     * is trimmed before parsing.
     */
    private static long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as parseLong, for int values; e.g. "3000000000" overflows and returns
     * the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return raw == null || raw.isBlank() ? fallback : Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only listed tab names pass through, trimmed and lowercased; null or any unknown name becomes
     * "overview".
     */
    private static String normalizeTab(String tab) {
        if (tab == null) return "overview";
        return switch (tab.trim().toLowerCase(Locale.ROOT)) {
            case "path",
                 "create_guild",
                 "directory",
                 "guild_profile",
                 "ranking",
                 "contacts",
                 "profile",
                 "hunter_profile",
                 "offers",
                 "career",
                 "raids",
                 "guild_raids",
                 "my_team",
                 "my_guild",
                 "hunters",
                 "infirmary",
                 "teams",
                 "gates",
                 "emergency",
                 "partnerships",
                 "recruitment",
                 "transfers",
                 "finances",
                 "storage",
                 "shop",
                 "management",
                 "headquarters",
                 "debug" -> tab.trim().toLowerCase(Locale.ROOT);
            default -> "overview";
        };
    }
}
