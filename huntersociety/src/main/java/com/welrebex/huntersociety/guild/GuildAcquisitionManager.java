/*
 * Runs takeovers of one guild by another, by two paths that share the same absorb step. A daily
 * pass over non-official Society profiles opens seven-day windows for distressed guilds and closes
 * expired ones. On a window's last day it may let a healthy Society guild buy the target outright
 * from its treasury. Players negotiate instead: proposePlayer freezes a seller minimum and an
 * opening counter on the target's profile, respond then accepts, counters or rejects, and
 * counterPlayer and acceptPlayerCounter continue from that state. Withdrawal or rejection clears
 * it through endTalks, while a completed sale moves hunters, players and treasury into the buyer
 * and deletes the target.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Whole-guild acquisitions: a top player guild buys a distressed or open Society guild, its
 * roster and its treasury. The negotiation state lives on the target's SocietyGuildProfile
 * (acquisition* fields); the buyer's cooldown lives on the owner's SocietyPlayerProfile.
 */
public final class GuildAcquisitionManager {
    /**
     * Player buyers must pass all three MIN_BUYER thresholds in buyerProblem; the Society buyer
     * search in tryNpcAcquisition checks only the level.
     */
    public static final int MIN_BUYER_LEVEL = 10;
    public static final int MIN_BUYER_CLEARS = 2_500;
    public static final int MIN_BUYER_REPUTATION = 100;
    /**
     * One gap serves three gates: reopening a target's window after its last talks, a Society
     * buyer's next purchase, and a player owner's next purchase.
     */
    public static final int COOLDOWN_DAYS = 30;
    /**
     * The window is stored as the last cycle it covers, so a window opened on cycle c runs through
     * cycle c + 7.
     */
    public static final int WINDOW_DAYS = 7;
    public static final int MAX_ROUNDS = 4;
    /**
     * Status value meaning no talks are under way; viewForPlayer also reports it to buyers who are
     * not the negotiating guild.
     */
    private static final String NONE = "none";
    /**
     * Only this status lets counterPlayer and acceptPlayerCounter proceed.
     */
    private static final String COUNTERED = "COUNTERED";
    /**
     * Chance per last-window day that the Society tries a purchase at all, before any buyer is
     * searched for.
     */
    private static final double NPC_DAILY_CHANCE = 0.25D;
    /**
     * Allowed values for the former master plan after trimming and upper-casing; anything else,
     * including a null plan, is refused.
     */
    private static final List<String> PLANS = List.of("AUTO", "STAY", "STAFF", "LEAVE");

    private GuildAcquisitionManager() {}

    /** What the guild profile page shows about acquiring this target. */
    public record AcquisitionView(boolean opportunity, boolean buyerEligible, String reason, long valuation,
                                  long suggestedOffer, long opportunityDaysRemaining, boolean negotiating,
                                  String status, long playerOffer, long counterOffer, int rounds) {}

