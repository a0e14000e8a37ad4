/*
 * Tracks how a player's relationship with canonical Society hunters grows, persisting each contact
 * inside the overworld's saved data. A throttled server tick scans around every online player for
 * nearby Society combatant hunters and counts proximity encounters, while recordSharedGateBreak
 * and recordSharedRaid add larger gains from joint operations. Each path raises relation points,
 * asks refreshTier for a tier capped by maximumAllowedTier, marks the data dirty and may message
 * the player. The remaining public helpers turn contacts and names into sorted lists, display text
 * and hints for presentation.
 */
package com.welrebex.huntersociety.contact;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.CanonicalContactRecord;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;

public final class CanonicalContactManager {
    /**
     * Minimum gap, in overworld game ticks, between two proximity scans.
     */
    private static final long ENCOUNTER_SCAN_INTERVAL = 20L;
    /**
     * Game ticks that must pass before the same hunter can count as another proximity encounter.
     */
    private static final long REPEAT_ENCOUNTER_COOLDOWN = 7200L;
    /**
     * Blocks added on every side of the player's bounding box, so the search area is a box rather
     * than a sphere.
     */
    private static final double ENCOUNTER_RADIUS = 14.0D;
    /**
     * Long.MIN_VALUE marks that no scan has run yet, so the first tick always scans; this static
     * value outlives a single server unless reset.
     */
    private static long lastScanTick = Long.MIN_VALUE;

    private CanonicalContactManager() {}

