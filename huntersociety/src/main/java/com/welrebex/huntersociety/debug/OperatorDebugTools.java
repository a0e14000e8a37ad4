/*
 * Lets an operator override guild progress, player funds and Hunter profile fields, and force a
 * Hunter into the operator's own guild or into free agency. Each public entry point checks the
 * caller and its inputs and returns a message at the first rejection. Otherwise it writes the
 * change into the guild roster data and the society profile records, stores the profiles back, and
 * builds its reply by reading the stored value back. Numeric input goes through parseNumber, which
 * throws IllegalArgumentException with a readable message that becomes the reply. Affiliation
 * changes share one order: detach the Hunter from every guild, cancel open transfers, update the
 * profile, then tidy teams in each guild touched.
 */
package com.welrebex.huntersociety.debug;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Operator-side debug mutations of guild and Hunter data.
 *
 * Each method checks operator permission itself, writes through the real data owners
 * and marks the changed data dirty on success. The returned string is a user-facing message.
 */
public final class OperatorDebugTools {
    /**
     * Static utility holder; the private constructor keeps it from being instantiated.
     */
    private OperatorDebugTools() {}

    /**
     * Applies one guild-level stat chosen by the normalized stat key, and only to the guild the
     * caller owns. Parse or range errors inside the switch come back as the exception message, and
     * in that case nothing is saved or marked dirty. Values are clamped rather than rejected, so
     * "level" with 15 stores 10, and the reply reports 10 because it rereads the stored value.
     */
    public static String setGuildStat(ServerPlayer player, GuildData guild, GuildSavedData slrData,
                                      HunterSocietySavedData societyData, String stat, String rawValue) {
        if (!isOperator(player)) return "Operator permission required.";
        if (guild == null) return "You do not currently belong to a guild.";
        if (!player.getUUID().equals(guild.ownerUUID)) return "Guild debug is limited to the guild you own.";

        // The player profile is created on demand so that reputation and cooldown writes have a
        // target; the guild profile may be absent and is then skipped.
        SocietyPlayerProfile profile = societyData.getOrCreatePlayerProfile(player.getUUID());
        SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);
        String key = normalize(stat);
        try {
            switch (key) {
                case "funds" -> {
                    // Funds go through the SLR gold balance rather than a stored field, so a
                    // refused add or spend aborts before anything is marked dirty.
                    long target = clampLong(parseNumber(rawValue), 0L, 9_000_000_000_000_000L);
                    if (!setPlayerFunds(player, target)) return "Unable to update SLR gold balance.";
                }
                case "level" -> {
                    int target = clampInt(parseNumber(rawValue), 1, 10);
                    guild.level = target;
                    // At level 10 the XP counter is zeroed; below it, existing XP is kept but
                    // pulled under the threshold for the new level. For example, if xpForLevel(3)
                    // returns 500, an old 900 becomes 499.
                    if (target >= 10) guild.xp = 0L;
                    else {
                        long maxXp = Math.max(1L, GuildData.xpForLevel(target));
                        guild.xp = Math.min(Math.max(0L, guild.xp), Math.max(0L, maxXp - 1L));
                    }
                }
                case "xp" -> {
                    // XP is capped at one below the threshold for the current level, so setting it
                    // can never by itself cross a level boundary; a level of 0 or less is treated
                    // as 1 for the lookup.
                    if (guild.level >= 10) guild.xp = 0L;
                    else {
                        long maxXp = Math.max(1L, GuildData.xpForLevel(Math.max(1, guild.level)));
                        guild.xp = clampLong(parseNumber(rawValue), 0L, Math.max(0L, maxXp - 1L));
                    }
                }
                case "clears" -> guild.totalClears = clampInt(parseNumber(rawValue), 0, 10_000_000);
                case "reputation" -> {
                    int value = clampInt(parseNumber(rawValue), 0, 100);
                    // Reputation is mirrored into both the player profile and the guild profile
                    // when the latter exists, so both views report the same value.
                    profile.guildReputation = value;
                    if (guildProfile != null) guildProfile.reputation = value;
                }
                case "acquisition_cooldown" -> {
                    long value = parseNumber(rawValue);
                    // Any negative input is stored as -1, which currentGuildValue then prints
                    // back; the acquisition preset stores the same -1 when it resets the cooldown.
                    profile.lastGuildAcquisitionCycle = value < 0L ? -1L : value;
                }
                default -> {
                    return "Unknown guild debug stat: " + stat + ".";
                }
            }
        } catch (IllegalArgumentException exception) {
            return exception.getMessage();
        }