    /**
     * Opens a window for each distressed (CRITICAL) non-official guild whose last talks ended at
     * least COOLDOWN_DAYS ago, closes windows that ran out (ending their talks), and, on a window's
     * last day, lets a healthy Society guild buy a target that no player is negotiating for.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        // Both saved-data stores are taken from the overworld, so each pass reads and writes one
        // shared copy.
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        // Walks a snapshot, because a Society purchase in tryNpcAcquisition removes the target's
        // profile partway through the pass.
        for (SocietyGuildProfile profile : new ArrayList<>(society.allProfiles())) {
            if (profile.officialGuild) continue;
            // A window is still open on its last cycle and closes on the next one; -1 marks no
            // window.
            if (profile.acquisitionWindowUntilCycle >= 0L && profile.acquisitionWindowUntilCycle < cycle) {
                profile.acquisitionWindowUntilCycle = -1L;
                // Only a window that had a negotiating buyer records an "expired" outcome and its
                // cycle, which starts the reopening cooldown.
                if (profile.acquisitionBuyerGuildId != null) endTalks(profile, cycle, "expired");
                society.putProfile(profile);
            } else if (profile.acquisitionWindowUntilCycle < 0L && profile.financialHealth == FinancialHealth.CRITICAL
                    && (profile.lastAcquisitionCycle < 0L || cycle - profile.lastAcquisitionCycle >= COOLDOWN_DAYS)) {
                profile.acquisitionWindowUntilCycle = cycle + WINDOW_DAYS;
                society.putProfile(profile);
            }
            // Runs only on the window's final cycle, seven cycles after it opened, and only if no
            // player holds talks. A window that closed earlier in this pass has been set to -1 and
            // cannot match.
            if (profile.acquisitionWindowUntilCycle == cycle && profile.acquisitionBuyerGuildId == null) {
                tryNpcAcquisition(profile, cycle, slrData, society);
            }
        }
    }

    /**
     * The daily Society bid for an open target: the richest healthy guild of level 10 or more that
     * can pay the seller's minimum above its reserve and keep its roster within 50. The day's roll
     * is seeded by the cycle and the target, so a day replays the same way.
     */
    private static void tryNpcAcquisition(SocietyGuildProfile profile, long cycle, GuildSavedData slrData,
                                          HunterSocietySavedData society) {
        GuildData target = slrData.getGuild(profile.slrGuildId);
        if (target == null) return;
        // The seed mixes the cycle with the target id, so rerunning the same cycle for the same
        // target gives the same roll.
        Random random = new Random(cycle * 0x5DEECE66DL ^ target.id.getMostSignificantBits());
        // Any roll above 0.25 skips the day, so about one last-window day in four goes on to a
        // buyer search.
        if (random.nextDouble() > NPC_DAILY_CHANCE) return;
        long price = sellerMinimum(target, profile, society);
        GuildData buyer = null;
        SocietyGuildProfile buyerProfile = null;
        for (SocietyGuildProfile candidate : society.allProfiles()) {
            GuildData guild = slrData.getGuild(candidate.slrGuildId);
            // A candidate is skipped if it is the target, below level 10, or not HEALTHY. It is
            // also skipped if the two rosters together exceed 50, if it bought within 30 cycles,
            // or if its treasury after reserveTarget cannot pay the price. The cooldown applies
            // only when a past cycle is recorded.
            if (guild == null || guild.id.equals(target.id) || guild.level < MIN_BUYER_LEVEL
                    || candidate.financialHealth != FinancialHealth.HEALTHY
                    || guild.hunters.size() + target.hunters.size() > 50
                    || candidate.lastAcquisitionCycle >= 0L && cycle - candidate.lastAcquisitionCycle < COOLDOWN_DAYS
                    || candidate.treasury - GuildEconomyRules.reserveTarget(guild, society) < price) continue;
            // The strict comparison keeps the first candidate found when two treasuries are equal.
            if (buyerProfile == null || candidate.treasury > buyerProfile.treasury) {
                buyer = guild;
                buyerProfile = candidate;
            }
        }
        if (buyer == null) return;
        society.recordAcquisitionAttempt();
        // The price leaves the buyer's treasury before absorb credits the target's own treasury
        // back to the buyer.
        buyerProfile.treasury -= price;
        // The name is captured before absorb deletes the target, so the buyer's record still names
        // it.
        String targetName = target.name;
        absorb(buyer, target, profile, cycle, slrData, society);
        buyerProfile.acquisitionsCompleted++;
        buyerProfile.lastAcquisitionCycle = cycle;
        buyerProfile.lastAcquisitionPartner = targetName;
        buyerProfile.lastAcquisitionAmount = price;
        buyerProfile.lastAcquisitionOutcome = "acquired";
        society.putProfile(buyerProfile);
        // Regroups the buyer into teams, since absorbed hunters arrive idle and have been removed
        // from all of the target's teams.
        NpcGuildBootstrap.organizeTeams(buyer, society);
        society.recordAcquisitionCompleted(price);
        slrData.markDirty();
        society.setDirty();
    }

