/*
 * Runs a daily hunter transfer market between simulated guilds and keeps multi-day negotiations
 * with player guilds, stored as TransferOffer records in the society saved data. runDailyMarket is
 * the daily entry point: it closes stale offers, settles hunters whose thinking window has ended,
 * lets each NPC guild maybe bid for a sampled hunter, then may open bids on player rosters. The
 * player command methods (buy, sell, accept, counter, contract, withdraw) each re-validate the
 * stored offer, change its amount, round, status and history, and write it back with
 * putTransferOffer. Money moves only in negotiateNpcToNpc and in the decision stage, and
 * completeMove is the one place a hunter changes roster.
 */
package com.welrebex.huntersociety.market;

import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/** Dynamic transfer market between NPC guilds and durable negotiation bridge to player guilds. */
public final class HunterTransferMarket {
    /**
     * Days an offer stays open after creation; expiry happens only once the current day is
     * strictly past createdCycle plus this value.
     */
    public static final int OFFER_LIFETIME_DAYS = 7;
    /**
     * Roster floor: a guild at or below six hunters is never picked as a seller, cannot sell as a
     * player, gets a steep minimum price and shows hunters as PROTECTED.
     */
    private static final int MIN_SELLER_ROSTER = 6;
    /**
     * Cap on negotiation rounds, used both as the NPC-to-NPC loop bound and as the player counter
     * limit (offer.round 0 to 5).
     */
    private static final int MAX_AI_NEGOTIATION_ROUNDS = 5;

    private HunterTransferMarket() {}

    /**
     * Default entry point; player guilds may receive inbound offers.
     */
    public static void runDailyMarket(MinecraftServer server, long dayNumber) { runDailyMarket(server, dayNumber, true); }

    /**
     * Order matters: expiry and pending hunter decisions run before new bids, so hunters freed by
     * closed offers can be bid on the same day and a hunter still in an open offer is skipped by
     * hasOpenTransferForHunter. Passing false suppresses every offer that would target a player
     * guild, both per-buyer and in the inbound pass, while NPC-to-NPC deals still run.
     */
    public static void runDailyMarket(MinecraftServer server, long dayNumber, boolean allowPlayerInboundOffers) {
        GuildSavedData guildData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        expireInvalidOffers(guildData, society, dayNumber);
        resolvePendingHunterDecisions(server, guildData, society, dayNumber);
        for (SocietyGuildProfile buyerProfile : society.allProfiles()) {
            GuildData buyer = guildData.getGuild(buyerProfile.slrGuildId);
            // Buyers that are missing, in CRITICAL finances or at the 50-hunter roster cap make no
            // bid this day.
            if (buyer == null || buyerProfile.financialHealth == FinancialHealth.CRITICAL || buyer.hunters.size() >= 50) continue;
            // The seed mixes the day number with both halves of the buyer's id, so the same guild
            // on the same day always draws the same roll, candidate sample and negotiation
            // outcome.
            long seed = dayNumber * -3335678366873096957L ^ buyer.id.getMostSignificantBits() ^ Long.rotateLeft(buyer.id.getLeastSignificantBits(), 23);
            Random random = new Random(seed);
            // Daily bid chance is a 1% base plus a strategy shift, e.g. COMPETITIVE gives 0.025
            // and ECONOMIC 0.008; a HEALTHY treasury adds 0.006, so a healthy COMPETITIVE guild
            // bids on about 3.1% of days.
            double chance = 0.01 + switch (buyerProfile.strategy) {
                case TEAMWORK -> 0.005;
                case ECONOMIC -> -0.002;
                case BALANCED -> 0.007;
                case COMPETITIVE -> 0.015;
                case ELITE_RAIDS -> 0.012;
            };
            if (buyerProfile.financialHealth == FinancialHealth.HEALTHY) chance += 0.006;
            if (random.nextDouble() > chance) continue;
            // Candidates may come from player guilds (allowPlayerSellers true); those are
            // recognised below by having no society profile.
            TransferCandidate candidate = findBestCandidate(buyer, buyerProfile, guildData, society, random, true);
            if (candidate == null) continue;
            society.recordTransferAttempt();
            buyerProfile.transferOffersMade++;
            // The attempt is recorded as "offered" before the outcome is known; negotiation or the
            // pending-offer branch later overwrites the decision field.
            recordLastTransfer(buyerProfile, candidate.hunterProfile().name, candidate.seller().name, candidate.initialOffer(), "offered");
            SocietyGuildProfile sellerProfile = society.getProfile(candidate.seller().id);
            // No society profile means the seller is a player guild, so no instant deal is made: a
            // PENDING_PLAYER offer is stored, with seller minimum 0, and the owner is messaged
            // with the short id.
            if (sellerProfile == null) {
                if (!allowPlayerInboundOffers) { buyerProfile.lastTransferDecision = "player_offer_suppressed_test"; continue; }
                // Checked again here because findBestCandidate's sample could pick a hunter that
                // became busy; one open offer per hunter is kept.
                if (society.hasOpenTransferForHunter(candidate.hunter().id)) continue;
                TransferOffer offer = createPendingOffer(society, buyer, candidate.seller(), candidate.hunter(),
                        candidate.initialOffer(), candidate.buyerMaximum(), 0, dayNumber, false, "npc_offer_to_player");
                society.recordPlayerPendingOffer();
                buyerProfile.lastTransferDecision = "waiting_player";
                offer.lastAction = "buyer_offer";
                offer.addHistory(buyer.name + " offered " + money(candidate.initialOffer()));
                society.putTransferOffer(offer);
                notifyGuildOwner(server, candidate.seller(), "[Hunter Society] " + buyer.name + " offered "
                        + money(candidate.initialOffer()) + " for " + candidate.hunterProfile().name
                        + ". Offer ID: " + offer.shortId() + " | /huntersociety transfer inbox");
                continue;
            }
            // Both sides are NPC guilds, so the whole negotiation, hunter consent and payment
            // settle within this call.
            sellerProfile.transferOffersReceived++;
            negotiateNpcToNpc(buyer, buyerProfile, candidate.seller(), sellerProfile, candidate.hunter(),
                    candidate.hunterProfile(), candidate.initialOffer(), candidate.buyerMaximum(),
                    candidate.sellerMinimum(), guildData, society, random);
        }
        // Inbound offers to player guilds are generated after the NPC loop, so hunters already bid
        // on today are skipped there.
        if (allowPlayerInboundOffers) generatePlayerInboundOffers(server, guildData, society, dayNumber);
    }

    // ==================== PLAYER SCOUTING ====================

    public static List<PlayerScoutEntry> scoutForPlayer(GuildData playerGuild, GuildSavedData guildData,
                                                        HunterSocietySavedData society) {
        // Empty query means no text filter.
        return scoutForPlayer(playerGuild, guildData, society, "");
    }

