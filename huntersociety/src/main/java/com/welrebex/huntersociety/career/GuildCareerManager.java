/*
 * Runs once per simulation cycle to move NPC hunters and non-owner player members up the guild
 * grades, and lets a Vice Master player take over a guild that has no player master. runDaily
 * reads both the external guild store and the society saved data, and asks promotionForHunter and
 * promotionForPlayer for each member's next grade. It may also place a timed leadership offer on a
 * player profile. acceptLeadership and declineLeadership consume that offer, so the pending-offer
 * fields and clearLeadershipOffer's reset values are state shared by all three. Changes are stored
 * through putHunterProfile or putPlayerProfile.
 */
package com.welrebex.huntersociety.career;

import com.welrebex.huntersociety.data.GuildEconomyAccount;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

/**
 * Daily guild grade progression for NPC hunters and player members, plus
 * confirmation of Guild Master leadership offers made to player Rankers.
 */
public final class GuildCareerManager {
    /**
     * Counted in cycles: an offer made in cycle 40 expires once the cycle passes 50.
     */
    private static final long LEADERSHIP_OFFER_LIFETIME = 10L;

    private GuildCareerManager() {
    }

    /**
     * Each member moves at most one grade per call, because the promotion helpers return either
     * the current grade or current.next(). The dirty flag lets setDirty run once, at the end.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        boolean dirty = false;

        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter == null || !hunter.isGuildMember() || hunter.slrGuildId == null) continue;
            GuildData g = slr.getGuild(hunter.slrGuildId);
            if (g == null) continue;
            // Backfills a missing join cycle by treating every two raids as one cycle of tenure.
            // At cycle 50 with 9 raids the hunter counts as joined at cycle 46, and the result is
            // never below 0.
            if (hunter.joinedGuildCycle < 0) hunter.joinedGuildCycle = Math.max(0L, cycle - Math.max(0L, hunter.raids / 2L));
            GuildMemberGrade before = hunter.guildGrade == null ? GuildMemberGrade.RECRUIT : hunter.guildGrade;
            GuildMemberGrade after = promotionForHunter(hunter, g, data, cycle);
            if (after != before) {
                hunter.guildGrade = after;
                hunter.lastPromotionCycle = cycle;
                hunter.careerSatisfaction = clamp(hunter.careerSatisfaction + 12, 0, 100);
                hunter.guildStanding = clamp(hunter.guildStanding + 7, 0, 100);
                // Salary is recalculated for the new grade unless it was set by hand.
                if (!hunter.contractSalaryCustomized) hunter.dailySalary = GuildEconomyRules.expectedContractSalary(g, hunter, after, data);
                hunter.addCareerEvent("Promoted to " + after.displayName() + " in " + safeName(g));
                data.putHunterProfile(hunter);
                dirty = true;
            }
        }

        // The loop walks a copied list, so profiles stored inside it do not alter the sequence
        // being iterated.
        for (SocietyPlayerProfile profile : new ArrayList<>(data.allPlayerProfiles())) {
            // Owners are skipped: their grade and role are set only by acceptLeadership.
            if (profile == null || profile.guildId == null || profile.role == PlayerGuildRole.UNAFFILIATED || profile.role == PlayerGuildRole.OWNER) continue;
            GuildData g = slr.getGuild(profile.guildId);
            if (g == null) continue;
            // An expired offer is cleared before promotion and offer checks run. This lets the
            // same pass roll a fresh offer for the player.
            if (profile.pendingLeadershipGuildId != null && cycle > profile.pendingLeadershipExpiresCycle) {
                clearLeadershipOffer(profile);
                data.putPlayerProfile(profile);
                dirty = true;
            }
            GuildMemberGrade before = profile.guildGrade == null ? GuildMemberGrade.RECRUIT : profile.guildGrade;
            GuildMemberGrade after = promotionForPlayer(profile, g, data, cycle);
            if (after != before) {
                profile.guildGrade = after;
                profile.lastInternalPromotionCycle = cycle;
                profile.guildRoleChangedCycle = cycle;
                // Only the OFFICER and VICE_MASTER grades change the role; lower grades leave the
                // role untouched.
                if (after == GuildMemberGrade.OFFICER) profile.role = PlayerGuildRole.OFFICER;
                if (after == GuildMemberGrade.VICE_MASTER) profile.role = PlayerGuildRole.VICE_MASTER;
                profile.guildReputation = clamp(profile.guildReputation + 5, 0, 100);
                data.putPlayerProfile(profile);
                dirty = true;
                ServerPlayer sp = server.getPlayerList().getPlayer(profile.playerId);
                if (sp != null) sp.sendSystemMessage(Component.literal("[Hunter Society] Guild promotion: " + after.displayName() + "."));
            }

            SocietyGuildProfile gp = data.getProfile(g.id);
            // An offer needs a guild profile, a guild without a player master, and a Vice Master
            // with no offer pending who meets leadershipEligible.
            if (gp != null && !GuildTreasuryManager.isPlayerOwned(g.id, data)
                    && profile.guildGrade == GuildMemberGrade.VICE_MASTER
                    && profile.pendingLeadershipGuildId == null && leadershipEligible(profile, g, gp, cycle)) {
                // The seed mixes the player id, guild id and cycle, so the roll repeats for the
                // same three values. At 5.5% per qualifying cycle, an offer comes on average about
                // once every 18 cycles.
                Random rng = new Random(profile.playerId.getMostSignificantBits() ^ Long.rotateLeft(profile.playerId.getLeastSignificantBits(), 17)
                        ^ g.id.getLeastSignificantBits() ^ cycle * 0x9E3779B97F4A7C15L);
                if (rng.nextDouble() < 0.055D) {
                    profile.pendingLeadershipGuildId = g.id;
                    profile.pendingLeadershipGuildName = safeName(g);
                    profile.pendingLeadershipExpiresCycle = cycle + LEADERSHIP_OFFER_LIFETIME;
                    data.putPlayerProfile(profile);
                    dirty = true;
                    ServerPlayer sp = server.getPlayerList().getPlayer(profile.playerId);
                    if (sp != null) sp.sendSystemMessage(Component.literal("[Hunter Society] " + safeName(g) + "'s Guild Master is offering you the leadership. "
                            + "Open your Ranker career page to accept or decline."));
                }
            }
        }
        if (dirty) data.setDirty();
    }

    /**
     * Revalidates the offer against the current cycle and guild state, then makes the player the
     * guild owner. The result is a message for the player; every rejection also clears and stores
     * the offer.
     */
    public static String acceptLeadership(ServerPlayer player) {
        if (player == null || player.getServer() == null) return "Player-only action.";
        MinecraftServer server = player.getServer();
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slr, data);
        long cycle = data.getSimulationCycle();
        UUID guildId = profile.pendingLeadershipGuildId;
        if (guildId == null || cycle > profile.pendingLeadershipExpiresCycle) {
            clearLeadershipOffer(profile);
            data.putPlayerProfile(profile);
            return "No active leadership offer.";
        }
        GuildData g = slr.getGuild(guildId);
        // The offer is void if the guild no longer exists or the player is now in a different
        // guild.
        if (g == null || profile.guildId == null || !guildId.equals(profile.guildId)) {
            clearLeadershipOffer(profile);
            data.putPlayerProfile(profile);
            return "That leadership offer is no longer valid.";
        }
        if (GuildTreasuryManager.isPlayerOwned(g.id, data)) {
            clearLeadershipOffer(profile);
            data.putPlayerProfile(profile);
            return "That guild already has a player Guild Master.";
        }
        // The guild is locked, then the account, so the treasury move and the owner change happen
        // as one step for other code holding these locks.
        synchronized (g) {
            SocietyGuildProfile oldNpc = data.getProfile(g.id);
            if (oldNpc != null) {
                GuildEconomyAccount acct = data.getOrCreateGuildEconomyAccount(g.id);
                synchronized (acct) {
                    // A positive NPC treasury moves into the economy account and is zeroed, so the
                    // funds are not counted in both places.
                    if (oldNpc.treasury > 0L) {
                        acct.treasury += oldNpc.treasury;
                        oldNpc.treasury = 0L;
                    }
                }
            }
            // The new owner's member permission entries are dropped.
            g.memberPermissions.removeIf(p -> p != null && player.getUUID().equals(p.playerUUID));
            g.ownerUUID = player.getUUID();
            g.ownerName = player.getName().getString();
            profile.role = PlayerGuildRole.OWNER;
            profile.guildGrade = GuildMemberGrade.GUILD_MASTER;
            profile.careerPath = PlayerCareerPath.GUILD_MASTER;
            profile.guildRoleChangedCycle = cycle;
            // Reputation is raised to at least 85, or kept if it is already higher.
            profile.guildReputation = Math.max(85, profile.guildReputation);
            clearLeadershipOffer(profile);
            data.putPlayerProfile(profile);
            slr.markDirty();
            data.setDirty();
        }
        return "You accepted the leadership of " + safeName(g) + ". You are now Guild Master.";
    }

    /**
     * Unlike acceptance, this does not check expiry: any stored offer is declined and counted in
     * leadershipOffersDeclined.
     */
    public static String declineLeadership(ServerPlayer player) {
        if (player == null || player.getServer() == null) return "Player-only action.";
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        if (profile.pendingLeadershipGuildId == null) return "No active leadership offer.";
        profile.leadershipOffersDeclined++;
        clearLeadershipOffer(profile);
        data.putPlayerProfile(profile);
        return "Leadership offer declined. Your current guild grade is unchanged.";
    }

    /**
     * Vice Masters and Guild Masters never move here. Each lower grade has its own thresholds, and
     * all of them must hold before the cooldown is checked.
     */
    private static GuildMemberGrade promotionForHunter(SocietyHunterProfile h, GuildData g, HunterSocietySavedData d, long cycle) {
        GuildMemberGrade current = h.guildGrade == null ? GuildMemberGrade.RECRUIT : h.guildGrade;
        if (current == GuildMemberGrade.GUILD_MASTER || current == GuildMemberGrade.VICE_MASTER) return current;
        long tenure = Math.max(0L, cycle - Math.max(0L, h.joinedGuildCycle));
        long wins = Math.max(0L, h.wins);
        // Example: 10 wins, reliability 60 and standing 50 give 30 + 30 + 25 = 85, capped at 100.
        int performance = clamp((int)Math.min(100L, wins * 3L + h.reliability / 2L + h.guildStanding / 2L), 0, 100);
        // Power bands: for example, 20000 power falls in the 15000 band and scores 55, and
        // anything under 5000 scores 25.
        int powerScore = h.power >= 250000L ? 100 : h.power >= 100000L ? 85 : h.power >= 40000L ? 70 : h.power >= 15000L ? 55 : h.power >= 5000L ? 40 : 25;
        boolean eligible = switch (current) {
            case RECRUIT -> tenure >= 3L && h.careerSatisfaction >= 35;
            case MEMBER -> tenure >= 12L && performance >= 38 && h.loyalty >= 35;
            case SENIOR_HUNTER -> tenure >= 28L && performance >= 52 && powerScore >= 40 && h.guildStanding >= 45;
            case ELITE_HUNTER -> tenure >= 55L && performance >= 66 && powerScore >= 55 && h.reliability >= 55;
            case OFFICER -> tenure >= 100L && performance >= 78 && h.loyalty >= 65 && h.guildStanding >= 70;
            default -> false;
        };
        if (!eligible) return current;
        // A negative lastPromotionCycle means never promoted. Otherwise five cycles must pass:
        // promoted at cycle 40, the earliest next promotion is cycle 45.
        if (h.lastPromotionCycle >= 0L && cycle - h.lastPromotionCycle < 5L) return current;
        return current.next();
    }

    /**
     * Player counterpart of promotionForHunter. It uses reputation, completed Ranker duties,
     * contribution and the last recorded world power, and has a seven-cycle cooldown.
     */
    private static GuildMemberGrade promotionForPlayer(SocietyPlayerProfile p, GuildData g, HunterSocietySavedData d, long cycle) {
        GuildMemberGrade current = p.guildGrade == null ? GuildMemberGrade.RECRUIT : p.guildGrade;
        if (current == GuildMemberGrade.GUILD_MASTER || current == GuildMemberGrade.VICE_MASTER) return current;
        long tenure = Math.max(0L, cycle - Math.max(0L, p.joinedCycle));
        int duties = Math.max(0, p.rankerDutiesCompleted);
        long contribution = Math.max(0L, p.guildContribution);
        long power = Math.max(0L, p.lastWorldPower);
        // Example: a lastWorldPower of 20000 scores 55. That is enough for the SENIOR_HUNTER (35)
        // and ELITE_HUNTER (50) checks but not for OFFICER (60).
        int powerScore = power >= 250000L ? 100 : power >= 100000L ? 85 : power >= 40000L ? 70 : power >= 15000L ? 55 : power >= 5000L ? 40 : 25;
        boolean eligible = switch (current) {
            case RECRUIT -> tenure >= 3L && p.guildReputation >= 30;
            case MEMBER -> tenure >= 12L && p.guildReputation >= 45 && (duties >= 2 || contribution >= 150L);
            case SENIOR_HUNTER -> tenure >= 30L && p.guildReputation >= 55 && (duties >= 5 || contribution >= 500L) && powerScore >= 35;
            case ELITE_HUNTER -> tenure >= 60L && p.guildReputation >= 68 && duties >= 8 && powerScore >= 50;
            case OFFICER -> tenure >= 100L && p.guildReputation >= 80 && duties >= 14 && p.rankerWarnings <= 2 && powerScore >= 60;
            default -> false;
        };
        if (!eligible) return current;
        if (p.lastInternalPromotionCycle >= 0L && cycle - p.lastInternalPromotionCycle < 7L) return current;
        return current.next();
    }

    /**
     * Every condition must hold, including the guild profile's own reputation. Contribution and
     * raid successes are alternatives: 1000 contribution or 18 raid successes.
     */
    private static boolean leadershipEligible(SocietyPlayerProfile p, GuildData g, SocietyGuildProfile gp, long cycle) {
        long tenure = Math.max(0L, cycle - Math.max(0L, p.joinedCycle));
        return tenure >= 120L && p.guildReputation >= 85 && p.rankerDutiesCompleted >= 18
                && p.rankerWarnings <= 2 && (p.guildContribution >= 1000L || p.rankerRaidSuccesses >= 18L)
                && gp.reputation >= 45;
    }

    /**
     * Setting the expiry to Long.MIN_VALUE makes any later "cycle > expires" check read the offer
     * as expired.
     */
    private static void clearLeadershipOffer(SocietyPlayerProfile p) {
        p.pendingLeadershipGuildId = null;
        p.pendingLeadershipGuildName = "none";
        p.pendingLeadershipExpiresCycle = Long.MIN_VALUE;
    }

    /**
     * Falls back to "Guild" for a null guild or a null or blank name.
     */
    private static String safeName(GuildData g) {
        return g == null || g.name == null || g.name.isBlank() ? "Guild" : g.name;
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
}