    /**
     * Builds the page data. Eligibility is checked with an offer of 0, so the gold balance never
     * blocks it here; days remaining clamps a closed window (-1) to 0.
     */
    public static AcquisitionView viewForPlayer(ServerPlayer player, GuildData buyer, GuildData target,
                                                GuildSavedData slrData, HunterSocietySavedData society) {
        SocietyGuildProfile profile = target == null ? null : society.getProfile(target.id);
        if (profile == null) return new AcquisitionView(false, false, "Not a Society guild.", 0L, 0L, 0L, false, NONE, 0L, 0L, 0);
        long cycle = society.getSimulationCycle();
        String reason = buyerProblem(player, buyer, target, profile, 0L, society);
        long valuation = valuation(target, profile, society);
        boolean negotiating = buyer != null && buyer.id.equals(profile.acquisitionBuyerGuildId);
        // Suggests 90% of valuation. An opportunity can show without a window while finances are
        // CRITICAL, since isOpen accepts either condition.
        return new AcquisitionView(isOpen(profile, cycle), reason == null, reason == null ? "" : reason, valuation,
                Math.round(valuation * 0.9D), Math.max(0L, profile.acquisitionWindowUntilCycle - cycle), negotiating,
                negotiating ? profile.acquisitionNegotiationStatus : NONE,
                negotiating ? profile.acquisitionOfferAmount : 0L, negotiating ? profile.acquisitionCounterAmount : 0L,
                negotiating ? profile.acquisitionRounds : 0);
    }

    /** The first offer: the target accepts at or above its minimum, counters from 75% of it, else refuses. */
    public static PlayerGuildMembership.ActionResult proposePlayer(ServerPlayer player, GuildData buyer, UUID targetId, long offer,
                                                                   GuildSavedData slrData, HunterSocietySavedData society) {
        // The profile lookup happens only when the guild exists, so a null profile covers both a
        // missing guild and a non-Society guild.
        GuildData target = slrData.getGuild(targetId);
        SocietyGuildProfile profile = target == null ? null : society.getProfile(targetId);
        if (profile == null) return PlayerGuildMembership.ActionResult.fail("Guild acquisition target not found.");
        // Only one buyer may negotiate with a target at a time. The message differs by whether the
        // caller is already that buyer.
        if (profile.acquisitionBuyerGuildId != null) {
            return PlayerGuildMembership.ActionResult.fail(buyer != null && buyer.id.equals(profile.acquisitionBuyerGuildId)
                    ? "Talks with " + target.name + " are already open." : target.name + " is already in talks with another guild.");
        }
        String problem = buyerProblem(player, buyer, target, profile, offer, society);
        if (problem != null) return PlayerGuildMembership.ActionResult.fail(problem);
        // The attempt is counted before the target answers, so rejected offers are counted too.
        society.recordAcquisitionAttempt();
        profile.acquisitionBuyerGuildId = buyer.id;
        // The minimum is fixed at the first offer and later rounds use the stored value, even if
        // the target's finances change meanwhile.
        profile.acquisitionSellerMinimum = sellerMinimum(target, profile, society);
        profile.acquisitionRounds = 1;
        // The opening counter is 110% of valuation; for example, a 2,000,000 valuation opens at
        // 2,200,000.
        profile.acquisitionCounterAmount = Math.round(valuation(target, profile, society) * 1.1D);
        return respond(player, buyer, target, profile, offer, slrData, society);
    }

