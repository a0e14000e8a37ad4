/*
 * Handles guild offers to sign free-agent Hunters as stored proposals that are decided later, not
 * when they are made. submitOffer checks the guild, resolves one matching free agent and tests the
 * treasury, contract health and salary floor. It then creates or updates that guild's open offer
 * for the Hunter, with a decision cycle and an expiry cycle. runDaily, given the current cycle,
 * cancels or expires stale offers and groups the rest by Hunter. Once any offer for a Hunter is
 * due, it ranks them by interestScore and signs at most one, paying the bonus from the guild
 * treasury into the Hunter's marketGold.
 */
package com.welrebex.huntersociety.market;

import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterRecruitmentOffer;
import com.welrebex.huntersociety.data.HunterRecruitmentOfferStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Server-authoritative, asynchronous Hunter signing layer.
 *
 * <p>A player's offer becomes a persistent contract proposal. The Hunter takes time to reason
 * about it, can deny it or sign with another guild. The signing bonus is paid from the guild treasury
 * into that Hunter's own market wallet, never to the player.</p>
 */
public final class HunterRecruitmentContractManager {
    /**
     * Cycles an offer stays open past its decision cycle. runDaily expires it only when cycle is
     * strictly greater than expiresCycle, so with decisionCycle 10 the offer can still be judged
     * through cycle 14.
     */
    private static final int OFFER_LIFETIME_AFTER_DECISION = 4;

    private HunterRecruitmentContractManager() {
    }

    /**
     * A successful call returns pending, because the Hunter decides later in runDaily. A second
     * offer to the same Hunter reuses the guild's open offer. Its original decision and expiry
     * cycles stay, but its terms are overwritten and its status goes back to THINKING. A negative
     * bonus becomes 0 and the salary becomes at least 1.
     */
    public static OfferResult submitOffer(ServerPlayer player, GuildData guild, String hunterQuery,
                                          long signingBonus, long salaryOffer, GuildMemberGrade proposedGrade,
                                          GuildSavedData slrData, HunterSocietySavedData data) {
        if (player == null || guild == null || slrData == null || data == null) {
            return OfferResult.fail("Recruitment unavailable.");
        }
        // The same 50-member roster cap is checked again in runDaily before signing.
        if (guild.hunters.size() >= 50) {
            return OfferResult.fail("Your guild roster is full.");
        }
        SocietyHunterProfile hunter = findUniqueFreeAgent(hunterQuery, data);
        if (hunter == null) return OfferResult.fail("No unique free agent matches that Hunter.");
        if (!hunter.isFreeAgent()) return OfferResult.fail(hunter.name + " is no longer a free agent.");
        // RECRUIT and GUILD_MASTER cannot be offered; see sanitizeGrade.
        GuildMemberGrade grade = sanitizeGrade(proposedGrade);
        long bonus = Math.max(0L, signingBonus);
        long salary = Math.max(1L, salaryOffer);
        long expected = GuildEconomyRules.expectedContractSalary(guild, hunter, grade, data);
        var health = GuildEconomyRules.contractHealth(guild, data, salary);
        int guildRep = guildReputation(guild, data);
        if (!GuildTreasuryManager.canSpend(guild, bonus, data)) {
            return OfferResult.fail("Guild Treasury cannot cover that signing bonus.");
        }
        // Submission admits unsustainable contracts at reputation 80 or more, but runDaily skips
        // them below 88. An offer from a guild at 80–87 is accepted here and then never chosen
        // while that holds.
        if (health == GuildEconomyRules.ContractHealth.UNSUSTAINABLE && guildRep < 80) {
            return OfferResult.fail("This contract is financially unsustainable. Build treasury/revenue or reputation before approaching this Hunter.");
        }
        // Every serious Hunter has a floor. Being below that floor makes the offer pointless, not merely less appealing.
        if (salary < Math.max(1L, Math.round(expected * 0.42))) {
            // Example: if the expected salary is 1000, the floor is round(420) = 420, so 419/day
            // is refused.
            return OfferResult.fail("The salary is too far below what this Hunter would seriously consider.");
        }
        long cycle = data.getSimulationCycle();
        HunterRecruitmentOffer offer = data.findOpenRecruitmentOffer(guild.id, hunter.hunterId);
        boolean updated = offer != null;
        // Example for a new offer: at cycle 100, with thinkingDays 5, decisionCycle is 105 and
        // expiresCycle is 109.
        if (offer == null) {
            offer = new HunterRecruitmentOffer(UUID.randomUUID(), hunter.hunterId, guild.id);
            offer.createdCycle = cycle;
            offer.decisionCycle = cycle + thinkingDays(hunter);
            offer.expiresCycle = offer.decisionCycle + OFFER_LIFETIME_AFTER_DECISION;
        }
        offer.submittedByPlayerId = player.getUUID();
        offer.signingBonus = bonus;
        offer.salaryOffer = salary;
        offer.proposedGrade = grade;
        offer.updatedCycle = cycle;
        offer.status = HunterRecruitmentOfferStatus.THINKING;
        // This score is only a snapshot; runDaily recomputes it against the cycle of the decision.
        offer.lastInterestScore = interestScore(guild, hunter, offer, data, cycle);
        offer.lastAction = updated ? "offer_improved" : "offer_submitted";
        offer.addHistory(guild.name + " offered salary " + money(salary) + "/day + " + money(bonus) + " signing bonus");
        data.putHunterRecruitmentOffer(offer);
        // Subtracts one on the assumption that this guild's just-stored offer is among the
        // Hunter's open offers.
        int rivals = openOffersForHunter(hunter.hunterId, data).size() - 1;
        String rivalText = rivals > 0 ? " " + rivals + " competing guild offer(s) are also active." : "";
        return OfferResult.pending((updated ? "Updated" : "Submitted") + " contract " + offer.shortId() + " for " + hunter.name
                + ". The Hunter is thinking until Society day " + offer.decisionCycle + "." + rivalText);
    }

