/*
 * Ranks free-agent Hunters for a guild and carries out signing attempts against shared
 * HunterSocietySavedData. scout scores every free agent against the guild's primary recruitment
 * need and pairs it with an asking price. sign resolves a query to exactly one free agent and
 * checks roster size, offer, treasury funds and the player's reputation. It then rolls a seeded
 * acceptance chance, and only after acceptance debits the treasury and moves the Hunter onto the
 * guild roster. Each path that changes a profile or roster marks the affected saved data dirty.
 */
package com.welrebex.huntersociety.market;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.EconomyBalance;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Lets Guilds sign individual Hunters no longer attached to a Guild. Offers are evaluated against the
 * Hunter's market value, loyalty, ambition, reputation, and current salary.
 */
public final class FreeAgentMarket {
    /**
     * The list is sorted before truncation, so these are the best-fitting entries.
     */
    private static final int MAX_SCOUT_RESULTS = 12;

    private FreeAgentMarket() {
    }

    public static List<FreeAgentEntry> scout(GuildData guild, HunterSocietySavedData societyData) {
        // The need is computed once and shared by every candidate's fitScore.
        HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(guild, societyData);
        List<FreeAgentEntry> out = new ArrayList<>();
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            if (!hunter.isFreeAgent()) continue;
            long ask = askingPrice(hunter);
            int fit = fitScore(hunter, need);
            out.add(new FreeAgentEntry(
                    hunter.hunterId,
                    hunter.name,
                    hunter.rank,
                    hunter.hunterClass,
                    hunter.level,
                    hunter.power,
                    hunter.potential,
                    hunter.marketValue,
                    ask,
                    fit,
                    hunter.formerGuildName == null ? "" : hunter.formerGuildName));
        }
        // reversed() here applies only to the fitScore comparator built so far; the power
        // tie-breaker carries its own reversed(), so both keys sort highest first.
        out.sort(Comparator
                .comparingInt(FreeAgentEntry::fitScore).reversed()
                .thenComparing(Comparator.comparingLong(FreeAgentEntry::power).reversed()));
        // Copying the subList gives the caller a list that does not share storage with the full
        // result.
        return out.size() > MAX_SCOUT_RESULTS ? new ArrayList<>(out.subList(0, MAX_SCOUT_RESULTS)) : out;
    }

    public static SignResult sign(ServerPlayer player, GuildData guild, String query, long offer,
                                  GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (guild.hunters.size() >= 50) return SignResult.fail("Your guild roster is full.");
        SocietyHunterProfile hunter = findUnique(query, societyData);
        if (hunter == null) return SignResult.fail("No unique free agent matches '" + query + "'.");
        if (!hunter.isFreeAgent()) return SignResult.fail(hunter.name + " is no longer a free agent.");

        long ask = askingPrice(hunter);
        // Offers below 1 become 1, and since askingPrice is at least 500 such offers always fail
        // the next check.
        long safeOffer = Math.max(1L, offer);
        if (safeOffer < ask) {
            return SignResult.fail(hunter.name + " wants at least " + money(ask) + " as a signing bonus.");
        }
        // Funds are only checked here; the actual debit waits until after the acceptance roll, so
        // refused or declined offers cost nothing.
        if (!GuildTreasuryManager.canSpend(guild, safeOffer, societyData)) {
            return SignResult.fail("Not enough Gold in Guild Treasury for that signing offer.");
        }

        SocietyPlayerProfile playerProfile = societyData.getOrCreatePlayerProfile(player.getUUID());
        // A player at -85 reputation or lower is refused outright by Hunters with public
        // reputation 40 or more, before any roll.
        if (playerProfile.publicReputation <= -85 && hunter.publicReputation >= 40) {
            hunter.lastOutcome = "free_agent_refused_outlaw";
            societyData.setDirty();
            return SignResult.fail(hunter.name + " refuses to work with a "
                    + HunterReputationManager.playerTier(playerProfile.publicReputation) + " Hunter.");
        }

        int acceptance = acceptanceChance(guild, hunter, safeOffer, ask)
                + HunterReputationManager.freeAgentAcceptanceModifier(playerProfile.publicReputation, hunter)
                + HeadquartersPlannerManager.recruitmentInterestBonus(guild.id, societyData);
        // The clamp keeps every offer between a 5% and a 95% chance. The roll is 1 to 100 and
        // succeeds when at most acceptance; for example, with acceptance 60 a roll of 60 signs and
        // 61 declines.
        acceptance = Math.max(5, Math.min(95, acceptance));
        // The seed uses only the simulation cycle, guild id and hunter id. Retrying the same
        // Hunter in the same cycle repeats the same roll, so a bigger offer helps only by raising
        // acceptance.
        long seed = societyData.getSimulationCycle() ^ guild.id.getMostSignificantBits()
                ^ hunter.hunterId.getLeastSignificantBits();
        int roll = new Random(seed).nextInt(100) + 1;
        if (roll > acceptance) {
            hunter.lastOutcome = "free_agent_declined_offer";
            societyData.setDirty();
            return SignResult.fail(hunter.name + " declined your offer. Acceptance chance was " + acceptance + "%.");
        }
        // The debit can still fail after a successful roll; nothing has been changed yet at that
        // point.
        if (!GuildTreasuryManager.spend(guild, safeOffer, societyData, GuildTreasuryManager.FlowKind.MARKET)) {
            return SignResult.fail("Could not debit Guild Treasury; signing cancelled.");
        }

        GuildHunter slrHunter = new GuildHunter(hunter.hunterId, hunter.name, hunter.rank, hunter.hunterClass);
        guild.hunters.add(slrHunter);
        hunter.joinGuild(guild.id);
        // Starting loyalty is 48 + 3 per guild level + ambition/10, clamped to 45..88; guild level
        // 5 and ambition 70 give 48 + 15 + 7 = 70.
        hunter.loyalty = Math.max(45, Math.min(88, 48 + guild.level * 3 + hunter.ambition / 10));
        hunter.salarySatisfaction = Math.max(78, hunter.salarySatisfaction);
        hunter.lastOutcome = "signed_as_free_agent";
        hunter.addCareerEvent("Signed with " + guild.name + " as a free agent for " + money(safeOffer));
        // The profile is stored after all changes, and teams are reorganized only once the new
        // roster entry exists.
        societyData.putHunterProfile(hunter);
        NpcGuildBootstrap.organizeTeams(guild, societyData);
        slrData.markDirty();
        societyData.setDirty();
        return SignResult.ok("Signed " + hunter.name + " for " + money(safeOffer) + ".");
    }

    public static int count(HunterSocietySavedData societyData) {
        int count = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) if (hunter.isFreeAgent()) count++;
        return count;
    }

    /**
     * Asking price is 22% of market value (floor 500) plus 14 days of salary, rounded and floored
     * at 500. Market 10000 with daily salary 100 gives 2200 + 1400 = 3600 before rounding;
     * negative salary counts as zero.
     */
    public static long askingPrice(SocietyHunterProfile hunter) {
        long market = Math.max(500L, hunter.marketValue);
        long salaryCommitment = Math.max(0L, hunter.dailySalary) * 14L;
        long ask = Math.round(market * 0.22) + salaryCommitment;
        return Math.max(500L, EconomyBalance.roundMarketPrice(ask));
    }

    /**
     * The score is 35 + class fit + quality + character, clamped to 0..100. Quality adds 5 per
     * rank step, a quarter of any potential above 45, and level/8 capped at 12. Integer division
     * truncates toward zero, so reputation 45 gives (-5)/6 = 0. Low morality, high greed and low
     * public reputation each subtract a fixed penalty.
     */
    private static int fitScore(SocietyHunterProfile hunter, HunterRecruitmentAI.RecruitmentNeed need) {
        HunterReputationManager.ensureNpcDossier(hunter);
        int classFit = HunterRecruitmentAI.classFitScore(hunter.hunterClass, need);
        int rank = HunterProgressionRules.rankScore(hunter.rank);
        int quality = rank * 5 + Math.max(0, (hunter.potential - 45) / 4) + Math.min(12, hunter.level / 8);
        int character = (hunter.professionalReputation - 50) / 6
                + (hunter.reliability - 50) / 7
                + (hunter.guildStanding - 50) / 10;
        if (hunter.morality < 25) character -= 6;
        if (hunter.greed > 82) character -= 4;
        if (hunter.publicReputation < 25) character -= 5;
        return Math.max(0, Math.min(100, 35 + classFit + quality + character));
    }

    /**
     * The chance starts at 38 + 4 per guild level and loses a third of ambition above 55.
     * Overpaying by 20% adds 12, or 6 at 8%, and loyalty below 65 adds a fifth of the gap; the
     * total is clamped to 20..95. Guild level 3, ambition 70, offer equal to ask and loyalty 50
     * give 38 + 12 - 5 + 3 = 48.
     */
    private static int acceptanceChance(GuildData guild, SocietyHunterProfile hunter, long offer, long ask) {
        int chance = 38 + guild.level * 4;
        chance -= Math.max(0, hunter.ambition - 55) / 3;
        if (offer >= Math.round(ask * 1.20)) chance += 12;
        else if (offer >= Math.round(ask * 1.08)) chance += 6;
        chance += Math.max(0, 65 - hunter.loyalty) / 5;
        return Math.max(20, Math.min(95, chance));
    }

    /**
     * A parsable UUID is looked up directly and returns null if it names no free agent, without
     * falling back to names. Otherwise a case-insensitive substring match must hit exactly one
     * free agent; ambiguous queries return null.
     */
    private static SocietyHunterProfile findUnique(String query, HunterSocietySavedData societyData) {
        String raw = query == null ? "" : query.trim();
        try {
            UUID id = UUID.fromString(raw);
            SocietyHunterProfile exact = societyData.getHunterProfile(id);
            return exact != null && exact.isFreeAgent() ? exact : null;
        } catch (IllegalArgumentException ignored) {
        }
        String normalized = raw.toLowerCase(Locale.ROOT);
        SocietyHunterProfile match = null;
        int matches = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            if (!hunter.isFreeAgent()) continue;
            if (hunter.name == null || !hunter.name.toLowerCase(Locale.ROOT).contains(normalized)) continue;
            match = hunter;
            matches++;
        }
        return matches == 1 ? match : null;
    }

    /**
     * Values of 1000 or more are shortened, for example 3600 becomes "3.6k" and 2500000 becomes
     * "2.50M".
     */
    private static String money(long value) {
        if (Math.abs(value) >= 1_000_000L) return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
        if (Math.abs(value) >= 1_000L) return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        return Long.toString(value);
    }

    /**
     * formerGuild is an empty string when the Hunter has no recorded former guild.
     */
    public record FreeAgentEntry(UUID hunterId, String name, String rank, String hunterClass, int level,
                                 long power, int potential, long marketValue, long askingPrice,
                                 int fitScore, String formerGuild) {
    }

    public record SignResult(boolean success, String message) {
        public static SignResult ok(String message) { return new SignResult(true, message); }
        public static SignResult fail(String message) { return new SignResult(false, message); }
    }
}