    /** A better offer after a counter; after MAX_ROUNDS only accepting or withdrawing is left. */
    public static PlayerGuildMembership.ActionResult counterPlayer(ServerPlayer player, GuildData buyer, UUID targetId, long offer,
                                                                   GuildSavedData slrData, HunterSocietySavedData society) {
        GuildData target = slrData.getGuild(targetId);
        SocietyGuildProfile profile = target == null ? null : society.getProfile(targetId);
        // Answering requires that this buyer holds the talks and that the target's last reply was
        // a counter, not a completed or ended negotiation.
        if (profile == null || buyer == null || !buyer.id.equals(profile.acquisitionBuyerGuildId) || !COUNTERED.equals(profile.acquisitionNegotiationStatus)) {
            return PlayerGuildMembership.ActionResult.fail("There is no acquisition counter-offer to answer.");
        }
        // The round limit is checked before the round is added, so round 4 is the last offer that
        // can still be made.
        if (profile.acquisitionRounds >= MAX_ROUNDS) {
            return PlayerGuildMembership.ActionResult.fail("This negotiation has reached its final round. Accept or withdraw.");
        }
        String problem = buyerProblem(player, buyer, target, profile, offer, society);
        if (problem != null) return PlayerGuildMembership.ActionResult.fail(problem);
        profile.acquisitionRounds++;
        return respond(player, buyer, target, profile, offer, slrData, society);
    }

    public static PlayerGuildMembership.ActionResult acceptPlayerCounter(ServerPlayer player, GuildData buyer, UUID targetId,
                                                                         GuildSavedData slrData, HunterSocietySavedData society) {
        GuildData target = slrData.getGuild(targetId);
        SocietyGuildProfile profile = target == null ? null : society.getProfile(targetId);
        if (profile == null || buyer == null || !buyer.id.equals(profile.acquisitionBuyerGuildId) || !COUNTERED.equals(profile.acquisitionNegotiationStatus)) {
            return PlayerGuildMembership.ActionResult.fail("There is no acquisition counter-offer to accept.");
        }
        // Eligibility is checked again at the counter amount, so the owner's gold must cover
        // exactly the price complete will charge.
        String problem = buyerProblem(player, buyer, target, profile, profile.acquisitionCounterAmount, society);
        if (problem != null) return PlayerGuildMembership.ActionResult.fail(problem);
        return complete(player, buyer, target, profile, profile.acquisitionCounterAmount, slrData, society);
    }

    public static PlayerGuildMembership.ActionResult withdrawPlayer(GuildData buyer, UUID targetId,
                                                                    GuildSavedData slrData, HunterSocietySavedData society) {
        GuildData target = slrData.getGuild(targetId);
        SocietyGuildProfile profile = target == null ? null : society.getProfile(targetId);
        // Only the buyer guild id is checked here, not who the player is.
        if (profile == null || buyer == null || !buyer.id.equals(profile.acquisitionBuyerGuildId)) {
            return PlayerGuildMembership.ActionResult.fail("You have no acquisition talks with that guild.");
        }
        // Withdrawal records the cycle as the target's last talks, which holds back a new window
        // for 30 cycles.
        endTalks(profile, society.getSimulationCycle(), "withdrawn");
        society.putProfile(profile);
        return PlayerGuildMembership.ActionResult.ok("Acquisition talks with " + target.name + " withdrawn.");
    }

    /** What happens to the target's Guild Master: AUTO, STAY (roster), STAFF (HQ staff) or LEAVE (free agent). */
    public static PlayerGuildMembership.ActionResult setFormerMasterPlan(ServerPlayer player, GuildData buyer, UUID targetId, String plan,
                                                                         GuildSavedData slrData, HunterSocietySavedData society) {
        GuildData target = slrData.getGuild(targetId);
        SocietyGuildProfile profile = target == null ? null : society.getProfile(targetId);
        if (profile == null) return PlayerGuildMembership.ActionResult.fail("Guild acquisition target not found.");
        if (buyer == null || !player.getUUID().equals(buyer.ownerUUID)) {
            return PlayerGuildMembership.ActionResult.fail("Only a Guild Master can acquire another guild.");
        }
        // A plan may be set before any talks open; only another guild's open talks block it.
        if (profile.acquisitionBuyerGuildId != null && !buyer.id.equals(profile.acquisitionBuyerGuildId)) {
            return PlayerGuildMembership.ActionResult.fail(target.name + " is already in talks with another guild.");
        }
        String safe = plan == null ? "" : plan.trim().toUpperCase(Locale.ROOT);
        if (!PLANS.contains(safe)) return PlayerGuildMembership.ActionResult.fail("Unknown plan for the former Guild Master: " + plan + ".");
        // Stored on the target's profile and read only when absorb runs; endTalks leaves it in
        // place.
        profile.acquisitionFormerMasterPlan = safe;
        society.putProfile(profile);
        return PlayerGuildMembership.ActionResult.ok("Former Guild Master of " + target.name + ": " + safe + ".");
    }