    /**
     * The offer is looked up by id prefix. Only the guild that owns it can withdraw it, and a
     * foreign offer is reported as not found.
     */
    public static OfferResult withdraw(GuildData guild, String offerCode, HunterSocietySavedData data) {
        HunterRecruitmentOffer offer = resolveOpen(offerCode, data);
        if (offer == null || guild == null || !guild.id.equals(offer.guildId)) {
            return OfferResult.fail("Recruitment offer not found.");
        }
        offer.status = HunterRecruitmentOfferStatus.WITHDRAWN;
        offer.lastAction = "withdrawn";
        offer.updatedCycle = data.getSimulationCycle();
        offer.addHistory(guild.name + " withdrew the contract");
        data.putHunterRecruitmentOffer(offer);
        return OfferResult.ok("Recruitment offer " + offer.shortId() + " withdrawn.");
    }

    /**
     * Works in two passes. The first retires offers that are invalid or past expiry and buckets
     * the live ones by Hunter. The second decides each Hunter whose offers include one that is
     * due. Both saved-data stores are marked dirty at the end, even if nothing changed.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        Map<UUID, List<HunterRecruitmentOffer>> byHunter = new HashMap<>();
        for (HunterRecruitmentOffer offer : data.allHunterRecruitmentOffers()) {
            if (offer == null || !offer.isOpen()) continue;
            SocietyHunterProfile hunter = data.getHunterProfile(offer.hunterId);
            GuildData guild = slrData.getGuild(offer.guildId);
            // Offers whose Hunter has signed elsewhere or whose guild is gone are cancelled
            // without a history entry.
            if (hunter == null || !hunter.isFreeAgent() || guild == null) {
                offer.status = HunterRecruitmentOfferStatus.CANCELLED;
                offer.lastAction = "invalidated";
                data.putHunterRecruitmentOffer(offer);
                continue;
            }
            if (cycle > offer.expiresCycle) {
                offer.status = HunterRecruitmentOfferStatus.EXPIRED;
                offer.lastAction = "expired";
                offer.addHistory("Offer expired before a contract was signed");
                data.putHunterRecruitmentOffer(offer);
                continue;
            }
            byHunter.computeIfAbsent(offer.hunterId, ignored -> new ArrayList<>()).add(offer);
        }

        for (var entry : byHunter.entrySet()) {
            SocietyHunterProfile hunter = data.getHunterProfile(entry.getKey());
            if (hunter == null || !hunter.isFreeAgent()) continue;
            List<HunterRecruitmentOffer> open = entry.getValue();
            // As soon as one offer is due, every open offer for that Hunter is judged in the same
            // pass, including ones whose own decision cycle has not arrived.
            boolean due = open.stream().anyMatch(o -> cycle >= o.decisionCycle);
            if (!due) continue;

            // Highest interest first; offers whose guild no longer exists sink to the end.
            open.sort(Comparator.comparingInt((HunterRecruitmentOffer offer) -> {
                GuildData guild = slrData.getGuild(offer.guildId);
                return guild == null ? Integer.MIN_VALUE : interestScore(guild, hunter, offer, data, cycle);
            }).reversed());
            HunterRecruitmentOffer winner = null;
            GuildData winnerGuild = null;
            // The first offer in ranked order that passes the roster, treasury, health and
            // threshold checks wins. Lower-ranked offers are not tried after that.
            for (HunterRecruitmentOffer offer : open) {
                GuildData guild = slrData.getGuild(offer.guildId);
                if (guild == null || guild.hunters.size() >= 50) continue;
                int score = interestScore(guild, hunter, offer, data, cycle);
                offer.lastInterestScore = score;
                if (!GuildTreasuryManager.canSpend(guild, offer.signingBonus, data)) continue;
                // Unsustainable contracts are only considered from guilds with very high reputation.
                if (GuildEconomyRules.contractHealth(guild, data, offer.salaryOffer) == GuildEconomyRules.ContractHealth.UNSUSTAINABLE
                        && guildReputation(guild, data) < 88) {
                    continue;
                }
                // Example: loyalty 75 and greed 86 give 44 + 20/5 + 16/8 = 44 + 4 + 2 = 50.
                int threshold = 44 + Math.max(0, hunter.loyalty - 55) / 5 + Math.max(0, hunter.greed - 70) / 8;
                // The seed mixes the Hunter id, the offer id and the cycle, so re-running the same
                // cycle gives the same roll. nextInt(15) - 7 spans -7..+7. With score 45 against
                // threshold 50, only rolls of 12 or more succeed.
                Random random = new Random(hunter.hunterId.getMostSignificantBits() ^ offer.id.getLeastSignificantBits() ^ (cycle * 31L));
                if (score + random.nextInt(15) - 7 >= threshold) {
                    winner = offer;
                    winnerGuild = guild;
                    break;
                }
            }
            // If no offer passes, every open offer is declined, including offers not yet due. The
            // Hunter stays a free agent.
            if (winner == null || winnerGuild == null) {
                for (HunterRecruitmentOffer offer : open) {
                    offer.status = HunterRecruitmentOfferStatus.DECLINED;
                    offer.lastAction = "hunter_declined";
                    offer.addHistory(hunter.name + " declined the available contracts");
                    data.putHunterRecruitmentOffer(offer);
                }
                hunter.lastOutcome = "recruitment_offers_declined";
                data.putHunterProfile(hunter);
                continue;
            }

            // If the treasury can no longer pay, only the winner is cancelled. The other offers
            // are left untouched, so they stay open for a later cycle.
            if (!GuildTreasuryManager.spend(winnerGuild, winner.signingBonus, data, GuildTreasuryManager.FlowKind.MARKET)) {
                winner.status = HunterRecruitmentOfferStatus.CANCELLED;
                winner.lastAction = "treasury_changed";
                winner.addHistory("Signing cancelled because treasury changed before decision");
                data.putHunterRecruitmentOffer(winner);
                continue;
            }
            // The Hunter is added to the guild's roster and to the Society profile, and both
            // stores are updated.
            GuildHunter slrHunter = new GuildHunter(hunter.hunterId, hunter.name, hunter.rank, hunter.hunterClass);
            winnerGuild.hunters.add(slrHunter);
            hunter.joinGuild(winnerGuild.id, cycle);
            hunter.guildGrade = sanitizeGrade(winner.proposedGrade);
            hunter.dailySalary = Math.max(1L, winner.salaryOffer);
            hunter.contractSalaryCustomized = true;
            hunter.contractSignedCycle = cycle;
            // The signing bonus goes to the Hunter's own wallet and never to the submitting
            // player.
            hunter.marketGold += Math.max(0L, winner.signingBonus);
            hunter.lastPromotionCycle = cycle;
            hunter.salarySatisfaction = salarySatisfaction(winnerGuild, hunter, winner, data);
            // Example: salary satisfaction 80 and reputation 64 give 80 - 5 + min(15, 8) = 83,
            // which is above the floor of 55.
            hunter.careerSatisfaction = Math.max(55, hunter.salarySatisfaction - 5 + Math.min(15, guildReputation(winnerGuild, data) / 8));
            // Continuing the example: 42 + 64/4 + 83/8 = 42 + 16 + 10 = 68, which lies within the
            // 38..88 clamp.
            hunter.loyalty = Math.max(38, Math.min(88, 42 + guildReputation(winnerGuild, data) / 4 + hunter.careerSatisfaction / 8));
            hunter.lastOutcome = "recruitment_offer_accepted";
            hunter.addCareerEvent("Joined " + winnerGuild.name + " on contract " + winner.shortId() + " | "
                    + money(winner.salaryOffer) + "/day | " + hunter.guildGrade.displayName());
            data.putHunterProfile(hunter);
            // Runs after the roster add, so team layout includes the new Hunter.
            NpcGuildBootstrap.organizeTeams(winnerGuild, data);
            slrData.markDirty();
            winner.status = HunterRecruitmentOfferStatus.ACCEPTED;
            winner.lastAction = "hunter_accepted";
            winner.updatedCycle = cycle;
            winner.addHistory(hunter.name + " accepted " + winnerGuild.name);
            data.putHunterRecruitmentOffer(winner);
            // Every other open offer for the Hunter is closed, including offers not yet due.
            for (HunterRecruitmentOffer other : open) {
                if (other.id.equals(winner.id)) continue;
                other.status = HunterRecruitmentOfferStatus.LOST_TO_COMPETITOR;
                other.lastAction = "lost_to_competitor";
                other.updatedCycle = cycle;
                other.addHistory(hunter.name + " chose " + winnerGuild.name);
                data.putHunterRecruitmentOffer(other);
            }
        }
        data.setDirty();
        slrData.markDirty();
    }

    /**
     * Starts at 26 and adds terms for salary, bonus, reputation, guild level, grade, ambition,
     * loyalty, contract health, the submitting player's standing and time on the market. The
     * result is clamped to 1..99. Example: offering exactly the expected salary and the asking
     * price adds 14 and 6.
     */
    public static int interestScore(GuildData guild, SocietyHunterProfile hunter, HunterRecruitmentOffer offer,
                                    HunterSocietySavedData data, long cycle) {
        long expectedSalary = GuildEconomyRules.expectedContractSalary(guild, hunter, offer.proposedGrade, data);
        // The Hunter's free-agent asking price serves as the bonus benchmark and is kept at least
        // 1 to avoid division by zero.
        long expectedBonus = Math.max(1L, FreeAgentMarket.askingPrice(hunter));
        double salaryRatio = (double) offer.salaryOffer / Math.max(1L, expectedSalary);
        double bonusRatio = (double) offer.signingBonus / expectedBonus;
        int score = 26;
        // The salary term is zero at 75% of the expected salary and spans -18..+26. It reaches its
        // cap near 1.22× the expected salary and its floor near 0.42×.
        score += (int) Math.round(Math.max(-18.0, Math.min(26.0, (salaryRatio - 0.75) * 55.0)));
        // The bonus term is zero at 65% of the asking price and spans -8..+15.
        score += (int) Math.round(Math.max(-8.0, Math.min(15.0, (bonusRatio - 0.65) * 18.0)));
        score += guildReputation(guild, data) / 6;
        score += Math.min(12, Math.max(0, guild.level));
        // Each grade step above MEMBER adds 4; MEMBER or lower adds nothing.
        score += Math.max(0, offer.proposedGrade.weight() - GuildMemberGrade.MEMBER.weight()) * 4;
        // Ambition above 65 lowers the score, and loyalty below 65 raises it, each in coarse
        // integer steps.
        score -= Math.max(0, hunter.ambition - 65) / 6;
        score += Math.max(0, 65 - hunter.loyalty) / 10;
        // Contract-side finances: a treasury that cannot survive the roster becomes a negative signal
        // for Hunters even if the immediate signing bonus is covered by the current cash balance.
        score += switch (GuildEconomyRules.contractHealth(guild, data, offer.salaryOffer)) {
            case COMFORTABLE -> 12;
            case AFFORDABLE -> 6;
            case RISKY -> -5;
            case UNSUSTAINABLE -> -22;
        };

        if (offer.submittedByPlayerId != null) {
            int opinion = hunter.playerOpinion(offer.submittedByPlayerId);
            // The player's opinion counts at a third of its value, capped at +12 and floored at
            // -28.
            score += Math.max(-28, Math.min(12, opinion / 3));
        }

        // Time spent as a free agent makes the Hunter slightly more open to offers.
        score += (int) Math.min(5L, Math.max(0L, cycle - hunter.freeAgentSinceCycle) / 10L);
        return Math.max(1, Math.min(99, score));
    }