    /**
     * Lists every living, profiled hunter in NPC guilds other than the caller's, with the seller's
     * opening ask, a fit score against the player guild's primary need and the hunter's interest
     * in moving. Seller minimum and ask are recomputed on each call and not stored.
     */
    public static List<PlayerScoutEntry> scoutForPlayer(GuildData playerGuild, GuildSavedData guildData,
                                                        HunterSocietySavedData society, String query) {
        List<PlayerScoutEntry> entries = new ArrayList<>();
        HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(playerGuild, society);
        // Query is trimmed and lowercased; the match below is a substring test over name, rank,
        // class, seller name and availability label, so "open" finds every hunter whose label is
        // OPEN.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (SocietyGuildProfile sellerProfile : society.allProfiles()) {
            GuildData seller = guildData.getGuild(sellerProfile.slrGuildId);
            if (seller == null || seller.id.equals(playerGuild.id)) continue;
            for (GuildHunter hunter : seller.hunters) {
                SocietyHunterProfile profile = society.getHunterProfile(hunter.id);
                if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
                // Market value and salary are refreshed before pricing so the ask reflects current
                // economics.
                GuildEconomyRules.refreshHunterEconomics(profile);
                // Hunters already in an open negotiation are still listed but marked IN TALKS and
                // sorted last.
                boolean transferable = !society.hasOpenTransferForHunter(hunter.id);
                long minimum = sellerMinimum(seller, sellerProfile, hunter, profile, society);
                long openingAsk = sellerOpeningAsk(seller, sellerProfile, hunter, profile, society, minimum);
                int fit = playerFitScore(profile, need);
                int interest = hunterInterestScore(playerGuild, seller, sellerProfile, profile);
                String availability = transferAvailability(profile, seller, interest, transferable);
                if (!normalized.isBlank()) {
                    String searchable = (profile.name + " " + profile.rank + " " + profile.hunterClass + " "
                            + seller.name + " " + availability).toLowerCase(Locale.ROOT);
                    if (!searchable.contains(normalized)) continue;
                }
                entries.add(new PlayerScoutEntry(hunter.id, profile.name, profile.rank, profile.hunterClass, seller.name,
                        profile.marketValue, openingAsk, fit, interest, availability, transferable,
                        profile.publicReputation, profile.professionalReputation, profile.loyalty));
            }
        }
        // Order: transferable first, then higher interest, then higher fit, then higher market
        // value, all descending.
        entries.sort(Comparator.comparingInt((PlayerScoutEntry e) -> e.transferable() ? 1 : 0)
                .reversed()
                .thenComparing(Comparator.comparingInt(PlayerScoutEntry::interestScore).reversed())
                .thenComparing(Comparator.comparingInt(PlayerScoutEntry::fitScore).reversed())
                .thenComparing(Comparator.comparingLong(PlayerScoutEntry::marketValue).reversed()));
        // At most 120 entries are returned; the sublist is copied so the caller gets an
        // independent list.
        return entries.size() <= 120 ? entries : new ArrayList<>(entries.subList(0, 120));
    }

    // ==================== BUY NEGOTIATION ====================

    public static PlayerActionResult playerBuy(ServerPlayer player, GuildData playerGuild, String hunterToken,
                                               long offerAmount, GuildSavedData guildData,
                                               HunterSocietySavedData society) {
        // Offers below 1 are raised to 1 so zero or negative amounts still go through the normal
        // checks.
        long offered = Math.max(1, offerAmount);
        // Lookup excludes the player's own guild and only searches guilds with an NPC profile;
        // exactly one match is required, so a vague name that hits several hunters fails with the
        // match count.
        HunterLookup lookup = findHunterByName(hunterToken, guildData, society, playerGuild.id, true);
        if (lookup.matches() != 1 || lookup.hunter() == null || lookup.guild() == null) {
            return lookup.matches() == 0
                    ? PlayerActionResult.fail("No Hunter found for '" + hunterToken + "'.")
                    : PlayerActionResult.fail("Ambiguous Hunter name ('" + hunterToken + "'): "
                    + lookup.matches() + " matches. Use a more precise name.");
        }
        if (society.hasOpenTransferForHunter(lookup.hunter().id)) {
            return PlayerActionResult.fail("That Hunter is already involved in an open negotiation.");
        }
        SocietyGuildProfile sellerProfile = society.getProfile(lookup.guild().id);
        SocietyHunterProfile hunterProfile = society.getHunterProfile(lookup.hunter().id);
        if (sellerProfile == null || hunterProfile == null) {
            return PlayerActionResult.fail("That Hunter is not controlled by a Hunter Society NPC guild.");
        }
        if (playerGuild.hunters.size() >= 50) {
            return PlayerActionResult.fail("Your guild roster is full.");
        }
        // Only the fee is checked here; salary and signing bonus are checked later when the deal
        // is confirmed.
        if (!GuildTreasuryManager.canSpend(playerGuild, offered, society)) {
            return PlayerActionResult.fail("Not enough Gold in Guild Treasury for that offer. Balance: "
                    + money(GuildTreasuryManager.balance(playerGuild, society)));
        }

        // Seller floor and opening ask are computed once and stored on the offer, so later
        // counters work from the same numbers.
        long sellerFloor = sellerMinimum(lookup.guild(), sellerProfile, lookup.hunter(), hunterProfile, society);
        long sellerAsk = sellerOpeningAsk(lookup.guild(), sellerProfile, lookup.hunter(), hunterProfile, society, sellerFloor);
        society.recordTransferAttempt();
        sellerProfile.transferOffersReceived++;
        recordLastTransfer(sellerProfile, hunterProfile.name, playerGuild.name, offered, "player_offer_received");

        // Lowball cutoff is 68% of the floor, rounded: a floor of 1000 rejects anything below 680
        // without creating an offer, though the attempt and received counters are already bumped.
        if (offered < Math.round(sellerFloor * 0.68)) {
            sellerProfile.transferRejected++;
            return PlayerActionResult.fail(lookup.guild().name + " rejected the opening offer for "
                    + hunterProfile.name + ". Their representatives did not consider it serious enough to negotiate.");
        }

        // An offer at or above the ask is accepted outright at the offered amount, which may
        // exceed the ask.
        boolean sellerAccepts = offered >= sellerAsk;
        long counterAmount;
        String lastAction;
        if (sellerAccepts) {
            counterAmount = offered;
            lastAction = "seller_accepted";
        } else {
            // The NPC counters between our offer and their ask, never below their minimum.
            long gap = Math.max(0, sellerAsk - offered);
            // Example: ask 1200, offer 900, BALANCED flexibility 0.38 gives gap 300, concession
            // 114, counter max(floor 1000, 1086) = 1086, above 900, so the seller counters.
            long concession = Math.max(1, Math.round(gap * sellerFlexibility(sellerProfile)));
            counterAmount = Math.max(sellerFloor, sellerAsk - concession);
            // If the counter is not above our offer, accept automatically
            if (offered >= counterAmount) {
                counterAmount = offered;
                lastAction = "seller_accepted";
            } else {
                lastAction = "seller_counter";
            }
        }

        // Stored amount is the seller's current position (counter or accepted fee); buyer maximum
        // is 0 because a player buyer has no modelled ceiling.
        TransferOffer offer = createPendingOffer(society, playerGuild, lookup.guild(), lookup.hunter(),
                counterAmount, 0, sellerFloor, society.getSimulationCycle(), true, lastAction);
        // Overwrites the initial amount set by createPendingOffer so history keeps the player's
        // real opening bid rather than the counter.
        offer.initialAmount = offered;
        offer.sellerOpeningAsk = sellerAsk;
        offer.addHistory(playerGuild.name + " offered " + money(offered));
        if ("seller_accepted".equals(lastAction)) {
            offer.addHistory(lookup.guild().name + " accepted the fee");
        } else {
            // A counter counts as round 1; an immediate acceptance stays at round 0.
            offer.round = 1;
            sellerProfile.transferCounters++;
            society.recordTransferCounter();
            offer.addHistory(lookup.guild().name + " countered at " + money(counterAmount));
        }
        society.putTransferOffer(offer);
        society.recordPlayerPendingOffer();

        // Interest is shown only as a hint; the real decision happens later in
        // transferDecisionScore.
        int interest = hunterInterestScore(playerGuild, lookup.guild(), sellerProfile, hunterProfile);
        if ("seller_accepted".equals(lastAction)) {
            return PlayerActionResult.pending("Negotiation " + offer.shortId() + ": " + lookup.guild().name
                    + " accepted " + money(counterAmount) + ". Confirm the deal; " + hunterProfile.name
                    + " still has the final say (interest " + interest + "%).");
        }
        return PlayerActionResult.pending("Negotiation " + offer.shortId() + ": " + lookup.guild().name
                + " countered at " + money(counterAmount) + " for " + hunterProfile.name + ".");
    }

    // ==================== SELL ====================

    public static PlayerActionResult playerSell(ServerPlayer player, GuildData playerGuild, String hunterToken,
                                                long requestedPrice, GuildSavedData guildData,
                                                HunterSocietySavedData society) {
        // Finds the hunter in the player's own guild by UUID or by a unique name match.
        GuildHunter hunter = findGuildHunterByName(playerGuild, hunterToken);
        if (hunter == null) return PlayerActionResult.fail("No Hunter in your guild matches '" + hunterToken + "'.");
        if (playerGuild.hunters.size() <= MIN_SELLER_ROSTER) {
            return PlayerActionResult.fail("Your guild is too small to sell another Hunter right now.");
        }
        if (society.hasOpenTransferForHunter(hunter.id)) {
            return PlayerActionResult.fail("That Hunter is already involved in an open negotiation.");
        }
        SocietyHunterProfile hunterProfile = society.getHunterProfile(hunter.id);
        if (hunterProfile == null) return PlayerActionResult.fail("Hunter Society has no profile for that Hunter yet.");
        // Refreshes market value before the buyer ceilings are computed from it.
        GuildEconomyRules.refreshHunterEconomics(hunterProfile);
        long askingPrice = Math.max(1, requestedPrice);

        // Find the best interested NPC buyer
        BuyerInterest bestInterest = null;
        // Every eligible NPC guild is asked for its ceiling and the highest wins; a guild with
        // zero spendable treasury or a CRITICAL status returns 0 and is skipped.
        for (SocietyGuildProfile buyerProfile : society.allProfiles()) {
            GuildData buyer = guildData.getGuild(buyerProfile.slrGuildId);
            if (buyer == null || buyer.hunters.size() >= 50
                    || buyerProfile.financialHealth == FinancialHealth.CRITICAL) continue;
            // The seller profile passed is null, so the reputation bonus in buyerMaximum never
            // applies to player sellers.
            long buyerMax = buyerMaximum(buyer, buyerProfile, playerGuild, null, hunterProfile, society);
            if (buyerMax <= 0) continue;
            if (bestInterest == null || buyerMax > bestInterest.maximum()) {
                bestInterest = new BuyerInterest(buyer, buyerProfile, buyerMax);
            }
        }
        if (bestInterest == null) {
            return PlayerActionResult.fail("No NPC guild is currently interested in " + hunterProfile.name + ".");
        }

        // If player's asking price is within buyer's max, they get a fair offer
        long offerAmount;
        // Pricing example with buyer max 1000: ask 900 is offered at 900; ask 1200 (within 1.25 ×
        // 1000 = 1250) is offered at 1000; ask 1300 fails with no offer stored.
        if (askingPrice <= bestInterest.maximum()) {
            offerAmount = askingPrice;
        } else if (askingPrice <= Math.round(bestInterest.maximum() * 1.25)) {
            // Buyer counters at their max
            offerAmount = bestInterest.maximum();
        } else {
            return PlayerActionResult.fail("No guild is willing to approach your asking price for "
                    + hunterProfile.name + ".");
        }

        // The asking price is stored as sellerMinimum, and counterPlayerOffer reads buyerMaximum
        // from the offer when positive.
        TransferOffer offer = createPendingOffer(society, bestInterest.buyer(), playerGuild, hunter,
                offerAmount, bestInterest.maximum(), askingPrice, society.getSimulationCycle(), true, "player_sale_listing");
        offer.sellerOpeningAsk = askingPrice;
        offer.addHistory(playerGuild.name + " listed " + hunterProfile.name + " at " + money(askingPrice));
        offer.addHistory(bestInterest.buyer().name + " offered " + money(offerAmount));
        society.putTransferOffer(offer);
        society.recordTransferAttempt();
        society.recordPlayerPendingOffer();
        bestInterest.profile().transferOffersMade++;
        recordLastTransfer(bestInterest.profile(), hunterProfile.name, playerGuild.name, offerAmount, "offer_to_player");

        return PlayerActionResult.pending("Offer " + offer.shortId() + ": " + bestInterest.buyer().name
                + " offers " + money(offerAmount) + " for " + hunterProfile.name
                + (offerAmount < askingPrice ? " (your ask: " + money(askingPrice) + ")" : "") + ".");
    }

    // ==================== RESPOND TO OFFERS ====================

    public static PlayerActionResult acceptPlayerOffer(ServerPlayer player, GuildData playerGuild,
                                                       TransferOffer offer, GuildSavedData guildData,
                                                       HunterSocietySavedData society) {
        // Validation confirms the offer is open, belongs to this guild, both guilds exist, the
        // hunter is still on the seller's roster and the buyer has roster room.
        Validation validation = validatePlayerOffer(playerGuild, offer, guildData, society);
        if (!validation.ok()) return PlayerActionResult.fail(validation.message());
        // Accepting twice is harmless: it only reports the pending decision day.
        if (offer.status == TransferOfferStatus.HUNTER_THINKING) {
            return PlayerActionResult.pending(validation.hunterProfile().name + " is already considering the contract until Society day "
                    + offer.hunterDecisionCycle + ".");
        }
        GuildData buyer = validation.buyer(), seller = validation.seller();
        SocietyHunterProfile hunterProfile = validation.hunterProfile();
        SocietyGuildProfile buyerProfile = society.getProfile(buyer.id);
        society.getProfile(seller.id);
        // Total up-front cost is fee plus any positive signing bonus, saturating at
        // Long.MAX_VALUE.
        long totalBuyerCost = safeAdd(offer.amount, Math.max(0, offer.signingBonus));
        if (playerGuild.id.equals(buyer.id)) {
            if (!GuildTreasuryManager.canSpend(playerGuild, totalBuyerCost, society)) {
                return PlayerActionResult.fail("Not enough Gold in Guild Treasury for transfer + signing bonus. Need "
                        + money(totalBuyerCost) + ", balance "
                        + money(GuildTreasuryManager.balance(playerGuild, society)) + ".");
            }
            // Salary health is checked against at least 1 per day; an unsustainable payroll is
            // allowed only for guilds with reputation 88 or higher.
            var salaryHealth = GuildEconomyRules.contractHealth(buyer, society, Math.max(1L, offer.salaryOffer));
            if (salaryHealth == GuildEconomyRules.ContractHealth.UNSUSTAINABLE && guildReputation(buyer, society) < 88) {
                return PlayerActionResult.fail("The offered salary is financially unsustainable for your guild.");
            }
        } else if (playerGuild.id.equals(seller.id)) {
            // When the player sells, the NPC buyer must still cover cost plus its reserve; if not,
            // the offer is cancelled here rather than left open.
            if (buyerProfile == null || !npcCanAffordTransfer(buyer, buyerProfile, society, totalBuyerCost)) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "buyer_cannot_pay";
                society.putTransferOffer(offer);
                return PlayerActionResult.fail("The buying guild can no longer afford the transfer contract.");
            }
        } else {
            return PlayerActionResult.fail("That offer does not belong to your guild.");
        }
        // Start the Hunter's personal decision window instead of immediately moving them.
        long day = society.getSimulationCycle();
        offer.status = TransferOfferStatus.HUNTER_THINKING;
        offer.hunterDecisionCycle = day + transferThinkingDays(hunterProfile);
        // Expiry is pushed to at least two days after the decision day, so expireInvalidOffers
        // (which fires only when day > expiresCycle) cannot close the offer before the hunter
        // decides.
        offer.expiresCycle = Math.max(offer.expiresCycle, offer.hunterDecisionCycle + 2);
        offer.lastAction = "hunter_thinking";
        offer.addHistory("Guild terms agreed. " + hunterProfile.name + " is considering the personal contract until day "
                + offer.hunterDecisionCycle);
        society.putTransferOffer(offer);
        return PlayerActionResult.pending(hunterProfile.name + " is considering the transfer. Decision expected around Society day "
                + offer.hunterDecisionCycle + ". Salary: " + money(offer.salaryOffer) + "/day, signing bonus: "
                + money(offer.signingBonus) + ".");
    }

    public static PlayerActionResult rejectPlayerOffer(GuildData playerGuild, TransferOffer offer,
                                                       GuildSavedData guildData, HunterSocietySavedData society) {
        Validation validation = validatePlayerOffer(playerGuild, offer, guildData, society);
        if (!validation.ok()) return PlayerActionResult.fail(validation.message());
        // Once the hunter is thinking, the guild-level deal is locked and cannot be rejected.
        if (offer.status == TransferOfferStatus.HUNTER_THINKING) {
            return PlayerActionResult.fail("The Hunter is already considering the agreed contract.");
        }
        offer.status = TransferOfferStatus.REJECTED;
        offer.lastAction = "player_rejected";
        offer.addHistory(playerGuild.name + " rejected the negotiation");
        // The rejection is counted against the other side of the deal, if that side is an NPC
        // guild.
        SocietyGuildProfile otherProfile = society.getProfile(playerGuild.id.equals(offer.buyerGuildId)
                ? offer.sellerGuildId : offer.buyerGuildId);
        if (otherProfile != null) otherProfile.transferRejected++;
        society.putTransferOffer(offer);
        return PlayerActionResult.ok("Offer " + offer.shortId() + " rejected.");
    }

    public static PlayerActionResult counterPlayerOffer(ServerPlayer player, GuildData playerGuild,
                                                        TransferOffer offer, long counterAmount,
                                                        GuildSavedData guildData, HunterSocietySavedData society) {
        Validation validation = validatePlayerOffer(playerGuild, offer, guildData, society);
        if (!validation.ok()) return PlayerActionResult.fail(validation.message());
        if (offer.status == TransferOfferStatus.HUNTER_THINKING) {
            return PlayerActionResult.fail("The Hunter is already considering the agreed contract.");
        }
        // Counters below 1 are treated as 1.
        long our = Math.max(1, counterAmount);
        GuildData buyer = validation.buyer(), seller = validation.seller();
        SocietyGuildProfile buyerProfile = society.getProfile(buyer.id);
        SocietyGuildProfile sellerProfile = society.getProfile(seller.id);
        SocietyHunterProfile hunterProfile = validation.hunterProfile();

        // The round limit is checked before incrementing, so the fifth counter is the last one
        // allowed.
        if (offer.round >= MAX_AI_NEGOTIATION_ROUNDS) {
            return PlayerActionResult.fail("This negotiation has reached its final round. Accept, reject or withdraw the current offer.");
        }
        offer.round++;
        society.recordTransferCounter();
        if (buyerProfile != null) buyerProfile.transferCounters++;
        if (sellerProfile != null) sellerProfile.transferCounters++;

        // Seller branch: the player sells to an NPC. The buyer ceiling comes from the offer when
        // stored, else is recomputed with no seller profile.
        if (playerGuild.id.equals(seller.id)) {
            // We are the seller proposing a new fee; the buyer may accept, concede or walk away.
            long buyerMax = offer.buyerMaximum > 0 ? offer.buyerMaximum
                    : buyerMaximum(buyer, buyerProfile, seller, null, hunterProfile, society);
            offer.addHistory(playerGuild.name + " countered at " + money(our));
            // A counter within the buyer's ceiling is accepted and goes straight into
            // acceptPlayerOffer, which runs the affordability check and starts the hunter's
            // thinking window.
            if (our <= buyerMax) {
                offer.amount = our;
                offer.lastAction = "buyer_accepted";
                offer.addHistory(buyer.name + " accepted " + money(our));
                society.putTransferOffer(offer);
                return acceptPlayerOffer(player, playerGuild, offer, guildData, society);
            }
            // Above the ceiling but within 18% of it, the buyer moves halfway from its current bid
            // toward its ceiling. Example: ceiling 1000, bid 800, counter 1100 (≤ 1180) gives
            // concession 100 and a new bid of 900.
            if (our <= Math.round(buyerMax * 1.18) && offer.round < MAX_AI_NEGOTIATION_ROUNDS) {
                long current = Math.max(1, offer.amount);
                long concession = Math.max(1, (buyerMax - current) / 2);
                long next = Math.max(current + 1, Math.min(buyerMax, current + concession));
                if (next <= current) next = buyerMax;
                offer.amount = Math.max(1, next);
                // Once round reaches 4 the counter is labelled final; the next player counter can
                // still be made but this branch no longer concedes at round 5.
                offer.lastAction = offer.round >= MAX_AI_NEGOTIATION_ROUNDS - 1 ? "buyer_final_counter" : "buyer_counter";
                offer.addHistory(buyer.name + " countered at " + money(offer.amount));
                society.putTransferOffer(offer);
                return PlayerActionResult.pending("Negotiation " + offer.shortId() + ": " + buyer.name
                        + " counters at " + money(offer.amount)
                        + (offer.round >= MAX_AI_NEGOTIATION_ROUNDS - 1 ? " (final position)." : "."));
            }
            offer.status = TransferOfferStatus.REJECTED;
            offer.lastAction = "buyer_walked_away";
            offer.addHistory(buyer.name + " ended negotiations");
            society.putTransferOffer(offer);
            return PlayerActionResult.fail(buyer.name + " walked away from the negotiation.");
        }

        // Buyer branch: the player buys from an NPC; the counter must be fundable right now.
        if (playerGuild.id.equals(buyer.id)) {
            if (!GuildTreasuryManager.canSpend(playerGuild, our, society)) {
                return PlayerActionResult.fail("Not enough Gold in Guild Treasury for that counter-offer.");
            }
            // The floor comes from the stored offer when positive; the current ask is never below
            // that floor.
            long sellerFloor = offer.sellerMinimum > 0 ? offer.sellerMinimum
                    : sellerMinimum(seller, sellerProfile, validation.hunter(), hunterProfile, society);
            long sellerCurrentAsk = Math.max(sellerFloor, offer.amount);
            offer.addHistory(playerGuild.name + " countered at " + money(our));
            // If our counter is at or above seller's ask, they accept
            if (our >= sellerCurrentAsk) {
                offer.amount = our;
                offer.lastAction = "seller_accepted";
                offer.addHistory(seller.name + " accepted " + money(our));
                society.putTransferOffer(offer);
                return PlayerActionResult.pending(seller.name + " accepted your counter. Confirm the deal to ask "
                        + hunterProfile.name + " for the final decision.");
            }
            // If our counter is above their floor, they counter back between
            if (our >= sellerFloor) {
                // Example: floor 1000, current ask 1200, counter 1100, TEAMWORK flexibility 0.46
                // gives concession 92 and a new ask of 1108; since 1100 < 1108 the seller counters
                // at 1108.
                long sellerGap = Math.max(0, sellerCurrentAsk - sellerFloor);
                long concession = Math.max(1, Math.round(sellerGap * sellerFlexibility(sellerProfile)));
                long sellerCounter = Math.max(sellerFloor, sellerCurrentAsk - concession);
                if (our >= sellerCounter) {
                    offer.amount = our;
                    offer.lastAction = "seller_accepted";
                    offer.addHistory(seller.name + " accepted " + money(our));
                    society.putTransferOffer(offer);
                    return PlayerActionResult.pending(seller.name + " accepted your counter. Confirm the deal.");
                }
                offer.amount = sellerCounter;
                offer.lastAction = offer.round >= MAX_AI_NEGOTIATION_ROUNDS - 1 ? "seller_final_counter" : "seller_counter";
                offer.addHistory(seller.name + " countered at " + money(sellerCounter));
                society.putTransferOffer(offer);
                return PlayerActionResult.pending("Negotiation " + offer.shortId() + ": " + seller.name
                        + " counters at " + money(sellerCounter)
                        + (offer.round >= MAX_AI_NEGOTIATION_ROUNDS - 1 ? " (final position)." : "."));
            }
            // Counters below the floor but within 90% of it get one last hold at the floor, only
            // before round 4; otherwise the seller walks away and the offer is rejected.
            if (our >= Math.round(sellerFloor * 0.9) && offer.round < MAX_AI_NEGOTIATION_ROUNDS - 1) {
                offer.amount = sellerFloor;
                offer.lastAction = "seller_final_counter";
                offer.addHistory(seller.name + " holds at " + money(sellerFloor));
                society.putTransferOffer(offer);
                return PlayerActionResult.pending("Negotiation " + offer.shortId() + ": " + seller.name + " will not go below "
                        + money(sellerFloor) + ".");
            }
            offer.status = TransferOfferStatus.REJECTED;
            offer.lastAction = "seller_walked_away";
            offer.addHistory(seller.name + " ended negotiations");
            society.putTransferOffer(offer);
            return PlayerActionResult.fail(seller.name + " rejected the counter-offer.");
        }
        // Reached only when validation passed but the guild matches neither buyer nor seller id.
        return PlayerActionResult.fail("That offer does not belong to your guild.");
    }

    public static PlayerActionResult setPlayerContract(ServerPlayer player, GuildData playerGuild,
                                                       TransferOffer offer, long salary, long signingBonus,
                                                       GuildSavedData guildData, HunterSocietySavedData society) {
        // Overload that keeps the offer's proposed grade, or MEMBER when none is set.
        GuildMemberGrade proposedGrade = offer == null || offer.proposedGrade == null
                ? GuildMemberGrade.MEMBER : offer.proposedGrade;
        return setPlayerContract(player, playerGuild, offer, salary, signingBonus, proposedGrade, guildData, society);
    }

    public static PlayerActionResult setPlayerContract(ServerPlayer player, GuildData playerGuild,
                                                       TransferOffer offer, long salary, long signingBonus,
                                                       GuildMemberGrade proposedGrade, GuildSavedData guildData,
                                                       HunterSocietySavedData society) {
        Validation validation = validatePlayerOffer(playerGuild, offer, guildData, society);
        if (!validation.ok()) return PlayerActionResult.fail(validation.message());
        if (offer.status == TransferOfferStatus.HUNTER_THINKING) {
            return PlayerActionResult.fail("The Hunter is already considering the submitted contract.");
        }
        // Only the buying guild may set salary, bonus and grade; a player selling to an NPC cannot
        // edit the contract.
        if (!playerGuild.id.equals(offer.buyerGuildId)) {
            return PlayerActionResult.fail("Only the buying guild can change the Hunter contract.");
        }
        // Salary is at least 1 per day and bonus at least 0.
        long newSalary = Math.max(1, salary);
        long newBonus = Math.max(0, signingBonus);
        // The treasury must cover fee plus the new bonus now, even though payment happens only at
        // the hunter's decision.
        long immediate = safeAdd(offer.amount, newBonus);
        if (!GuildTreasuryManager.canSpend(playerGuild, immediate, society)) {
            return PlayerActionResult.fail("Guild Treasury cannot cover transfer fee + signing bonus ("
                    + money(immediate) + ").");
        }
        var health = GuildEconomyRules.contractHealth(playerGuild, society, newSalary);
        if (health == GuildEconomyRules.ContractHealth.UNSUSTAINABLE && guildReputation(playerGuild, society) < 88) {
            return PlayerActionResult.fail("That salary would make the guild payroll unsustainable.");
        }
        // RECRUIT or null becomes MEMBER and GUILD_MASTER becomes VICE_MASTER, so a transfer can
        // never promise the top grade; the decision stage applies the same mapping.
        GuildMemberGrade safeGrade = proposedGrade == null || proposedGrade == GuildMemberGrade.RECRUIT
                ? GuildMemberGrade.MEMBER : proposedGrade;
        if (safeGrade == GuildMemberGrade.GUILD_MASTER) safeGrade = GuildMemberGrade.VICE_MASTER;
        offer.salaryOffer = newSalary;
        offer.signingBonus = newBonus;
        offer.proposedGrade = safeGrade;
        offer.lastAction = "contract_customized";
        offer.addHistory(playerGuild.name + " set salary " + money(newSalary) + "/day + "
                + money(newBonus) + " signing bonus + " + safeGrade.displayName() + " grade");
        society.putTransferOffer(offer);
        return PlayerActionResult.pending("Contract updated: salary " + money(newSalary) + "/day, signing bonus "
                + money(newBonus) + ", grade " + safeGrade.displayName() + ".");
    }

    public static PlayerActionResult improvePlayerContract(ServerPlayer player, GuildData playerGuild,
                                                           TransferOffer offer, GuildSavedData guildData,
                                                           HunterSocietySavedData society) {
        Validation validation = validatePlayerOffer(playerGuild, offer, guildData, society);
        if (!validation.ok()) return PlayerActionResult.fail(validation.message());
        // Raises salary by a tenth of the larger of demand and current salary and bonus by the
        // larger of the demand bonus and 1% of market value. Example: demand 115, current 100,
        // offer 104, bonus 300, demand bonus 400, market value 10000 gives salary 115 and bonus
        // 700; the locks and treasury checks run in setPlayerContract.
        long salaryStep = Math.max(1, Math.max(offer.hunterDemandSalary, validation.hunterProfile().dailySalary) / 10);
        long bonusStep = Math.max(1, Math.max(offer.hunterDemandBonus, validation.hunterProfile().marketValue / 100));
        return setPlayerContract(player, playerGuild, offer,
                Math.max(offer.salaryOffer, validation.hunterProfile().dailySalary) + salaryStep,
                offer.signingBonus + bonusStep, guildData, society);
    }

    public static PlayerActionResult withdrawPlayerOffer(GuildData playerGuild, TransferOffer offer,
                                                         GuildSavedData guildData, HunterSocietySavedData society) {
        Validation validation = validatePlayerOffer(playerGuild, offer, guildData, society);
        if (!validation.ok()) return PlayerActionResult.fail(validation.message());
        // An NPC-initiated offer where the player is the seller is an incoming bid; withdrawing is
        // only for negotiations the player opened or is buying in.
        if (!offer.playerInitiated && playerGuild.id.equals(offer.sellerGuildId)) {
            return PlayerActionResult.fail("This is an incoming offer. Reject it instead of withdrawing it.");
        }
        offer.status = TransferOfferStatus.CANCELLED;
        offer.lastAction = "player_withdrew";
        offer.addHistory(playerGuild.name + " withdrew from negotiations");
        society.putTransferOffer(offer);
        return PlayerActionResult.ok("Negotiation " + offer.shortId() + " withdrawn.");
    }

    // ==================== QUERIES ====================

    public static List<TransferOffer> recentOffersForGuild(java.util.UUID guildId,
                                                           HunterSocietySavedData society) {
        // Includes offers in every status, newest createdCycle first, capped at 24.
        List<TransferOffer> offers = new ArrayList<>();
        for (TransferOffer offer : society.allTransferOffers()) {
            if (!offer.buyerGuildId.equals(guildId) && !offer.sellerGuildId.equals(guildId)) continue;
            offers.add(offer);
        }
        offers.sort(Comparator.comparingLong((TransferOffer o) -> o.createdCycle).reversed());
        return offers.size() <= 24 ? offers : new ArrayList<>(offers.subList(0, 24));
    }

    public static List<TransferOffer> openOffersForGuild(java.util.UUID guildId,
                                                         HunterSocietySavedData society) {
        // Only open offers, newest first, with no count cap.
        List<TransferOffer> offers = new ArrayList<>();
        for (TransferOffer offer : society.allTransferOffers()) {
            if (offer.isOpen() && (offer.buyerGuildId.equals(guildId) || offer.sellerGuildId.equals(guildId))) {
                offers.add(offer);
            }
        }
        offers.sort(Comparator.comparingLong((TransferOffer o) -> o.createdCycle).reversed());
        return offers;
    }

    public static TransferOffer resolveOfferCode(String code, HunterSocietySavedData society) {
        // Matches an open offer by a prefix of its id, as printed by shortId.
        return society.findOpenTransferOfferByPrefix(code);
    }

    public static String describeOffer(TransferOffer offer, GuildSavedData guildData,
                                       HunterSocietySavedData society, java.util.UUID viewerGuildId) {
        GuildData buyer = guildData.getGuild(offer.buyerGuildId);
        GuildData seller = guildData.getGuild(offer.sellerGuildId);
        SocietyHunterProfile hunter = society.getHunterProfile(offer.hunterId);
        // An offer whose guild or hunter profile is gone is still listed, flagged as stale.
        if (buyer == null || seller == null || hunter == null) return offer.shortId() + " | INVALID/STALE OFFER";
        // Any viewer who is not the buyer sees the offer as SELL.
        String direction = viewerGuildId.equals(offer.buyerGuildId) ? "BUY" : "SELL";
        return offer.shortId() + " | " + direction + " | " + hunter.name + " | " + hunter.rank + " "
                + hunter.hunterClass + " | " + seller.name + " -> " + buyer.name + " | "
                + money(offer.amount) + " | round " + offer.round + " | " + offer.lastAction;
    }

    /** Self-checks of the pricing helpers. */
    public static TransferDiagnostics diagnostics() {
        // Six fixed checks of the private pricing helpers; allPassed is true only if all six hold.
        int passed = 0;
        int total = 6;
        // 130 lies inside [seller minimum 130, buyer max 150], so the proposal itself is the
        // price; the next check needs -1 when the buyer's max 150 is below the minimum 170.
        long negotiated = negotiatedPrice(100, 150, 130);
        if (negotiated >= 130 && negotiated <= 150) passed++;
        if (negotiatedPrice(100, 150, 170) < 0) passed++;
        if (Math.round(roleMultiplier(95, true) * 100.0) > Math.round(roleMultiplier(40, true) * 100.0)) passed++;
        if (Math.round(roleMultiplier(95, false) * 100.0) < Math.round(roleMultiplier(95, true) * 100.0)) passed++;
        if (sellerLoyaltyPremium(90) > sellerLoyaltyPremium(30)) passed++;
        if (transferAttemptChance(FinancialHealth.CRITICAL) == 0.0) passed++;
        return new TransferDiagnostics(passed, total);
    }

    // ==================== INTERNAL ====================

    private static void generatePlayerInboundOffers(MinecraftServer server, GuildSavedData guildData,
                                                    HunterSocietySavedData society, long dayNumber) {
        // Profiles are copied into a list so random indexes can be drawn from it.
        List<SocietyGuildProfile> npcProfiles = new ArrayList<>(society.allProfiles());
        if (npcProfiles.isEmpty()) return;
        for (GuildData playerGuild : guildData.allGuilds()) {
            // Guilds that have a society profile are NPC guilds; only unprofiled guilds with an
            // owner and more than six hunters get inbound bids.
            if (playerGuild == null || society.hasProfile(playerGuild.id)) continue;
            if (playerGuild.ownerUUID == null || playerGuild.hunters.size() <= MIN_SELLER_ROSTER) continue;
            int activeIncoming = 0;
            for (TransferOffer existing : society.allTransferOffers()) {
                if (existing.isOpen() && existing.sellerGuildId.equals(playerGuild.id) && !existing.playerInitiated) {
                    activeIncoming++;
                }
            }
            // A player guild carries at most two open NPC-initiated bids at once; player-initiated
            // talks do not count.
            if (activeIncoming >= 2) continue;

            // Seed mixes the day with the guild id, so the daily roll and buyer sampling are
            // repeatable for a given guild and day.
            long seed = dayNumber * -7046029254386353131L ^ playerGuild.id.getMostSignificantBits()
                    ^ Long.rotateLeft(playerGuild.id.getLeastSignificantBits(), 11);
            Random roll = new Random(seed);
            // Chance rises 1.8% per guild level above 1 from 12%, capped at 28%; level 5 gives
            // 0.192.
            double chance = Math.min(0.28, 0.12 + Math.max(0, playerGuild.level - 1) * 0.018);
            if (roll.nextDouble() > chance) continue;

            TransferCandidate best = null;
            // Draws up to 24 NPC buyers at random with replacement, so one buyer may be drawn more
            // than once; each drawn buyer scores every eligible hunter on the player roster.
            int sampleCount = Math.min(24, npcProfiles.size());
            for (int i = 0; i < sampleCount; i++) {
                SocietyGuildProfile buyerProfile = npcProfiles.get(roll.nextInt(npcProfiles.size()));
                GuildData buyer = guildData.getGuild(buyerProfile.slrGuildId);
                if (buyer == null || buyer.hunters.size() >= 50
                        || buyerProfile.financialHealth == FinancialHealth.CRITICAL) continue;
                HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(buyer, society);
                for (GuildHunter hunter : playerGuild.hunters) {
                    if (society.hasOpenTransferForHunter(hunter.id)) continue;
                    SocietyHunterProfile profile = society.getHunterProfile(hunter.id);
                    // Canonical hunters and hunters not currently available are never targeted by
                    // inbound bids.
                    if (profile == null || profile.canonical || !profile.isAvailable()) continue;
                    GuildEconomyRules.refreshHunterEconomics(profile);
                    long maximum = buyerMaximum(buyer, buyerProfile, playerGuild, null, profile, society);
                    // A buyer whose ceiling is below 82% of the hunter's market value is not
                    // interested.
                    if (maximum < Math.round(profile.marketValue * 0.82)) continue;
                    int fit = playerFitScore(profile, need);
                    // Fit and rank dominate; potential and professional reputation add, loyalty
                    // subtracts a little, so loyal hunters are targeted less often.
                    double score = fit * 2.0 + profile.potential * 0.55
                            + rankScore(profile.rank) * 14.0 + profile.professionalReputation * 0.20
                            - profile.loyalty * 0.08;
                    long initialOffer = Math.min(maximum, Math.max(profile.marketValue,
                            Math.round(maximum * (0.73 + roll.nextDouble() * 0.12))));
                    if (best == null || score > best.score()) best = new TransferCandidate(playerGuild, hunter,
                            profile, initialOffer, maximum, 0, score);
                }
            }
            // Only the chosen hunter is kept; the sampled buyer is dropped and a buyer is chosen
            // again below.
            if (best == null) continue;
            GuildData bestBuyer = null;
            SocietyGuildProfile bestBuyerProfile = null;
            long bestMaximum = 0;
            // Scans all NPC guilds, not just the sample, for the highest ceiling that still covers
            // the candidate's initial offer; ties keep the first found.
            for (SocietyGuildProfile profile : npcProfiles) {
                GuildData candidate = guildData.getGuild(profile.slrGuildId);
                if (candidate == null || candidate.hunters.size() >= 50
                        || profile.financialHealth == FinancialHealth.CRITICAL) continue;
                long max = buyerMaximum(candidate, profile, playerGuild, null, best.hunterProfile(), society);
                if (max >= best.initialOffer() && max > bestMaximum) {
                    bestMaximum = max;
                    bestBuyer = candidate;
                    bestBuyerProfile = profile;
                }
            }
            if (bestBuyer == null || bestBuyerProfile == null) continue;
            // The opening bid is 74–84% of the winning ceiling, raised to market value and then
            // capped at the ceiling.
            long initialOffer = Math.min(bestMaximum, Math.max(best.hunterProfile().marketValue,
                    Math.round(bestMaximum * (0.74 + roll.nextDouble() * 0.10))));
            // Stored with seller minimum 0 and not player-initiated, so the player responds
            // through reject, counter or accept.
            TransferOffer offer = createPendingOffer(society, bestBuyer, playerGuild, best.hunter(), initialOffer,
                    bestMaximum, 0, dayNumber, false, "buyer_offer");
            offer.addHistory(bestBuyer.name + " offered " + money(initialOffer));
            society.putTransferOffer(offer);
            society.recordTransferAttempt();
            society.recordPlayerPendingOffer();
            bestBuyerProfile.transferOffersMade++;
            recordLastTransfer(bestBuyerProfile, best.hunterProfile().name, playerGuild.name, initialOffer, "offer_to_player");
            notifyGuildOwner(server, playerGuild, "[Hunter Society] " + bestBuyer.name + " wants "
                    + best.hunterProfile().name + " and opened negotiations at " + money(initialOffer)
                    + ". Offer ID: " + offer.shortId() + ".");
        }
    }

    private static void negotiateNpcToNpc(GuildData buyer, SocietyGuildProfile buyerProfile,
                                          GuildData seller, SocietyGuildProfile sellerProfile,
                                          GuildHunter hunter, SocietyHunterProfile hunterProfile,
                                          long initialOffer, long buyerMaximum, long sellerMinimum,
                                          GuildSavedData guildData, HunterSocietySavedData society,
                                          Random random) {
        // The buyer opens at its initial offer, never above its ceiling and never below 1.
        long buyerPrice = Math.max(1, Math.min(initialOffer, buyerMaximum));
        long sellerAsk = sellerOpeningAsk(seller, sellerProfile, hunter, hunterProfile, society, sellerMinimum);
        long agreed = -1;
        // Up to five rounds of mutual concessions.
        for (int round = 0; round < MAX_AI_NEGOTIATION_ROUNDS; round++) {
            // Once the bid meets the ask they settle at the ask plus a third of the overshoot,
            // clamped to [seller minimum, buyer max]: bid 1090 against ask 1060 settles at 1070.
            if (buyerPrice >= sellerAsk) {
                agreed = Math.max(sellerMinimum, Math.min(buyerMaximum, sellerAsk + Math.max(0, buyerPrice - sellerAsk) / 3));
                break;
            }
            long prevBuyer = buyerPrice, prevSeller = sellerAsk;
            long gap = sellerAsk - buyerPrice;
            long buyerRoom = Math.max(0, buyerMaximum - buyerPrice);
            // Each side concedes a share of the smaller of the gap and its remaining room.
            // Example: bid 800, max 1000, ask 1200, min 1000, BALANCED both sides gives buyer +78
            // to 878 and seller −76 to 1124.
            long buyerStep = Math.max(1, Math.round(Math.min(gap, buyerRoom) * buyerNegotiationFlexibility(buyerProfile)));
            buyerPrice = Math.min(buyerMaximum, buyerPrice + buyerStep);
            long sellerRoom = Math.max(0, sellerAsk - sellerMinimum);
            long sellerStep = Math.max(1, Math.round(Math.min(gap, sellerRoom) * sellerFlexibility(sellerProfile)));
            sellerAsk = Math.max(sellerMinimum, sellerAsk - sellerStep);
            if (buyerPrice != prevBuyer || sellerAsk != prevSeller) {
                buyerProfile.transferCounters++;
                sellerProfile.transferCounters++;
                society.recordTransferCounter();
            }
            // No movement means the buyer is at its ceiling and the seller at its floor with the
            // ceiling below the floor, so no further round can help.
            if (buyerPrice == prevBuyer && sellerAsk == prevSeller) break;
        }
        // Covers the case where the last round crossed the prices but the loop ended before the
        // top-of-loop check.
        if (agreed < 0 && buyerPrice >= sellerAsk) agreed = Math.max(sellerMinimum, Math.min(buyerMaximum, sellerAsk));
        // Near-miss rule: if the buyer can reach the floor and the remaining gap is within 4% of
        // market value, they split the difference. With market value 5000, a 180 gap (≤ 200)
        // settles at the midpoint.
        if (agreed < 0 && buyerMaximum >= sellerMinimum
                && Math.abs(sellerAsk - buyerPrice) <= Math.max(1, Math.round(hunterProfile.marketValue * 0.04))) {
            agreed = Math.max(sellerMinimum, Math.min(buyerMaximum, (sellerAsk + buyerPrice) / 2));
        }
        if (agreed < 0) {
            buyerProfile.transferRejected++;
            sellerProfile.transferRejected++;
            recordLastTransfer(buyerProfile, hunterProfile.name, seller.name, buyerPrice, "negotiation_failed");
            recordLastTransfer(sellerProfile, hunterProfile.name, buyer.name, sellerAsk, "negotiation_failed");
            return;
        }
        // Hunter consent is rolled before the budget check, so a hunter may agree to a deal the
        // buyer then cannot fund.
        if (!hunterAcceptsTransfer(buyer, buyerProfile, seller, sellerProfile, hunterProfile, agreed, random)) {
            buyerProfile.transferHunterDeclines++;
            sellerProfile.transferHunterDeclines++;
            society.recordTransferHunterDecline();
            recordLastTransfer(buyerProfile, hunterProfile.name, seller.name, agreed, "hunter_declined");
            recordLastTransfer(sellerProfile, hunterProfile.name, buyer.name, agreed, "hunter_declined");
            return;
        }
        // The agreed fee must leave the buyer's reserve intact, in addition to the ceiling already
        // capping it by spendable treasury.
        if (!npcCanAffordTransfer(buyer, buyerProfile, society, agreed)) {
            buyerProfile.transferRejected++;
            recordLastTransfer(buyerProfile, hunterProfile.name, seller.name, agreed, "budget_rejected");
            return;
        }
        // Payment runs before the seller is credited; if spend reports failure the deal ends with
        // no roster change and no counters.
        if (!GuildEconomyRules.spend(buyerProfile, agreed, GuildEconomyRules.ExpenseKind.TRANSFER)) return;
        GuildEconomyRules.addIncome(sellerProfile, agreed, GuildEconomyRules.IncomeKind.TRANSFER);
        completeMove(buyer, buyerProfile, seller, sellerProfile, hunter, hunterProfile, agreed, guildData, society);
    }

    private static TransferCandidate findBestCandidate(GuildData buyer, SocietyGuildProfile buyerProfile,
                                                       GuildSavedData guildData,
                                                       HunterSocietySavedData society, Random random,
                                                       boolean allowPlayerSellers) {
        // Sellers include both NPC and player guilds; with one guild or fewer there is no one to
        // buy from.
        List<GuildData> sellers = new ArrayList<>(guildData.allGuilds());
        if (sellers.size() <= 1) return null;
        HunterRecruitmentAI.RecruitmentNeed buyerNeed = HunterRecruitmentAI.primaryNeed(buyer, society);
        TransferCandidate best = null;
        // Samples up to 18 random guild-and-hunter pairs (twice the guild count when that is
        // smaller), with replacement, instead of scanning every roster.
        int samples = Math.min(18, sellers.size() * 2);
        for (int i = 0; i < samples; i++) {
            GuildData seller = sellers.get(random.nextInt(sellers.size()));
            if (seller.id.equals(buyer.id) || seller.hunters.size() <= MIN_SELLER_ROSTER) continue;
            SocietyGuildProfile sellerProfile = society.getProfile(seller.id);
            if (sellerProfile == null && !allowPlayerSellers) continue;
            GuildHunter hunter = seller.hunters.get(random.nextInt(seller.hunters.size()));
            if (society.hasOpenTransferForHunter(hunter.id)) continue;
            SocietyHunterProfile hunterProfile = society.getHunterProfile(hunter.id);
            if (hunterProfile == null || hunterProfile.canonical || !hunterProfile.isAvailable()) continue;
            GuildEconomyRules.refreshHunterEconomics(hunterProfile);
            long buyerMaximum = buyerMaximum(buyer, buyerProfile, seller, sellerProfile, hunterProfile, society);
            if (buyerMaximum <= 0) continue;
            // Player sellers have no modelled floor, so market value stands in as the minimum for
            // scoring and for the stored candidate.
            long sellerMinimum = sellerProfile == null ? hunterProfile.marketValue
                    : sellerMinimum(seller, sellerProfile, hunter, hunterProfile, society);
            // Opening bid is 72–84% of the ceiling, at least market value, then capped at the
            // ceiling.
            long initial = Math.max(hunterProfile.marketValue,
                    Math.round(buyerMaximum * (0.72 + random.nextDouble() * 0.12)));
            initial = Math.min(initial, buyerMaximum);
            int fit = playerFitScore(hunterProfile, buyerNeed);
            // A seller minimum above market value lowers the score: minimum 1300 on value 1000
            // costs 0.3 × 20 = 6 points.
            double value = fit * 2.0 + hunterProfile.potential * 0.65 + rankScore(hunterProfile.rank) * 15.0
                    - Math.max(0, sellerMinimum / (double) Math.max(1, hunterProfile.marketValue) - 1.0) * 20.0;
            if (best == null || value > best.score()) best = new TransferCandidate(seller, hunter, hunterProfile,
                    initial, buyerMaximum, sellerMinimum, value);
        }
        return best;
    }

    /**
     * Ceiling is market value times a need/strategy multiplier clamped to 0.82–1.90, then capped
     * by treasury above the reserve. Example: value 1000, role match at urgency 50 (1.28),
     * COMPETITIVE (+0.15), potential 80 (+0.04) gives 1470; treasury 5000 with reserve 4000 caps
     * it at 1000.
     */
    private static long buyerMaximum(GuildData buyer, SocietyGuildProfile buyerProfile, GuildData seller,
                                     SocietyGuildProfile sellerProfile, SocietyHunterProfile hunter,
                                     HunterSocietySavedData society) {
        if (buyerProfile == null || buyerProfile.financialHealth == FinancialHealth.CRITICAL) return 0;
        HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(buyer, society);
        boolean roleMatch = hunter.hunterClass != null && hunter.hunterClass.equals(need.hunterClass());
        double multiplier = roleMultiplier(need.urgency(), roleMatch);
        multiplier += switch (buyerProfile.strategy) {
            case COMPETITIVE -> 0.15;
            case ELITE_RAIDS -> rankScore(hunter.rank) >= 5 ? 0.22 : 0.04;
            case TEAMWORK -> roleMatch ? 0.14 : 0.03;
            case ECONOMIC -> -0.08;
            case BALANCED -> 0.08;
        };
        multiplier += Math.max(0, hunter.potential - 70) * 0.004;
        // Buying from a seller with 12+ more reputation adds 5% to the multiplier.
        if (sellerProfile != null && sellerProfile.reputation >= buyerProfile.reputation + 12) multiplier += 0.05;
        long strategicMax = Math.round(hunter.marketValue * Math.max(0.82, Math.min(1.90, multiplier)));
        // Guild Treasury is the spend cap. The NPC must keep its emergency reserve.
        long reserve = GuildEconomyRules.reserveTarget(buyer, society);
        long spendable = Math.max(0, buyerProfile.treasury - reserve);
        return Math.min(strategicMax, spendable);
    }

    /**
     * Floor is market value times a multiplier capped at 2.25, never below market value. Example:
     * loyalty 60 (+0.18), potential 75 (+0.03), rank A (+0.08) gives 1.34, so value 1000 → 1340; a
     * hunter filling the seller's own need adds 0.0045 per urgency point.
     */
    private static long sellerMinimum(GuildData seller, SocietyGuildProfile sellerProfile,
                                      GuildHunter hunter, SocietyHunterProfile hunterProfile, HunterSocietySavedData society) {
        HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(seller, society);
        boolean critical = hunterProfile.hunterClass != null && hunterProfile.hunterClass.equals(need.hunterClass());
        double multiplier = 1.05;
        multiplier += sellerLoyaltyPremium(hunterProfile.loyalty);
        multiplier += Math.max(0, hunterProfile.potential - 65) * 0.003;
        if (critical) multiplier += need.urgency() * 0.0045;
        if (rankScore(hunterProfile.rank) >= 5) multiplier += 0.08;
        // Thin rosters raise the floor: six or fewer add 0.34, up to max(8, half the target
        // roster) add 0.16. The second test reads the seller profile, so that profile must be
        // non-null when the roster is above six.
        if (seller.hunters.size() <= MIN_SELLER_ROSTER) multiplier += 0.34;
        else if (seller.hunters.size() <= Math.max(8, sellerProfile.targetRosterSize / 2)) multiplier += 0.16;
        return Math.max(hunterProfile.marketValue, Math.round(hunterProfile.marketValue * Math.min(2.25, multiplier)));
    }

    /**
     * Represents the seller's public opening price, never below the private minimum.
     */
    private static long sellerOpeningAsk(GuildData seller, SocietyGuildProfile sellerProfile,
                                         GuildHunter hunter, SocietyHunterProfile hunterProfile,
                                         HunterSocietySavedData society, long sellerMinimum) {
        // Example: minimum 1000, COMPETITIVE 0.16, loyalty 80 (+0.04), professional reputation 90
        // (+0.03) gives premium 0.23 and ask 1230; premium is capped at 0.36.
        double premium = switch (sellerProfile.strategy) {
            case COMPETITIVE -> 0.16;
            case ELITE_RAIDS -> rankScore(hunterProfile.rank) >= 5 ? 0.22 : 0.13;
            case BALANCED -> 0.14;
            case TEAMWORK -> 0.11;
            case ECONOMIC -> 0.20;
        };
        premium += Math.max(0, hunterProfile.loyalty - 60) * 0.002;
        premium += Math.max(0, hunterProfile.professionalReputation - 70) * 0.0015;
        long ask = Math.round(sellerMinimum * (1.0 + Math.min(0.36, premium)));
        return Math.max(sellerMinimum, ask);
    }

    /**
     * Share of the remaining room the NPC buyer concedes per round, 0.18–0.68; null profile uses
     * 0.38.
     */
    private static double buyerNegotiationFlexibility(SocietyGuildProfile buyerProfile) {
        if (buyerProfile == null) return 0.38;
        double flexibility = switch (buyerProfile.strategy) {
            case COMPETITIVE -> 0.58;
            case ELITE_RAIDS -> 0.52;
            case BALANCED -> 0.39;
            case TEAMWORK -> 0.43;
            case ECONOMIC -> 0.25;
        };
        if (buyerProfile.financialHealth == FinancialHealth.HEALTHY) flexibility += 0.06;
        return Math.max(0.18, Math.min(0.68, flexibility));
    }

    /**
     * Share of the gap the NPC seller gives up per counter; ECONOMIC sellers are the stiffest at
     * 0.22.
     */
    private static double sellerFlexibility(SocietyGuildProfile sellerProfile) {
        if (sellerProfile == null) return 0.35;
        return switch (sellerProfile.strategy) {
            case COMPETITIVE -> 0.30;
            case ELITE_RAIDS -> 0.27;
            case BALANCED -> 0.38;
            case TEAMWORK -> 0.46;
            case ECONOMIC -> 0.22;
        };
    }

    /**
     * Interest in moving starts at 48. Example: ambition 70 (+10), loyalty 80 (−15), greed 60
     * (+2), buyer one level higher (+6) gives 51; a seller with reputation 75 takes 4 more.
     * Integer division truncates toward zero, and the result is clamped to 5–95.
     */
    private static int hunterInterestScore(GuildData buyer, GuildData seller,
                                           SocietyGuildProfile sellerProfile, SocietyHunterProfile hunter) {
        int score = 48;
        score += (hunter.ambition - 50) / 2;
        score -= (hunter.loyalty - 50) / 2;
        score += (hunter.greed - 50) / 5;
        score += (buyer.level - seller.level) * 6;
        if (sellerProfile != null) score -= Math.max(0, sellerProfile.reputation - 55) / 5;
        score += Math.max(0, hunter.publicReputation - 60) / 8;
        if (!hunter.isAvailable()) score -= 8;
        return Math.max(5, Math.min(95, score));
    }

    /**
     * Labels are checked in order, so IN TALKS beats every other label and a canonical hunter with
     * interest under 70 shows DIFFICULT even when busy.
     */
    private static String transferAvailability(SocietyHunterProfile hunter, GuildData seller,
                                               int interest, boolean transferable) {
        if (!transferable) return "IN TALKS";
        if (hunter.canonical && interest < 70) return "DIFFICULT";
        if (!hunter.isAvailable()) return "BUSY";
        if (seller.hunters.size() <= MIN_SELLER_ROSTER) return "PROTECTED";
        if (hunter.loyalty >= 88 && interest <= 25) return "RELUCTANT";
        if (interest >= 70) return "OPEN";
        if (interest >= 45) return "LISTENING";
        return "DIFFICULT";
    }

    /**
     * Returns the proposal when it lies between the seller's minimum and the buyer's maximum, −1
     * when the maximum is below the minimum, else settles a third of the way up: proposal 100, max
     * 150, min 120 gives 130.
     */
    private static long negotiatedPrice(long buyerProposal, long buyerMaximum, long sellerMinimum) {
        if (buyerProposal >= sellerMinimum && buyerProposal <= buyerMaximum) return buyerProposal;
        if (buyerMaximum < sellerMinimum) return -1;
        // Settle a third of the way from the seller's minimum towards the buyer's maximum.
        long midpoint = sellerMinimum + Math.max(0, buyerMaximum - sellerMinimum) / 3;
        return Math.max(sellerMinimum, Math.min(buyerMaximum, midpoint));
    }

    private static boolean hunterAcceptsTransfer(GuildData buyer, SocietyGuildProfile buyerProfile,
                                                 GuildData seller, SocietyGuildProfile sellerProfile,
                                                 SocietyHunterProfile hunter, long price, Random random) {
        // Overload with no contract terms and no headquarters bonus, used for instant NPC-to-NPC
        // deals.
        return hunterAcceptsTransfer(buyer, buyerProfile, seller, sellerProfile, hunter, price, random, null, null);
    }

    private static boolean hunterAcceptsTransfer(GuildData buyer, SocietyGuildProfile buyerProfile,
                                                 GuildData seller, SocietyGuildProfile sellerProfile,
                                                 SocietyHunterProfile hunter, long price, Random random,
                                                 TransferOffer contract,
                                                 HunterSocietySavedData society) {
        int interest = hunterInterestScore(buyer, seller, sellerProfile, hunter);
        if (society != null) interest += HeadquartersPlannerManager.recruitmentInterestBonus(buyer.id, society);
        // Base acceptance is 0.18 plus 0.7% per interest point: interest 50 gives 0.53 before the
        // adjustments below.
        double chance = 0.18 + interest * 0.007;
        // Hunters already well paid are less inclined to move.
        chance -= Math.max(0, hunter.salarySatisfaction - 75) * 0.0015;
        if (buyerProfile != null && sellerProfile != null) {
            chance += (buyerProfile.reputation - sellerProfile.reputation) * 0.0025;
        }
        // Fees at 140% or more of market value add 7%.
        if (hunter.marketValue > 0 && price >= Math.round(hunter.marketValue * 1.40)) {
            chance += 0.07;
        }
        // Contract terms count only when an offer is passed: meeting the salary demand adds 12%
        // (missing it costs 6%), meeting the bonus demand adds 8%, and each rival guild costs
        // 2.5%, up to 12%.
        if (contract != null) {
            if (contract.salaryOffer >= contract.hunterDemandSalary) chance += 0.12;
            else chance -= 0.06;
            if (contract.signingBonus >= contract.hunterDemandBonus) chance += 0.08;
            chance -= Math.min(0.12, contract.competingGuilds * 0.025);
        }
        // Canonical characters are much harder to transfer.
        if (hunter.canonical) chance *= 0.22;
        // Loyalty below 50 raises and above 50 lowers the chance, by at most 10 points either way.
        chance += Math.max(-0.10, Math.min(0.10, (50 - hunter.loyalty) * 0.002));
        // Final clamp: 8–94% for ordinary hunters, 1.5–40% for canonical ones.
        chance = Math.max(hunter.canonical ? 0.015 : 0.08, Math.min(hunter.canonical ? 0.40 : 0.94, chance));
        return random.nextDouble() <= chance;
    }

    /**
     * Day-based Hunter decision stage. The Hunter weighs the offered contract, the destination
     * guild and loyalty towards the current guild before moving.
     */
    private static void resolvePendingHunterDecisions(MinecraftServer server, GuildSavedData guildData,
                                                      HunterSocietySavedData society, long day) {
        // Iterates a snapshot of the offers, since offers are written back inside the loop; only
        // HUNTER_THINKING offers whose decision day has come are handled.
        for (TransferOffer offer : new ArrayList<>(society.allTransferOffers())) {
            if (offer == null || offer.status != TransferOfferStatus.HUNTER_THINKING
                    || day < offer.hunterDecisionCycle) continue;
            GuildData buyer = guildData.getGuild(offer.buyerGuildId);
            GuildData seller = guildData.getGuild(offer.sellerGuildId);
            if (buyer == null || seller == null) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "guild_missing_before_hunter_decision";
                society.putTransferOffer(offer);
                continue;
            }
            GuildHunter hunter = seller.getHunter(offer.hunterId);
            SocietyHunterProfile profile = society.getHunterProfile(offer.hunterId);
            if (hunter == null || profile == null) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "hunter_unavailable_before_decision";
                society.putTransferOffer(offer);
                continue;
            }
            SocietyGuildProfile buyerProfile = society.getProfile(buyer.id);
            SocietyGuildProfile sellerProfile = society.getProfile(seller.id);
            long totalCost = safeAdd(offer.amount, Math.max(0, offer.signingBonus));
            // Player ownership decides which treasury pays and receives: the GuildTreasuryManager
            // path for player guilds, the NPC profile budget otherwise.
            boolean buyerPlayer = GuildTreasuryManager.isPlayerOwned(buyer.id, society);
            boolean sellerPlayer = GuildTreasuryManager.isPlayerOwned(seller.id, society);
            boolean buyerCanPay = buyerPlayer
                    ? GuildTreasuryManager.canSpend(buyer, totalCost, society)
                    : npcCanAffordTransfer(buyer, buyerProfile, society, totalCost);
            if (!buyerCanPay) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "buyer_cannot_pay_at_decision";
                offer.addHistory("Transfer cancelled because the buyer could no longer fund the agreed contract");
                society.putTransferOffer(offer);
                continue;
            }

            // The score is stored on the offer so it can be shown after the outcome.
            int decisionScore = transferDecisionScore(buyer, buyerProfile, seller, sellerProfile, profile, offer, society);
            offer.hunterDecisionScore = decisionScore;
            // Seeded from offer id, hunter id and day, so the same day always gives the same
            // decision; the roll adds −8 to +8 and 52 is the pass mark, so score 44 can still pass
            // and 60 always passes.
            Random personalRandom = new Random(offer.id.getMostSignificantBits() ^ profile.hunterId.getLeastSignificantBits() ^ day * 47L);
            boolean accepts = decisionScore + personalRandom.nextInt(17) - 8 >= 52;
            if (!accepts) {
                offer.status = TransferOfferStatus.REJECTED;
                offer.lastAction = "hunter_declined_after_thinking";
                offer.addHistory(profile.name + " declined the contract after considering the move");
                if (buyerProfile != null) buyerProfile.transferHunterDeclines++;
                society.recordTransferHunterDecline();
                society.putTransferOffer(offer);
                continue;
            }

            // The buyer pays fee plus signing bonus; the seller is credited only the fee, and the
            // bonus is added to the hunter's own gold further down.
            boolean buyerPaid = buyerPlayer
                    ? GuildTreasuryManager.spend(buyer, totalCost, society, GuildTreasuryManager.FlowKind.MARKET)
                    : GuildEconomyRules.spend(buyerProfile, totalCost, GuildEconomyRules.ExpenseKind.TRANSFER);
            if (!buyerPaid) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "buyer_payment_failed";
                society.putTransferOffer(offer);
                continue;
            }
            boolean sellerPaid = sellerPlayer
                    ? GuildTreasuryManager.credit(seller, offer.amount, society, GuildTreasuryManager.FlowKind.MARKET)
                    : creditNpcSeller(sellerProfile, offer.amount);
            if (!sellerPaid) {
                // If crediting the seller fails, the buyer's full payment is returned before
                // cancelling.
                GuildTreasuryManager.credit(buyer, totalCost, society, GuildTreasuryManager.FlowKind.MARKET);
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "seller_credit_failed";
                society.putTransferOffer(offer);
                continue;
            }
            // completeMove resets grade to MEMBER and adjusts salary satisfaction, so the
            // negotiated salary, grade and satisfaction must be applied after it, as here.
            completeMove(buyer, buyerProfile, seller, sellerProfile, hunter, profile, offer.amount,
                    guildData, society);
            profile.dailySalary = Math.max(1, offer.salaryOffer);
            profile.guildGrade = offer.proposedGrade == null || offer.proposedGrade == GuildMemberGrade.RECRUIT
                    ? GuildMemberGrade.MEMBER : offer.proposedGrade;
            if (profile.guildGrade == GuildMemberGrade.GUILD_MASTER) profile.guildGrade = GuildMemberGrade.VICE_MASTER;
            profile.contractSalaryCustomized = true;
            profile.contractSignedCycle = day;
            profile.marketGold += Math.max(0, offer.signingBonus);
            // Satisfaction rises by 12 when the offered salary met the demand, else by 3, clamped
            // to 70–100.
            profile.salarySatisfaction = Math.max(70, Math.min(100,
                    profile.salarySatisfaction + (offer.salaryOffer >= offer.hunterDemandSalary ? 12 : 3)));
            profile.careerSatisfaction = Math.max(60, Math.min(100, profile.careerSatisfaction + 7));
            profile.lastOutcome = "transfer_contract_signed";
            profile.addCareerEvent("Signed with " + buyer.name + " at " + offer.salaryOffer + "/day");
            society.putHunterProfile(profile);
            offer.status = TransferOfferStatus.COMPLETED;
            offer.lastAction = "hunter_accepted_after_thinking";
            offer.addHistory(profile.name + " accepted the contract; transfer completed at " + money(offer.amount));
            society.putTransferOffer(offer);
            notifyGuildOwner(server, buyer, "[Hunter Society] " + profile.name + " accepted the transfer contract and joined "
                    + buyer.name + ".");
            notifyGuildOwner(server, seller, "[Hunter Society] " + profile.name + " accepted the move to "
                    + buyer.name + ".");
        }
    }

    /**
     * Combines interest with contract terms into a 0–100 score. Example: salary at 90% of demand
     * adds round((0.90 − 0.75) × 60) = 9; bonus at 75% of demand adds round(0.25 × 16) = 4; each
     * grade step above MEMBER adds 5.
     */
    private static int transferDecisionScore(GuildData buyer, SocietyGuildProfile buyerProfile,
                                             GuildData seller, SocietyGuildProfile sellerProfile,
                                             SocietyHunterProfile hunter, TransferOffer offer,
                                             HunterSocietySavedData society) {
        int score = hunterInterestScore(buyer, seller, sellerProfile, hunter);
        long hunterSalaryDemand = Math.max(1, offer.hunterDemandSalary);
        double salaryPressure = offer.salaryOffer / (double) hunterSalaryDemand;
        score += (int) Math.round(Math.max(-20, Math.min(28, (salaryPressure - 0.75) * 60.0)));
        long bonusDemand = Math.max(1, offer.hunterDemandBonus);
        double bonusPressure = offer.signingBonus / (double) bonusDemand;
        score += (int) Math.round(Math.max(-8, Math.min(14, (bonusPressure - 0.50) * 16.0)));
        score += Math.max(-12, Math.min(12, (50 - hunter.loyalty) / 3));
        score += Math.max(-10, Math.min(10, (buyer.level - seller.level) * 2));
        GuildMemberGrade grade = offer.proposedGrade == null ? GuildMemberGrade.MEMBER : offer.proposedGrade;
        score += Math.max(0, grade.weight() - GuildMemberGrade.MEMBER.weight()) * 5;
        // Payroll health of the buying guild at the offered salary shifts the score from +10
        // (COMFORTABLE) to −22 (UNSUSTAINABLE).
        var health = GuildEconomyRules.contractHealth(buyer, society, Math.max(1, offer.salaryOffer));
        score += switch (health) {
            case COMFORTABLE -> 10;
            case AFFORDABLE -> 5;
            case RISKY -> -7;
            case UNSUSTAINABLE -> -22;
        };
        score -= Math.min(12, offer.competingGuilds * 2);
        if (hunter.canonical) score -= 20;
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Higher ranks think longer: S, SS, NATIONAL and GOD take 4 days, A 3, B and C 2, anything
     * else 1; null hunter or rank takes 2.
     */
    private static int transferThinkingDays(SocietyHunterProfile hunter) {
        if (hunter == null || hunter.rank == null) return 2;
        return switch (hunter.rank.trim().toUpperCase(Locale.ROOT)) {
            case "S", "SS", "NATIONAL", "GOD" -> 4;
            case "A" -> 3;
            case "B", "C" -> 2;
            default -> 1;
        };
    }

    /**
     * Fails only when the seller has no society profile, which triggers the buyer refund in the
     * decision stage.
     */
    private static boolean creditNpcSeller(SocietyGuildProfile sellerProfile, long amount) {
        if (sellerProfile == null) return false;
        GuildEconomyRules.addIncome(sellerProfile, amount, GuildEconomyRules.IncomeKind.TRANSFER);
        return true;
    }

    /**
     * Reputation used for the salary override threshold of 88: the NPC profile's value clamped to
     * 0–100, else the highest guildReputation among player profiles linked to the guild, never
     * below 50.
     */
    private static int guildReputation(GuildData guild, HunterSocietySavedData society) {
        if (guild == null || society == null) return 50;
        SocietyGuildProfile profile = society.getProfile(guild.id);
        if (profile != null) return Math.max(0, Math.min(100, profile.reputation));
        int best = 50;
        for (SocietyPlayerProfile player : society.allPlayerProfiles()) {
            if (player != null && guild.id.equals(player.guildId)) best = Math.max(best, player.guildReputation);
        }
        return best;
    }

    /**
     * Saturates at Long.MAX_VALUE when the sum would overflow and never returns below 0; callers
     * pass a non-negative bonus.
     */
    private static long safeAdd(long left, long right) {
        if (left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return Math.max(0L, left + right);
    }

    /**
     * Requires treasury to cover the price plus the reserve: treasury 5000 with reserve 4000
     * allows prices up to 1000.
     */
    private static boolean npcCanAffordTransfer(GuildData buyer, SocietyGuildProfile buyerProfile,
                                                HunterSocietySavedData society, long price) {
        if (buyerProfile == null || buyerProfile.financialHealth == FinancialHealth.CRITICAL) return false;
        long reserve = GuildEconomyRules.reserveTarget(buyer, society);
        return buyerProfile.treasury >= Math.max(0, price) + reserve;
    }

    private static void completeMove(GuildData buyer, SocietyGuildProfile buyerProfile,
                                     GuildData seller, SocietyGuildProfile sellerProfile,
                                     GuildHunter hunter, SocietyHunterProfile hunterProfile, long price,
                                     GuildSavedData guildData, HunterSocietySavedData society) {
        // The hunter is taken out of every seller team before the roster removal, then empty team
        // slots are pruned.
        seller.removeHunterFromAllTeams(hunter.id);
        seller.hunters.removeIf(member -> member.id.equals(hunter.id));
        seller.pruneTeamMembers();

        buyer.hunters.add(hunter);
        hunterProfile.joinGuild(buyer.id, society.getSimulationCycle());
        hunterProfile.guildGrade = GuildMemberGrade.MEMBER;
        // New loyalty is 42 + 3 per buyer level + ambition / 8, clamped to 35–82: level 5,
        // ambition 60 gives 64.
        hunterProfile.loyalty = Math.max(35, Math.min(82, 42 + buyer.level * 3 + hunterProfile.ambition / 8));
        hunterProfile.salarySatisfaction = Math.max(72, Math.min(96, hunterProfile.salarySatisfaction + 4));
        hunterProfile.lastOutcome = "transferred";
        // Canonical hunters that move are flagged so their affiliation follows the transfer.
        if (hunterProfile.canonical) hunterProfile.careerAffiliationOverride = true;
        hunterProfile.addCareerEvent("Transferred from " + seller.name + " to " + buyer.name + " for " + price);
        society.putHunterProfile(hunterProfile);

        if (sellerProfile != null) {
            sellerProfile.transferSales++;
            if (sellerProfile.totalTransferIncome < 0) sellerProfile.totalTransferIncome = 0;
            recordLastTransfer(sellerProfile, hunterProfile.name, buyer.name, price, "sold");
            // Teams are rebuilt only for NPC sides; a player guild's teams are left as they are
            // after the removal.
            NpcGuildBootstrap.organizeTeams(seller, society);
        }
        if (buyerProfile != null) {
            buyerProfile.transferPurchases++;
            recordLastTransfer(buyerProfile, hunterProfile.name, seller.name, price, "bought");
            NpcGuildBootstrap.organizeTeams(buyer, society);
        }
        // Both saved-data stores are marked dirty so the roster change and profiles are persisted.
        society.recordTransferCompleted(price);
        guildData.markDirty();
        society.setDirty();
    }

    private static TransferOffer createPendingOffer(HunterSocietySavedData society, GuildData buyer,
                                                    GuildData seller, GuildHunter hunter, long amount,
                                                    long buyerMaximum, long sellerMinimum, long day,
                                                    boolean playerInitiated, String action) {
        // Every new offer gets a random id; shortId and prefix lookup work from it.
        TransferOffer offer = new TransferOffer(UUID.randomUUID(), buyer.id, seller.id, hunter.id);
        offer.amount = Math.max(1, amount);
        offer.initialAmount = offer.amount;
        offer.buyerMaximum = Math.max(0, buyerMaximum);
        offer.sellerMinimum = Math.max(0, sellerMinimum);
        // Opening ask defaults to the minimum; playerBuy and playerSell overwrite it afterwards.
        offer.sellerOpeningAsk = offer.sellerMinimum;
        offer.createdCycle = day;
        offer.expiresCycle = day + OFFER_LIFETIME_DAYS;
        offer.round = 0;
        offer.playerInitiated = playerInitiated;
        offer.status = TransferOfferStatus.PENDING_PLAYER;
        offer.lastAction = action;
        SocietyHunterProfile hunterProfile = society.getHunterProfile(hunter.id);
        long currentSalary = hunterProfile == null ? 0 : Math.max(1, hunterProfile.dailySalary);
        long marketValue = hunterProfile == null ? Math.max(1, amount) : Math.max(1, hunterProfile.marketValue);
        // Salary demand grows with ambition: salary 100, ambition 50 gives max(100, round(100 ×
        // 1.15)) = 115. With no profile both current salary and demand are 0.
        long demandSalary = hunterProfile == null ? currentSalary
                : Math.max(currentSalary, Math.round(currentSalary * (1.05 + (hunterProfile == null ? 0.10 : hunterProfile.ambition / 500.0))));
        offer.hunterDemandSalary = demandSalary;
        long bonusRate = hunterProfile == null ? 100 : hunterProfile.greed;
        // Bonus demand is 2% of market value plus greed / 2500: value 10000 with greed 50 gives
        // 400. Without a profile the rate is 3% of the amount.
        offer.hunterDemandBonus = Math.max(1, Math.round(marketValue * (0.02 + (hunterProfile == null ? 0.01 : bonusRate / 2500.0))));
        // A respectable opening contract, not necessarily the Hunter's final demand.
        offer.salaryOffer = Math.max(currentSalary, Math.round(demandSalary * 0.90));
        // Opening terms are 90% of the salary demand (115 → round(103.5) = 104, never below
        // current salary) and 75% of the bonus demand (400 → 300).
        offer.signingBonus = Math.max(0, Math.round(offer.hunterDemandBonus * 0.75));
        // Rival interest is (potential + public reputation − 100) / 25, clamped to 0–4: 80 and 70
        // give 2.
        offer.competingGuilds = hunterProfile == null ? 0 : Math.max(0, Math.min(4, (hunterProfile.potential + hunterProfile.publicReputation - 100) / 25));
        // The offer is stored here already; callers change it and store it again.
        society.putTransferOffer(offer);
        return offer;
    }

    /**
     * Shared precondition check for every player action; on success it returns the live guilds,
     * the roster entry and the profile so callers need no lookups of their own.
     */
    private static Validation validatePlayerOffer(GuildData playerGuild, TransferOffer offer,
                                                   GuildSavedData guildData, HunterSocietySavedData society) {
        if (offer == null || !offer.isOpen()) return Validation.fail("Offer not found or no longer open.");
        if (!playerGuild.id.equals(offer.buyerGuildId) && !playerGuild.id.equals(offer.sellerGuildId)) {
            return Validation.fail("That offer does not belong to your guild.");
        }
        GuildData buyer = guildData.getGuild(offer.buyerGuildId);
        GuildData seller = guildData.getGuild(offer.sellerGuildId);
        if (buyer == null || seller == null) return Validation.fail("One guild no longer exists.");
        GuildHunter hunter = seller.getHunter(offer.hunterId);
        SocietyHunterProfile hunterProfile = society.getHunterProfile(offer.hunterId);
        if (hunter == null || hunterProfile == null) return Validation.fail("The Hunter is no longer available from the seller.");
        if (buyer.hunters.size() >= 50) return Validation.fail("The buying guild roster is full.");
        return new Validation(true, "ok", buyer, seller, hunter, hunterProfile);
    }

    /**
     * Expiry takes priority: an offer both past its day and invalid is marked EXPIRED. On the
     * expiresCycle day itself the offer is still open.
     */
    private static void expireInvalidOffers(GuildSavedData guildData, HunterSocietySavedData society, long day) {
        for (TransferOffer offer : society.allTransferOffers()) {
            if (!offer.isOpen()) continue;
            GuildData seller = guildData.getGuild(offer.sellerGuildId);
            GuildData buyer = guildData.getGuild(offer.buyerGuildId);
            society.getHunterProfile(offer.hunterId);
            // Offers are also cancelled once the hunter has left the seller's roster, e.g. after
            // being sold in another deal.
            if (day > offer.expiresCycle || seller == null || buyer == null || seller.getHunter(offer.hunterId) == null) {
                offer.status = day > offer.expiresCycle ? TransferOfferStatus.EXPIRED : TransferOfferStatus.CANCELLED;
                offer.lastAction = day > offer.expiresCycle ? "expired" : "invalidated";
                offer.addHistory(day > offer.expiresCycle ? "Negotiation expired" : "Negotiation invalidated");
                society.putTransferOffer(offer);
            }
        }
    }

    // ==================== HUNTER / GUILD LOOKUPS ====================

    private static HunterLookup findHunterByName(String token, GuildSavedData guildData,
                                                 HunterSocietySavedData society, java.util.UUID excludeGuild,
                                                 boolean requireNpcGuild) {
        // A token that parses as a UUID is looked up by id and returns the first guild holding it;
        // parsing failure falls through to name search.
        String raw = token == null ? "" : token.trim();
        try {
            java.util.UUID id = java.util.UUID.fromString(raw);
            for (GuildData guild : guildData.allGuilds()) {
                if (guild.id.equals(excludeGuild)) continue;
                if (requireNpcGuild && !society.hasProfile(guild.id)) continue;
                GuildHunter hunter = guild.getHunter(id);
                if (hunter != null) return new HunterLookup(1, guild, hunter);
            }
            return new HunterLookup(0, null, null);
        } catch (IllegalArgumentException ignored) {}

        // Name search is a case-insensitive substring test, so an empty token matches every named
        // hunter. The count of matches is returned with the last match, and callers need exactly
        // one.
        String query = raw.toLowerCase(Locale.ROOT);
        GuildData foundGuild = null;
        GuildHunter foundHunter = null;
        int matches = 0;
        for (GuildData guild : guildData.allGuilds()) {
            if (guild.id.equals(excludeGuild)) continue;
            if (requireNpcGuild && !society.hasProfile(guild.id)) continue;
            for (GuildHunter hunter : guild.hunters) {
                if (hunter.name == null || !hunter.name.toLowerCase(Locale.ROOT).contains(query)) continue;
                matches++;
                foundGuild = guild;
                foundHunter = hunter;
            }
        }
        return new HunterLookup(matches, foundGuild, foundHunter);
    }

    private static GuildHunter findGuildHunterByName(GuildData guild, String token) {
        String raw = token == null ? "" : token.trim();
        try {
            // A valid UUID returns that hunter or null, without falling back to name search.
            return guild.getHunter(java.util.UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {}
        String query = raw.toLowerCase(Locale.ROOT);
        int matches = 0;
        GuildHunter found = null;
        for (GuildHunter hunter : guild.hunters) {
            if (hunter.name == null || !hunter.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            matches++;
            found = hunter;
        }
        // Ambiguous or missing names both yield null.
        return matches == 1 ? found : null;
    }

    // ==================== SCORING ====================

    private static int playerFitScore(SocietyHunterProfile hunter, HunterRecruitmentAI.RecruitmentNeed need) {
        // The NPC dossier is ensured before the reputation, reliability, standing, morality and
        // greed fields are read.
        HunterReputationManager.ensureNpcDossier(hunter);
        // Base fit: rank A (5) with potential 72 gives 40 + 25 + 12 = 77; matching the needed
        // class adds 8 plus a third of urgency, and the result is clamped to 0–100.
        int score = 40 + rankScore(hunter.rank) * 5 + hunter.potential / 6;
        if (hunter.hunterClass != null && hunter.hunterClass.equals(need.hunterClass())) {
            score += 8 + need.urgency() / 3;
        }
        score += (hunter.professionalReputation - 50) / 7;
        score += (hunter.reliability - 50) / 8;
        score += (hunter.guildStanding - 50) / 12;
        if (hunter.morality < 25) score -= 5;
        if (hunter.greed > 82) score -= 3;
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Role match adds 0.6% per urgency point (0–100), up to 1.58; a mismatch against urgency 90+
     * drops to 0.80.
     */
    private static double roleMultiplier(int urgency, boolean roleMatch) {
        double multiplier = 0.98;
        if (roleMatch) multiplier += Math.max(0, Math.min(100, urgency)) * 0.006;
        else if (urgency >= 90) multiplier -= 0.18;
        return multiplier;
    }

    /**
     * Loyalty clamped to 0–100 adds 0.3% per point to the seller multiplier: loyalty 90 adds 0.27.
     */
    private static double sellerLoyaltyPremium(int loyalty) {
        return Math.max(0, Math.min(100, loyalty)) * 0.003;
    }

    /**
     * CRITICAL guilds get 0, all others the 1% base.
     */
    private static double transferAttemptChance(FinancialHealth health) {
        return health == FinancialHealth.CRITICAL ? 0.0 : 0.01;
    }

    /**
     * Letter ranks S to D score 6 to 2; null and any other string score 1.
     */
    private static int rankScore(String rank) {
        if (rank == null) return 1;
        return switch (rank.toUpperCase(Locale.ROOT)) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    /**
     * Messages only reach an owner who is online; offline owners see the offer in their inbox
     * instead.
     */
    private static void notifyGuildOwner(MinecraftServer server, GuildData guild, String message) {
        if (server == null || guild == null || guild.ownerUUID == null) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(guild.ownerUUID);
        if (owner != null) owner.sendSystemMessage(Component.literal(message));
    }

    /**
     * Overwrites the guild's single last-transfer summary; nulls become "none" and negative
     * amounts 0.
     */
    private static void recordLastTransfer(SocietyGuildProfile profile, String hunterName,
                                           String counterparty, long amount, String decision) {
        if (profile == null) return;
        profile.lastTransferHunter = hunterName == null ? "none" : hunterName;
        profile.lastTransferCounterparty = counterparty == null ? "none" : counterparty;
        profile.lastTransferAmount = Math.max(0, amount);
        profile.lastTransferDecision = decision == null ? "none" : decision;
    }

    /**
     * Compact display: 1500 shows "1.5k", 2,500,000 shows "2.50M"; values under 1000, including
     * negatives, print as plain numbers.
     */
    public static String money(long value) {
        if (value >= 1_000_000_000L) return String.format(Locale.ROOT, "%.2fB", value / 1_000_000_000.0D);
        if (value >= 1_000_000L) return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0D);
        if (value >= 1_000L) return String.format(Locale.ROOT, "%.1fk", value / 1_000.0D);
        return Long.toString(value);
    }

    // ==================== RECORDS ====================

    private record TransferCandidate(GuildData seller, GuildHunter hunter, SocietyHunterProfile hunterProfile,
                                     long initialOffer, long buyerMaximum, long sellerMinimum, double score) {}
    /**
     * NPC guild with the highest ceiling found for a player sale.
     */
    private record BuyerInterest(GuildData buyer, SocietyGuildProfile profile, long maximum) {}
    /**
     * Match count plus the last matching guild and hunter.
     */
    private record HunterLookup(int matches, GuildData guild, GuildHunter hunter) {}
    private record Validation(boolean ok, String message, GuildData buyer, GuildData seller,
                              GuildHunter hunter, SocietyHunterProfile hunterProfile) {
        /**
         * A failed validation carries only the message; all other fields are null.
         */
        static Validation fail(String message) { return new Validation(false, message, null, null, null, null); }
    }

    /**
     * Scout row; estimatedAsk is the seller's opening ask, not the private minimum.
     */
    public record PlayerScoutEntry(java.util.UUID hunterId, String name, String rank, String hunterClass,
                                   String sellerGuild, long marketValue, long estimatedAsk, int fitScore,
                                   int interestScore, String availability, boolean transferable,
                                   int publicReputation, int professionalReputation, int loyalty) {}

    /**
     * Pending results count as success; they mean the negotiation continues.
     */
    public record PlayerActionResult(boolean success, boolean pending, String message) {
        static PlayerActionResult ok(String m) { return new PlayerActionResult(true, false, m); }
        static PlayerActionResult pending(String m) { return new PlayerActionResult(true, true, m); }
        static PlayerActionResult fail(String m) { return new PlayerActionResult(false, false, m); }
    }

    /**
     * Counts passed checks out of the fixed total from diagnostics.
     */
    public record TransferDiagnostics(int passed, int total) {
        public boolean allPassed() { return passed == total; }
    }
}