    private static PlayerGuildMembership.ActionResult respond(ServerPlayer player, GuildData buyer, GuildData target,
                                                              SocietyGuildProfile profile, long offer,
                                                              GuildSavedData slrData, HunterSocietySavedData society) {
        long minimum = profile.acquisitionSellerMinimum;
        profile.acquisitionOfferAmount = offer;
        // A sale at or above the frozen minimum completes at the buyer's own offer, not at the
        // counter.
        if (offer >= minimum || offer >= profile.acquisitionCounterAmount) {
            return complete(player, buyer, target, profile, offer, slrData, society);
        }
        // Offers from 75% of the minimum up to just below it get a counter; for example, a minimum
        // of 1,900,000 counters offers from 1,425,000. Lower offers end the talks.
        if (offer >= Math.round(minimum * 0.75D)) {
            // Each counter comes down half way to the minimum, and the last round holds at it.
            long counter = profile.acquisitionRounds >= MAX_ROUNDS ? minimum
                    : Math.max(minimum, profile.acquisitionCounterAmount - (profile.acquisitionCounterAmount - minimum) / 2L);
            profile.acquisitionCounterAmount = counter;
            profile.acquisitionNegotiationStatus = COUNTERED;
            society.putProfile(profile);
            return PlayerGuildMembership.ActionResult.ok(target.name + " counters at " + HunterTransferMarket.money(counter)
                    + " (round " + profile.acquisitionRounds + "/" + MAX_ROUNDS + ").");
        }
        // A rejection clears the talks at once and records the cycle, starting the 30-cycle gate
        // on the target's next window.
        endTalks(profile, society.getSimulationCycle(), "rejected");
        society.putProfile(profile);
        return PlayerGuildMembership.ActionResult.fail(target.name + " rejected the acquisition offer.");
    }

    /** Pays the price from the owner's gold, absorbs the target and records the acquisition. */
    private static PlayerGuildMembership.ActionResult complete(ServerPlayer player, GuildData buyer, GuildData target,
                                                               SocietyGuildProfile profile, long price,
                                                               GuildSavedData slrData, HunterSocietySavedData society) {
        // Payment comes first, so a failed spend returns before anything is absorbed or recorded.
        if (!PlayerGuildFunds.spend(player, price)) return PlayerGuildMembership.ActionResult.fail("Not enough gold for the acquisition.");
        long cycle = society.getSimulationCycle();
        String targetName = target.name;
        int joined = absorb(buyer, target, profile, cycle, slrData, society);
        SocietyPlayerProfile owner = society.getOrCreatePlayerProfile(player.getUUID());
        // The player path keeps its cooldown on the owner's player profile, which is what
        // buyerProblem checks; the Society path uses the buyer's guild profile instead.
        owner.lastGuildAcquisitionCycle = cycle;
        owner.guildAcquisitionsCompleted++;
        society.putPlayerProfile(owner);
        society.recordAcquisitionCompleted(price);
        slrData.markDirty();
        society.setDirty();
        return PlayerGuildMembership.ActionResult.ok(buyer.name + " acquired " + targetName + " for "
                + HunterTransferMarket.money(price) + ": " + joined + " hunter(s) joined the roster.");
    }