    /**
     * Sanitizes the grade first, so callers get the salary for the grade that would actually be
     * signed.
     */
    public static long expectedSalary(GuildData guild, SocietyHunterProfile hunter, GuildMemberGrade grade,
                                      HunterSocietySavedData data) {
        return GuildEconomyRules.expectedContractSalary(guild, hunter, sanitizeGrade(grade), data);
    }

    /**
     * Returns only the Hunter's offers for which isOpen() is true.
     */
    public static List<HunterRecruitmentOffer> openOffersForHunter(UUID hunterId, HunterSocietySavedData data) {
        List<HunterRecruitmentOffer> result = new ArrayList<>();
        for (HunterRecruitmentOffer offer : data.recruitmentOffersForHunter(hunterId)) {
            if (offer.isOpen()) result.add(offer);
        }
        return result;
    }

    public static HunterRecruitmentOffer resolveOpen(String code, HunterSocietySavedData data) {
        return data == null ? null : data.findOpenRecruitmentOfferByPrefix(code);
    }

    /**
     * Maps a missing grade or RECRUIT to MEMBER and GUILD_MASTER to VICE_MASTER; other grades pass
     * through.
     */
    public static GuildMemberGrade sanitizeGrade(GuildMemberGrade grade) {
        if (grade == null || grade == GuildMemberGrade.RECRUIT) return GuildMemberGrade.MEMBER;
        if (grade == GuildMemberGrade.GUILD_MASTER) return GuildMemberGrade.VICE_MASTER;
        return grade;
    }