        societyData.putPlayerProfile(profile);
        if (guildProfile != null) societyData.putProfile(guildProfile);
        slrData.markDirty();
        societyData.setDirty();
        return "Guild debug updated: " + label(key) + " = " + currentGuildValue(player, guild, profile, key) + ".";
    }

    /**
     * Pushes the owner's guild to the values the preset message lists in one step. Clears and
     * funds are only raised, never lowered: a guild with 4000 clears keeps 4000, and a balance of
     * 2B stays 2B. Unlike setGuildStat, the result of the funds change is not checked before
     * reporting success.
     */
    public static String prepareAcquisitionTest(ServerPlayer player, GuildData guild, GuildSavedData slrData,
                                                HunterSocietySavedData societyData) {
        if (!isOperator(player)) return "Operator permission required.";
        if (guild == null || !player.getUUID().equals(guild.ownerUUID)) return "You must own a guild first.";
        SocietyPlayerProfile profile = societyData.getOrCreatePlayerProfile(player.getUUID());
        guild.level = 10;
        guild.xp = 0L;
        guild.totalClears = Math.max(guild.totalClears, 2_500);
        profile.guildReputation = 100;
        profile.lastGuildAcquisitionCycle = -1L;
        societyData.putPlayerProfile(profile);
        setPlayerFunds(player, Math.max(PlayerGuildFunds.balance(player), 1_000_000_000L));
        slrData.markDirty();
        societyData.setDirty();
        return "Acquisition test preset applied: Lv.10, 2500+ clears, reputation 100, cooldown reset, 1B+ funds. A target still needs to be genuinely distressed/open.";
    }

    /**
     * Edits one field of any Hunter's society profile, looked up by UUID text. Rank and class are
     * also copied onto the Hunter's roster entry in whichever guild currently lists them, so the
     * two records stay in step. Invalid UUIDs and unknown Hunters both produce the same "Hunter
     * not found." reply.
     */
    public static String setHunterStat(ServerPlayer player, GuildData guild, GuildSavedData slrData,
                                       HunterSocietySavedData societyData, String hunterKey, String stat, String rawValue) {
        if (!isOperator(player)) return "Operator permission required.";
        UUID hunterId = parseUuid(hunterKey);
        if (hunterId == null) return "Hunter not found.";
        SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
        if (profile == null) return "Hunter not found.";

        GuildData currentGuild = findGuildContainingHunter(hunterId, slrData);
        GuildHunter guildHunter = currentGuild == null ? null : currentGuild.getHunter(hunterId);
        String key = normalize(stat);
        try {
            switch (key) {
                case "rank" -> {
                    String rank = normalizeRank(rawValue);
                    profile.rank = rank;
                    if (guildHunter != null) guildHunter.rank = rank;
                }
                case "class" -> {
                    String hunterClass = normalizeClass(rawValue);
                    profile.hunterClass = hunterClass;
                    if (guildHunter != null) guildHunter.hunterClass = hunterClass;
                }
                case "level" -> {
                    profile.level = clampInt(parseNumber(rawValue), 1, 100);
                    // Level 100 zeroes XP, matching how guild level 10 zeroes guild XP above.
                    if (profile.level >= 100) profile.xp = 0L;
                }
                case "xp" -> profile.xp = clampLong(parseNumber(rawValue), 0L, 9_000_000_000_000_000L);
                case "power" -> {
                    profile.power = clampLong(parseNumber(rawValue), 1L, 9_000_000_000_000_000L);
                    // Raising power above a positive ceiling lifts the ceiling with it, and
                    // lowering the ceiling below power pulls power down. A ceiling of 0 or less is
                    // left alone here and treated as unset.
                    if (profile.powerCeiling > 0L && profile.power > profile.powerCeiling) profile.powerCeiling = profile.power;
                }
                case "awakening_power" -> profile.awakeningPower = clampLong(parseNumber(rawValue), 1L, 9_000_000_000_000_000L);
                case "power_ceiling" -> {
                    profile.powerCeiling = clampLong(parseNumber(rawValue), 1L, 9_000_000_000_000_000L);
                    if (profile.power > profile.powerCeiling) profile.power = profile.powerCeiling;
                }
                case "potential" -> profile.potential = clampInt(parseNumber(rawValue), 1, 100);
                case "salary" -> profile.dailySalary = clampLong(parseNumber(rawValue), 0L, 9_000_000_000_000_000L);
                case "market_value" -> profile.marketValue = clampLong(parseNumber(rawValue), 0L, 9_000_000_000_000_000L);
                case "public_reputation" -> profile.publicReputation = percent(rawValue);
                case "professional_reputation" -> profile.professionalReputation = percent(rawValue);
                case "guild_standing" -> profile.guildStanding = percent(rawValue);
                case "reliability" -> profile.reliability = percent(rawValue);
                case "morality" -> profile.morality = percent(rawValue);
                case "ambition" -> profile.ambition = percent(rawValue);
                case "loyalty" -> profile.loyalty = percent(rawValue);
                case "greed" -> profile.greed = percent(rawValue);
                case "aggression" -> profile.aggression = percent(rawValue);
                case "bravery" -> profile.bravery = percent(rawValue);
                case "discipline" -> profile.discipline = percent(rawValue);
                // Injury days are bounded to 0 through 3650.
                case "injury_days" -> profile.injuryDaysRemaining = clampInt(parseNumber(rawValue), 0, 3_650);
                default -> {
                    return "Unknown Hunter debug stat: " + stat + ".";
                }
            }
        } catch (IllegalArgumentException exception) {
            return exception.getMessage();
        }

        societyData.putHunterProfile(profile);
        slrData.markDirty();
        societyData.setDirty();
        return "Hunter debug updated: " + profile.name + " • " + label(key) + " = " + hunterValue(profile, key) + ".";
    }

    /**
     * Moves a Hunter into the guild the caller owns, whatever their current affiliation. The
     * 50-Hunter cap is only checked for Hunters not already on this roster. A Hunter who is listed
     * on the roster but whose profile points elsewhere passes both checks; they are detached and
     * re-added, so they do not appear twice.
     */
    public static String forceJoinMyGuild(ServerPlayer player, GuildData targetGuild, GuildSavedData slrData,
                                          HunterSocietySavedData societyData, String hunterKey) {
        if (!isOperator(player)) return "Operator permission required.";
        if (targetGuild == null || !player.getUUID().equals(targetGuild.ownerUUID)) return "You must own a guild before forcing a Hunter into it.";
        UUID hunterId = parseUuid(hunterKey);
        SocietyHunterProfile profile = hunterId == null ? null : societyData.getHunterProfile(hunterId);
        if (profile == null) return "Hunter not found.";
        if (profile.status == HunterLifeStatus.DEAD) return "That Hunter is dead. Use a dedicated revive debug action first.";
        if (targetGuild.getHunter(hunterId) != null && targetGuild.id.equals(profile.slrGuildId)) return profile.name + " is already in your guild.";
        if (targetGuild.getHunter(hunterId) == null && targetGuild.hunters.size() >= 50) return "Your guild roster is full (50 Hunters).";

        // Detaching from every guild, including the target, must happen before the add below,
        // otherwise the roster could hold a stale duplicate entry.
        List<GuildData> detached = detachHunterFromAllGuilds(hunterId, slrData);
        cancelOpenTransfers(profile, societyData);

        GuildHunter joined = new GuildHunter(profile.hunterId, profile.name, profile.rank, profile.hunterClass);
        targetGuild.hunters.add(joined);
        profile.joinGuild(targetGuild.id);
        // Setting operatorAffiliationOverride on the profile records that this affiliation came
        // from an operator action rather than a negotiated transfer.
        profile.operatorAffiliationOverride = true;
        profile.releaseToIdleIfNotInjured();
        profile.lastOutcome = "operator_force_join";
        societyData.putHunterProfile(profile);

        // Previous guilds get their teams pruned, deployment status reconciled and teams
        // reorganized. The target guild is skipped here and is only pruned and reconciled below,
        // not reorganized.
        for (GuildData previous : detached) {
            if (previous != null && !previous.id.equals(targetGuild.id)) {
                previous.pruneTeamMembers();
                previous.reconcileHunterDeploymentStatus();
                NpcGuildBootstrap.organizeTeams(previous, societyData);
            }
        }
        targetGuild.pruneTeamMembers();
        targetGuild.reconcileHunterDeploymentStatus();
        slrData.markDirty();
        societyData.setDirty();
        return "Operator debug: " + profile.name + " forcibly joined " + targetGuild.name + ".";
    }

    /**
     * Releases a Hunter from any guild and records them as a free agent against the current
     * simulation cycle. The previous guild name is captured before detaching, and it is empty when
     * the Hunter was on no roster.
     */
    public static String forceFreeAgent(ServerPlayer player, GuildSavedData slrData, HunterSocietySavedData societyData, String hunterKey) {
        if (!isOperator(player)) return "Operator permission required.";
        UUID hunterId = parseUuid(hunterKey);
        SocietyHunterProfile profile = hunterId == null ? null : societyData.getHunterProfile(hunterId);
        if (profile == null) return "Hunter not found.";
        if (profile.status == HunterLifeStatus.DEAD) return "That Hunter is dead. Use a dedicated revive debug action first.";
        String previousGuildName = "";
        GuildData current = findGuildContainingHunter(hunterId, slrData);
        if (current != null && current.name != null) previousGuildName = current.name;
        List<GuildData> detached = detachHunterFromAllGuilds(hunterId, slrData);
        cancelOpenTransfers(profile, societyData);
        profile.markFreeAgent(previousGuildName, societyData.getSimulationCycle());
        profile.operatorAffiliationOverride = true;
        profile.releaseToIdleIfNotInjured();
        profile.lastOutcome = "operator_force_free_agent";
        societyData.putHunterProfile(profile);
        for (GuildData previous : detached) {
            if (previous == null) continue;
            previous.pruneTeamMembers();
            previous.reconcileHunterDeploymentStatus();
            NpcGuildBootstrap.organizeTeams(previous, societyData);
        }
        slrData.markDirty();
        societyData.setDirty();
        return "Operator debug: " + profile.name + " is now a Free Agent.";
    }

    /**
     * Scans every guild on the leaderboard and removes the Hunter from its teams first and then
     * from its roster. It returns the guilds that actually listed the Hunter, so callers can tidy
     * exactly those; a null id yields an empty list.
     */
    private static List<GuildData> detachHunterFromAllGuilds(UUID hunterId, GuildSavedData slrData) {
        List<GuildData> changed = new ArrayList<>();
        if (hunterId == null) return changed;
        for (GuildData candidate : slrData.getLeaderboard()) {
            if (candidate == null || candidate.getHunter(hunterId) == null) continue;
            candidate.removeHunterFromAllTeams(hunterId);
            candidate.hunters.removeIf(existing -> existing != null && hunterId.equals(existing.id));
            candidate.pruneTeamMembers();
            changed.add(candidate);
        }
        return changed;
    }

    /**
     * Returns the first leaderboard guild whose roster lists the Hunter, or null when none does or
     * the inputs are null.
     */
    private static GuildData findGuildContainingHunter(UUID hunterId, GuildSavedData slrData) {
        if (hunterId == null || slrData == null) return null;
        for (GuildData candidate : slrData.getLeaderboard()) {
            if (candidate != null && candidate.getHunter(hunterId) != null) return candidate;
        }
        return null;
    }

    /**
     * Cancels only offers that are still open and name this Hunter, and leaves a history entry on
     * each. Each changed offer is written back through putTransferOffer.
     */
    private static void cancelOpenTransfers(SocietyHunterProfile profile, HunterSocietySavedData societyData) {
        if (profile == null) return;
        for (TransferOffer offer : societyData.allTransferOffers()) {
            if (offer == null || !offer.isOpen() || !profile.hunterId.equals(offer.hunterId)) continue;
            offer.status = TransferOfferStatus.CANCELLED;
            offer.lastAction = "operator_debug_forced_affiliation";
            offer.addHistory("Operator debug cancelled negotiation: Hunter affiliation forcibly changed");
            societyData.putTransferOffer(offer);
        }
    }

    /**
     * Permission level 2 is the standard server operator level for cheat commands; a null player
     * is never an operator.
     */
    private static boolean isOperator(ServerPlayer player) {
        return player != null && player.createCommandSourceStack().hasPermission(2);
    }

    /**
     * Moves the balance by the difference instead of setting it directly. For example, a balance
     * of 300 with a target of 1000 adds 700, and a target of 100 spends 200. It returns whatever
     * the add or spend call reports.
     */
    private static boolean setPlayerFunds(ServerPlayer player, long target) {
        long current = PlayerGuildFunds.balance(player);
        if (target == current) return true;
        if (target > current) return PlayerGuildFunds.add(player, target - current);
        return PlayerGuildFunds.spend(player, current - target);
    }

    private static int percent(String raw) { return clampInt(parseNumber(raw), 0, 100); }
    /**
     * The clamp happens in long arithmetic before the cast, so oversized input such as 10^12
     * cannot wrap around to a negative int.
     */
    private static int clampInt(long value, int min, int max) { return (int) Math.max(min, Math.min(max, value)); }
    private static long clampLong(long value, long min, long max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Turns loose user text into a long. Commas and spaces are stripped, a leading minus is
     * honoured, and a trailing K, M, B, T or Q scales the value; for example, "-1.5b" becomes
     * -1,500,000,000. The value is parsed as a double and rounded, so fractional input is rounded
     * to the nearest whole number. Null, empty, non-numeric or out-of-range input throws
     * IllegalArgumentException with a reply-ready message.
     */
    private static long parseNumber(String raw) {
        if (raw == null) throw new IllegalArgumentException("Enter a value.");
        String clean = raw.trim().replace(",", "").replace(" ", "");
        if (clean.isEmpty()) throw new IllegalArgumentException("Enter a value.");
        boolean negative = clean.startsWith("-");
        String unsigned = negative ? clean.substring(1) : clean;
        if (unsigned.isEmpty()) throw new IllegalArgumentException("Invalid value: " + raw + ".");
        // Optional magnitude suffix: K, M, B, T or Q.
        char suffix = Character.toUpperCase(unsigned.charAt(unsigned.length() - 1));
        double multiplier = switch (suffix) {
            case 'K' -> 1_000.0;
            case 'M' -> 1_000_000.0;
            case 'B' -> 1_000_000_000.0;
            case 'T' -> 1_000_000_000_000.0;
            case 'Q' -> 1_000_000_000_000_000.0;
            default -> 1.0;
        };
        String numeric = multiplier > 1.0 ? unsigned.substring(0, unsigned.length() - 1) : unsigned;
        try {
            double parsed = Double.parseDouble(numeric) * multiplier;
            if (negative) parsed = -parsed;
            // Infinity, NaN and values beyond the long range are routed through the same
            // invalid-value message as malformed text.
            if (!Double.isFinite(parsed) || parsed > Long.MAX_VALUE || parsed < Long.MIN_VALUE) throw new NumberFormatException();
            return Math.round(parsed);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid numeric value: " + raw + ".");
        }
    }

    /**
     * Accepts rank letters in any case and surrounding whitespace and returns the upper-case
     * letter; anything else throws IllegalArgumentException.
     */
    private static String normalizeRank(String raw) {
        String value = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        return switch (value) { case "E", "D", "C", "B", "A", "S" -> value; default -> throw new IllegalArgumentException("Rank must be E, D, C, B, A or S."); };
    }

    /**
     * Maps case-insensitive class names, plus the alias "tank", to their capitalized stored form;
     * unknown names throw IllegalArgumentException.
     */
    private static String normalizeClass(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "fighter" -> "Fighter"; case "tanker", "tank" -> "Tanker"; case "assassin" -> "Assassin"; case "mage" -> "Mage"; case "ranger" -> "Ranger"; case "healer" -> "Healer";
            default -> throw new IllegalArgumentException("Class must be Fighter, Tanker, Assassin, Mage, Ranger or Healer.");
        };
    }

    /**
     * Returns null for null, blank or malformed text instead of throwing, which callers treat as
     * "Hunter not found."
     */
    private static UUID parseUuid(String raw) { try { return raw == null || raw.isBlank() ? null : UUID.fromString(raw.trim()); } catch (IllegalArgumentException ignored) { return null; } }
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Builds a display label from a snake_case key, for example "awakening_power" becomes
     * "Awakening Power"; a blank key yields "stat".
     */
    private static String label(String key) {
        if (key == null || key.isBlank()) return "stat";
        String[] parts = key.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) { if (part.isBlank()) continue; if (!out.isEmpty()) out.append(' '); out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)); }
        return out.toString();
    }
    /**
     * Rereads the stored value after the write so the reply shows the clamped result, not the raw
     * input.
     */
    private static String currentGuildValue(ServerPlayer player, GuildData guild, SocietyPlayerProfile profile, String key) {
        return switch (key) { case "funds" -> Long.toString(PlayerGuildFunds.balance(player)); case "level" -> Integer.toString(guild.level); case "xp" -> Long.toString(guild.xp); case "clears" -> Integer.toString(guild.totalClears); case "reputation" -> Integer.toString(profile.guildReputation); case "acquisition_cooldown" -> Long.toString(profile.lastGuildAcquisitionCycle); default -> "updated"; };
    }
    /**
     * Same read-back for Hunter fields; any key without a branch prints "updated".
     */
    private static String hunterValue(SocietyHunterProfile p, String key) {
        return switch (key) { case "rank" -> p.rank; case "class" -> p.hunterClass; case "level" -> Integer.toString(p.level); case "xp" -> Long.toString(p.xp); case "power" -> Long.toString(p.power); case "awakening_power" -> Long.toString(p.awakeningPower); case "power_ceiling" -> Long.toString(p.powerCeiling); case "potential" -> Integer.toString(p.potential); case "salary" -> Long.toString(p.dailySalary); case "market_value" -> Long.toString(p.marketValue); case "public_reputation" -> Integer.toString(p.publicReputation); case "professional_reputation" -> Integer.toString(p.professionalReputation); case "guild_standing" -> Integer.toString(p.guildStanding); case "reliability" -> Integer.toString(p.reliability); case "morality" -> Integer.toString(p.morality); case "ambition" -> Integer.toString(p.ambition); case "loyalty" -> Integer.toString(p.loyalty); case "greed" -> Integer.toString(p.greed); case "aggression" -> Integer.toString(p.aggression); case "bravery" -> Integer.toString(p.bravery); case "discipline" -> Integer.toString(p.discipline); case "injury_days" -> Integer.toString(p.injuryDaysRemaining); default -> "updated"; };
    }
}