    /**
     * Moves the target's roster (its former master as the plan says), players and treasury into
     * the buyer, cancels its open transfers, deletes it and retires its definition; returns how
     * many hunters joined.
     */
    private static int absorb(GuildData buyer, GuildData target, SocietyGuildProfile profile, long cycle,
                              GuildSavedData slrData, HunterSocietySavedData society) {
        // A plan left unset behaves as AUTO.
        String plan = profile.acquisitionFormerMasterPlan == null ? "AUTO" : profile.acquisitionFormerMasterPlan;
        int joined = 0;
        // Iterates a copy because each hunter is removed from target.hunters inside the loop.
        for (GuildHunter hunter : new ArrayList<>(target.hunters)) {
            SocietyHunterProfile hunterProfile = society.getHunterProfile(hunter.id);
            // The former master is the hunter whose name matches the target's owner name, ignoring
            // case; a hunter with no name is never the master.
            boolean master = hunter.name != null && hunter.name.equalsIgnoreCase(target.ownerName);
            // Every other hunter stays. Under AUTO the master leaves when loyalty is below 50 and
            // otherwise becomes staff, so a master with no profile becomes staff.
            String fate = !master ? "STAY" : !"AUTO".equals(plan) ? plan
                    : hunterProfile != null && hunterProfile.loyalty < 50 ? "LEAVE" : "STAFF";
            target.removeHunterFromAllTeams(hunter.id);
            target.hunters.remove(hunter);
            // A leaving hunter is not added to the buyer and is not counted. Without a profile, it
            // simply disappears from the roster.
            if ("LEAVE".equals(fate)) {
                if (hunterProfile != null) {
                    hunterProfile.markFreeAgent(target.name, cycle);
                    society.putHunterProfile(hunterProfile);
                }
                continue;
            }
            hunter.status = "idle";
            buyer.hunters.add(hunter);
            joined++;
            // Hunters without a Society profile still join and are counted, but get no grade, role
            // or career entry.
            if (hunterProfile == null) continue;
            hunterProfile.joinGuild(buyer.id, cycle);
            // Everyone who joins starts as an ordinary member, whatever grade they held before.
            hunterProfile.guildGrade = GuildMemberGrade.MEMBER;
            if ("STAFF".equals(fate)) hunterProfile.staffRole = "Former Guild Master";
            hunterProfile.lastOutcome = "acquired";
            hunterProfile.addCareerEvent("Joined " + buyer.name + " when it acquired " + target.name);
            society.putHunterProfile(hunterProfile);
        }
        // Players who belonged to the target follow it into the buyer.
        buyer.memberPermissions.addAll(target.memberPermissions);
        target.memberPermissions.clear();
        for (SocietyPlayerProfile member : society.allPlayerProfiles()) {
            if (!target.id.equals(member.guildId)) continue;
            member.guildId = buyer.id;
            // Every follower becomes an ordinary member, including anyone who held a higher role
            // in the target.
            member.role = PlayerGuildRole.MEMBER;
            society.putPlayerProfile(member);
        }
        for (TransferOffer offer : society.allTransferOffers()) {
            // Any open offer where the target is buyer or seller is cancelled, since the guild is
            // about to be deleted.
            if (offer.isOpen() && (target.id.equals(offer.buyerGuildId) || target.id.equals(offer.sellerGuildId))) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "guild_acquired";
                society.putTransferOffer(offer);
            }
        }
        // The balance is read before the guild and its economy account are removed, and is
        // credited to the buyer only afterwards.
        long treasury = GuildTreasuryManager.balance(target, society);
        slrData.deleteGuild(target.id);
        society.removeProfile(target.id);
        society.removeHeadquarters(target.id);
        society.removeGuildEconomyAccount(target.id);
        // Retiring the definition happens only when the profile was created from one.
        if (profile.definitionId != null) society.retireGuildDefinition(profile.definitionId);
        GuildTreasuryManager.credit(buyer, treasury, society, GuildTreasuryManager.FlowKind.OTHER);
        return joined;
    }

    /** Why this buyer can't make this offer now, or null when it can. */
    private static String buyerProblem(ServerPlayer player, GuildData buyer, GuildData target, SocietyGuildProfile profile,
                                       long offer, HunterSocietySavedData society) {
        long cycle = society.getSimulationCycle();
        // Checks run in this order and the first failure is the one reported; the gold check comes
        // last.
        if (buyer == null || !player.getUUID().equals(buyer.ownerUUID)) return "Only a Guild Master can acquire another guild.";
        if (buyer.id.equals(target.id)) return "A guild cannot acquire itself.";
        if (profile.officialGuild) return "Official guilds cannot be acquired.";
        if (!isOpen(profile, cycle)) return target.name + " is not open to acquisition.";
        if (buyer.level < MIN_BUYER_LEVEL) return "Requires a Lv." + MIN_BUYER_LEVEL + " guild.";
        if (buyer.totalClears < MIN_BUYER_CLEARS) return "Requires " + MIN_BUYER_CLEARS + " Gate clears.";
        SocietyPlayerProfile owner = society.getPlayerProfile(player.getUUID());
        if (owner == null || owner.guildReputation < MIN_BUYER_REPUTATION) return "Requires reputation " + MIN_BUYER_REPUTATION + ".";
        if (owner.lastGuildAcquisitionCycle >= 0L && cycle - owner.lastGuildAcquisitionCycle < COOLDOWN_DAYS) {
            // For example, a last acquisition at cycle 10 checked at cycle 25 reports 15 days
            // left.
            return "Acquisition cooldown: " + (COOLDOWN_DAYS - (cycle - owner.lastGuildAcquisitionCycle)) + " day(s) left.";
        }
        if (PlayerGuildFunds.balance(player) < offer) return "Not enough gold for that offer.";
        return null;
    }

    /** Open while its window lasts, or at any time while its finances are critical. */
    private static boolean isOpen(SocietyGuildProfile profile, long cycle) {
        // A window counts as open through its last cycle inclusive; -1 never passes the first
        // test.
        return !profile.officialGuild && (profile.acquisitionWindowUntilCycle >= cycle || profile.financialHealth == FinancialHealth.CRITICAL);
    }

    /** Treasury, the roster's market value, level and reputation; a distressed guild sells at a discount. */
    private static long valuation(GuildData target, SocietyGuildProfile profile, HunterSocietySavedData society) {
        // For example, a treasury of 500,000 at level 3 with reputation 20 gives 500,000 + 750,000
        // + 200,000. Negative reputation counts as zero.
        long value = GuildTreasuryManager.balance(target, society) + target.level * 250_000L + Math.max(0, profile.reputation) * 10_000L;
        for (GuildHunter hunter : target.hunters) {
            SocietyHunterProfile hunterProfile = society.getHunterProfile(hunter.id);
            // Negative market values count as zero, and hunters without a profile add nothing.
            if (hunterProfile != null) value += Math.max(0L, hunterProfile.marketValue);
        }
        // Continuing the example with 1,000,000 of roster value: 2,450,000 falls to 1,592,500 when
        // CRITICAL.
        if (profile.financialHealth == FinancialHealth.CRITICAL) value = Math.round(value * 0.65D);
        // A floor of 1,000,000 applies after the discount, so even an empty guild is priced at
        // least that high.
        return Math.max(1_000_000L, value);
    }

    private static long sellerMinimum(GuildData target, SocietyGuildProfile profile, HunterSocietySavedData society) {
        // CRITICAL sellers take 80% of an already-discounted valuation, so 1,592,500 gives
        // 1,274,000; healthier sellers want 95%.
        return Math.round(valuation(target, profile, society) * (profile.financialHealth == FinancialHealth.CRITICAL ? 0.8D : 0.95D));
    }

    /**
     * Resets the negotiation fields but keeps the seller minimum and former master plan; callers
     * must store the profile afterwards.
     */
    private static void endTalks(SocietyGuildProfile profile, long cycle, String outcome) {
        profile.acquisitionBuyerGuildId = null;
        profile.acquisitionNegotiationStatus = NONE;
        profile.acquisitionOfferAmount = 0L;
        profile.acquisitionCounterAmount = 0L;
        profile.acquisitionRounds = 0;
        profile.lastAcquisitionCycle = cycle;
        profile.lastAcquisitionOutcome = outcome;
    }
}