    /**
     * The rank score is clamped to 1..6 and maps to 1–5 days; a null Hunter counts as rank E.
     * Canonical Hunters take 2 extra days, so the result lies between 1 and 7.
     */
    public static int thinkingDays(SocietyHunterProfile hunter) {
        int rank = HunterProgressionRules.rankScore(hunter == null ? "E" : hunter.rank);
        int base = switch (Math.max(1, Math.min(6, rank))) {
            case 1, 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 4;
            default -> 5;
        };
        return base + (hunter != null && hunter.canonical ? 2 : 0);
    }

    /**
     * A guild profile's reputation wins when present. Otherwise the fallback is 40 + min(25,
     * level*2), raised to the highest guildReputation of any player profile in the guild. Example:
     * level 5 with no player profile above 50 gives 50. The result is clamped to 0..100.
     */
    public static int guildReputation(GuildData guild, HunterSocietySavedData data) {
        if (guild == null || data == null) return 0;
        SocietyGuildProfile gp = data.getProfile(guild.id);
        if (gp != null) return Math.max(0, Math.min(100, gp.reputation));
        int best = 40 + Math.min(25, guild.level * 2);
        for (SocietyPlayerProfile pp : data.allPlayerProfiles()) {
            if (pp != null && guild.id.equals(pp.guildId)) {
                best = Math.max(best, pp.guildReputation);
            }
        }
        return Math.max(0, Math.min(100, best));
    }