    /**
     * Clearing the throttle lets the next tick scan at once instead of waiting for the interval.
     */
    public static void resetTransientState() {
        lastScanTick = Long.MIN_VALUE;
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();
        // The scan is skipped only while fewer than 20 ticks have passed; if the game time goes
        // backwards (now below the last scan), the check falls through and the scan runs and
        // re-anchors.
        if (lastScanTick != Long.MIN_VALUE && now >= lastScanTick && (now - lastScanTick) < ENCOUNTER_SCAN_INTERVAL) return;
        lastScanTick = now;

        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            AABB box = player.getBoundingBox().inflate(ENCOUNTER_RADIUS);
            // The filter drops non-combatant hunters before any profile lookup is made.
            List<HunterEntity> hunters = player.serverLevel().getEntitiesOfClass(HunterEntity.class, box, HunterPresenceManager::isSocietyCombatant);
            for (HunterEntity hunter : hunters) {
                SocietyHunterProfile profile = HunterPresenceManager.profileFor(data, hunter);
                // Only hunters whose profile is marked canonical build contacts; unknown hunters
                // are ignored.
                if (profile == null || !profile.canonical) continue;
                recordEncounter(player, profile, data, now);
            }
        }
    }

    /**
     * A first encounter lifts points to at least 10 and records history; later ones add 2 points,
     * but only after the cooldown has elapsed since the last counted encounter.
     */
    private static void recordEncounter(ServerPlayer player, SocietyHunterProfile hunter,
                                        HunterSocietySavedData data, long now) {
        SocietyPlayerProfile playerProfile = data.getOrCreatePlayerProfile(player.getUUID());
        CanonicalContactRecord contact = playerProfile.getOrCreateCanonicalContact(hunter.hunterId, hunter.name);
        long cycle = data.getSimulationCycle();
        boolean first = contact.encounters <= 0;

        // When lastEncounterGameTime is still Long.MIN_VALUE, for example after a contact was
        // created by a shared operation, the cooldown is bypassed and this encounter counts at
        // once.
        if (!first && contact.lastEncounterGameTime != Long.MIN_VALUE
                && (now - contact.lastEncounterGameTime) < REPEAT_ENCOUNTER_COOLDOWN) {
            return;
        }

        // The stored name is refreshed every time so renamed hunters show their current name.
        contact.hunterName = hunter.name;
        contact.encounters++;
        contact.lastEncounterCycle = cycle;
        contact.lastEncounterGameTime = now;
        if (first) {
            contact.firstEncounterCycle = cycle;
            contact.relationPoints = Math.max(contact.relationPoints, 10);
            contact.addHistory(cycle, "First field encounter with " + hunter.name + ".");
        } else {
            contact.relationPoints += 2;
        }

        // The tier is captured before refreshing so a promotion can be detected and announced.
        String before = contact.relationTier;
        refreshTier(playerProfile, hunter, contact);
        data.setDirty();

        if (first) {
            player.sendSystemMessage(Component.literal("New contact: " + hunter.name).withStyle(ChatFormatting.AQUA));
        } else if (!before.equals(contact.relationTier)) {
            player.sendSystemMessage(Component.literal(hunter.name + " now regards you as "
                + displayTier(contact.relationTier) + ".").withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * A non-blank operation key equal to the last one stored is ignored, so repeated reports of
     * one operation add nothing; a blank or null key is never deduplicated.
     */
    public static void recordSharedGateBreak(ServerPlayer player, SocietyHunterProfile hunter,
                                             int gateRank, String gateName, String operationKey,
                                             HunterSocietySavedData data) {
        if (player == null || hunter == null || !hunter.canonical || data == null) return;
        SocietyPlayerProfile playerProfile = data.getOrCreatePlayerProfile(player.getUUID());
        CanonicalContactRecord contact = playerProfile.getOrCreateCanonicalContact(hunter.hunterId, hunter.name);
        long cycle = data.getSimulationCycle();
        String safeKey = operationKey == null ? "" : operationKey.trim();

        if (!safeKey.isBlank() && safeKey.equals(contact.lastSharedOperationKey)) {
            return;
        }

        // Meeting a hunter first through an operation also counts as the first encounter, with the
        // same 10-point floor.
        if (contact.encounters <= 0) {
            contact.encounters = 1;
            contact.firstEncounterCycle = cycle;
            contact.lastEncounterCycle = cycle;
            contact.relationPoints = Math.max(contact.relationPoints, 10);
            contact.addHistory(cycle, "First met " + hunter.name + " during an emergency operation.");
        }

        contact.sharedOperations++;
        contact.lastSharedOperationCycle = cycle;
        contact.lastSharedOperationKey = safeKey;
        // Gains 10 plus the rank clamped to 0..9: rank 3 adds 13, rank 15 adds 19, rank -2 adds
        // 10.
        contact.relationPoints += 10 + Math.max(0, Math.min(9, gateRank));

        // Without a usable gate name the label is built from the rank label of the compatibility
        // layer.
        String label = gateName == null || gateName.isBlank() ? DungeonExpansionCompatibility.rankLabel(gateRank) + "-Rank Gate Break" : gateName;
        contact.addHistory(cycle, "Cleared " + label + " together.");

        String before = contact.relationTier;
        refreshTier(playerProfile, hunter, contact);
        data.setDirty();
        if (!before.equals(contact.relationTier)) {
            player.sendSystemMessage(Component.literal(hunter.name + " relationship advanced to "
                + displayTier(contact.relationTier) + ".").withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Same deduplication and first-meeting handling as a gate break, but the reward depends on
     * whether the Gate was cleared.
     */
    public static void recordSharedRaid(ServerPlayer player, SocietyHunterProfile hunter,
                                        int gateRank, String gateName, boolean cleared,
                                        String operationKey, HunterSocietySavedData data) {
        if (player == null || hunter == null || !hunter.canonical || data == null) return;
        SocietyPlayerProfile playerProfile = data.getOrCreatePlayerProfile(player.getUUID());
        CanonicalContactRecord contact = playerProfile.getOrCreateCanonicalContact(hunter.hunterId, hunter.name);
        long cycle = data.getSimulationCycle();
        String safeKey = operationKey == null ? "" : operationKey.trim();

        if (!safeKey.isBlank() && safeKey.equals(contact.lastSharedOperationKey)) {
            return;
        }

        if (contact.encounters <= 0) {
            contact.encounters = 1;
            contact.firstEncounterCycle = cycle;
            contact.lastEncounterCycle = cycle;
            contact.relationPoints = Math.max(contact.relationPoints, 10);
            contact.addHistory(cycle, "First met " + hunter.name + " during a Gate raid.");
        }

        contact.sharedOperations++;
        contact.lastSharedOperationCycle = cycle;
        contact.lastSharedOperationKey = safeKey;
        // Rank is clamped to 1..9 here, so a cleared rank 0 Gate still adds 6 points and a cleared
        // rank 12 Gate adds 14; an uncleared raid always adds 2.
        int rankValue = Math.max(1, Math.min(9, gateRank));
        contact.relationPoints += cleared ? 5 + rankValue : 2;

        String label = gateName == null || gateName.isBlank()
            ? DungeonExpansionCompatibility.rankLabel(gateRank) + "-Rank Gate"
            : gateName;
        contact.addHistory(cycle, cleared ? "Cleared " + label + " together."
            : "Raided " + label + " together, but the Gate was not cleared.");

        String before = contact.relationTier;
        refreshTier(playerProfile, hunter, contact);
        data.setDirty();
        if (!before.equals(contact.relationTier)) {
            player.sendSystemMessage(Component.literal(hunter.name + " relationship advanced to "
                + displayTier(contact.relationTier) + ".").withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Orders contacts from highest tier to lowest, then alphabetically by name; a null name sorts
     * as an empty string, ahead of others in its tier.
     */
    public static List<CanonicalContactRecord> sortedContacts(SocietyPlayerProfile profile) {
        if (profile == null) return List.of();
        return profile.canonicalContacts().stream()
            .sorted(Comparator.comparingInt((CanonicalContactRecord c) -> tierScore(c.relationTier)).reversed()
                .thenComparing(c -> c.hunterName == null ? "" : c.hunterName))
            .toList();
    }

    /**
     * Looks up the normalized name, so case, surrounding spaces and accented e letters do not
     * matter; unlisted names get the generic focus text.
     */
    public static String focusFor(String name) {
        String key = normalize(name);
        if (key.equals("thomas andre")) return "Power, major crises and proving you can be relied on.";
        if (key.equals("liu zhigang")) return "High-level combat, discipline and international operations.";
        if (key.equals("cha hae-in")) return "Shared raids, protecting Hunters and reliable teamwork.";
        if (key.equals("baek yoonho")) return "Guild cooperation, field support and protecting teams.";
        if (key.equals("choi jong-in")) return "Successful operations, strategy and professional agreements.";
        if (key.equals("go gunhee")) return "Association trust, public reputation and national-level service.";
        if (key.equals("kang taeshik")) return "Stealth combat, dangerous field work and whether you can read his intentions.";
        return "Shared operations, reputation and proven reliability.";
    }

    /**
     * Unlisted names fall back to RARE, the same value as the explicitly listed middle group.
     */
    public static String rarityFor(String name) {
        String key = normalize(name);
        if (key.equals("thomas andre") || key.equals("liu zhigang")
            || key.equals("christopher reed") || key.equals("siddharth bachchan")) return "EXTREME";
        if (key.equals("go gunhee") || key.equals("goto ryuji")
            || key.equals("hwang dongsoo")) return "RARE";
        if (key.equals("cha hae-in") || key.equals("baek yoonho")
            || key.equals("choi jong-in") || key.equals("kang taeshik")) return "OCCASIONAL";
        return "RARE";
    }

    /**
     * A missing tier is read as ACQUAINTANCE; ALLY returns before the name check, so the
     * national-level hint only appears below that tier.
     */
    public static String nextStepHint(SocietyPlayerProfile player, SocietyHunterProfile hunter,
                                      CanonicalContactRecord contact) {
        if (contact == null || hunter == null) return "Meet this Hunter during a real Society event.";
        String tier = contact.relationTier == null ? "ACQUAINTANCE" : contact.relationTier;
        if ("ALLY".equals(tier)) return "This Hunter considers you a proven ally.";

        String key = normalize(hunter.name);
        if ((key.equals("thomas andre") || key.equals("liu zhigang")) && !player.nationalLevel) {
            return "National-level recognition or an exceptional world ranking is expected before deeper trust.";
        }
        if ("ACQUAINTANCE".equals(tier)) {
            return "Complete dangerous operations together instead of seeking repeated casual encounters.";
        }
        if ("RESPECTED".equals(tier)) {
            return "Build a longer record of successful shared operations and public trust.";
        }
        return "Only repeated major operations and exceptional reliability can turn trust into an alliance.";
    }

    /**
     * Turns an enum-style tier into sentence case, for example "TRUSTED" to "Trusted" and
     * "SOME_TIER" to "Some tier"; null or blank gives "Acquaintance".
     */
    public static String displayTier(String tier) {
        if (tier == null || tier.isBlank()) return "Acquaintance";
        String lower = tier.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Points map to tiers at 30, 70 and 120, then are capped; for example 75 points with a cap of
     * 2 gives RESPECTED rather than TRUSTED.
     */
    private static void refreshTier(SocietyPlayerProfile player, SocietyHunterProfile hunter,
                                    CanonicalContactRecord contact) {
        int points = Math.max(0, contact.relationPoints);
        int max = maximumAllowedTier(player, hunter, contact);
        int target = points >= 120 ? 4 : points >= 70 ? 3 : points >= 30 ? 2 : 1;
        target = Math.min(target, max);
        int old = tierScore(contact.relationTier);
        // Tiers only ever rise here, so a lower cap or fewer points never demotes an existing
        // tier.
        if (target > old) {
            contact.relationTier = tierName(target);
            // History is stamped with the last encounter cycle, floored at 0 for contacts that
            // have not set it.
            contact.addHistory(Math.max(0L, contact.lastEncounterCycle), "Relationship reached " + displayTier(contact.relationTier) + ".");
        } else if (old <= 0) {
            contact.relationTier = "ACQUAINTANCE";
        }
    }

    /**
     * Returns the highest tier score (1..4) the player may reach with this hunter, depending on
     * reputation, national status, world rank and shared operations.
     */
    private static int maximumAllowedTier(SocietyPlayerProfile player, SocietyHunterProfile hunter,
                                          CanonicalContactRecord contact) {
        String key = normalize(hunter.name);
        int rep = player == null ? 0 : player.publicReputation;
        boolean national = player != null && player.nationalLevel;
        // A world rank counts as elite only within 1..25; zero or negative ranks are treated as
        // unranked.
        boolean eliteWorldRank = player != null && player.lastWorldRank > 0 && player.lastWorldRank <= 25;

        if (key.equals("thomas andre") || key.equals("liu zhigang")
            || key.equals("christopher reed") || key.equals("siddharth bachchan")) {
            // For the top group, a player with neither national status, elite rank nor 60
            // reputation is held at ACQUAINTANCE; elite rank or reputation alone only unlock
            // RESPECTED.
            if (!national && !eliteWorldRank && rep < 60) return 1;
            if (!national) return 2;
            // For example, a national-level player with 5 shared operations and 70 reputation can
            // reach ALLY, while 2 operations and 35 reputation stop at TRUSTED.
            if (contact.sharedOperations >= 2 && rep >= 35) {
                return contact.sharedOperations >= 5 && rep >= 70 ? 4 : 3;
            }
            return 2;
        }

        if (key.equals("go gunhee")) {
            // For this hunter, national status alone already allows TRUSTED, and ALLY needs both
            // national status and 80 reputation.
            if (rep < 25 && !national) return 1;
            if (rep < 60 && !national) return 2;
            if (rep >= 80 && national) return 4;
            return 3;
        }

        // Other hunters stay at ACQUAINTANCE until there is a shared operation or at least 30
        // points.
        if (contact.sharedOperations < 1 && contact.relationPoints < 30) return 1;
        if (contact.sharedOperations >= 2 && rep >= 20) {
            return contact.sharedOperations >= 5 && rep >= 50 ? 4 : 3;
        }
        return 2;
    }

    /**
     * Case-insensitive; null and unrecognized names score 0, which refreshTier treats as below
     * ACQUAINTANCE.
     */
    private static int tierScore(String tier) {
        if (tier == null) return 0;
        return switch (tier.toUpperCase(Locale.ROOT)) {
            case "ALLY" -> 4;
            case "TRUSTED" -> 3;
            case "RESPECTED" -> 2;
            case "ACQUAINTANCE" -> 1;
            default -> 0;
        };
    }

    /**
     * Any score outside 2..4, including 0 or negatives, maps to ACQUAINTANCE.
     */
    private static String tierName(int score) {
        return switch (score) {
            case 4 -> "ALLY";
            case 3 -> "TRUSTED";
            case 2 -> "RESPECTED";
            default -> "ACQUAINTANCE";
        };
    }

    /**
     * Null becomes an empty string, so comparisons against listed names simply fail instead of
     * throwing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
            .replace('é', 'e').replace('è', 'e').replace('ê', 'e');
    }
}