    /**
     * The result is 65 at 85% of the expected salary and moves 0.9 points per percent, clamped to
     * 35..100. Example: full expected salary gives round(78.5) = 79.
     */
    private static int salarySatisfaction(GuildData guild, SocietyHunterProfile hunter,
                                          HunterRecruitmentOffer offer, HunterSocietySavedData data) {
        long expected = expectedSalary(guild, hunter, offer.proposedGrade, data);
        double ratio = (double) offer.salaryOffer / Math.max(1L, expected);
        return Math.max(35, Math.min(100, (int) Math.round(65.0 + (ratio - 0.85) * 90.0)));
    }

    /**
     * A query that parses as a UUID is looked up exactly and never falls back to name matching.
     * Otherwise it does a case-insensitive substring match over free agents. A second match
     * returns null rather than guessing.
     */
    private static SocietyHunterProfile findUniqueFreeAgent(String query, HunterSocietySavedData data) {
        if (query == null || query.isBlank()) return null;
        String raw = query.trim();
        try {
            UUID id = UUID.fromString(raw);
            SocietyHunterProfile exact = data.getHunterProfile(id);
            return exact != null && exact.isFreeAgent() ? exact : null;
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; fall back to a unique name match.
        }
        String needle = raw.toLowerCase(Locale.ROOT);
        SocietyHunterProfile found = null;
        for (SocietyHunterProfile hp : data.allHunterProfiles()) {
            if (hp == null || !hp.isFreeAgent() || hp.name == null) continue;
            if (hp.name.toLowerCase(Locale.ROOT).contains(needle)) {
                if (found != null) return null;
                found = hp;
            }
        }
        return found;
    }

    /**
     * Formats large amounts compactly: 1500 becomes "1.5k" and 2345678 becomes "2.35M".
     */
    private static String money(long value) {
        if (Math.abs(value) >= 1_000_000L) return String.format(Locale.ROOT, "%.2fM", value / 1_000_000D);
        if (Math.abs(value) >= 1_000L) return String.format(Locale.ROOT, "%.1fk", value / 1_000D);
        return Long.toString(value);
    }

    /**
     * success is true for both ok and pending. pending marks an offer that has been accepted for
     * later decision, not an immediate result.
     */
    public record OfferResult(boolean success, boolean pending, String message) {
        public static OfferResult ok(String message) { return new OfferResult(true, false, message); }
        public static OfferResult pending(String message) { return new OfferResult(true, true, message); }
        public static OfferResult fail(String message) { return new OfferResult(false, false, message); }
    }
}
