/*
 * Runs a negotiation market in which guilds buy and sell Gate mining rights, with offers passing
 * back and forth between buyer and seller until they are accepted, rejected, withdrawn or expired.
 * The player commands (propose, counter, accept, reject, withdraw) check the acting Guild Master
 * and update a GateRightsOffer stored in HunterSocietySavedData. When the side that must answer
 * has no player OWNER, resolveNpcTurn answers at once, using prices built from marketValue and the
 * guild's reputation. runDaily expires stale offers, settles pending NPC turns, lets NPC guilds
 * claim free gates near online players and opens NPC bids on rights that players hold. Every
 * accepted deal settles through completeDeal, and "OPEN" is the only status any method acts on.
 */
package com.welrebex.huntersociety.market;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GateMiningOperation;
import com.welrebex.huntersociety.data.GateRightsOffer;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.gate.GateOperationsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildSavedData;

public final class GateRightsMarket {
    /**
     * Counted in simulation cycles. An offer made or countered at cycle 10 gets expiresCycle 16.
     * canAct still allows actions at cycle 16, and runDaily marks the offer EXPIRED on the first
     * call with cycle 17, because that check is a strict greater-than.
     */
    private static final int OFFER_LIFETIME_DAYS = 6;
    /**
     * round starts at 1 and each counter adds one. Counters are refused once round reaches 5, so
     * at most four counters can follow the opening offer. After that only accept or reject are
     * left.
     */
    private static final int MAX_NEGOTIATION_ROUNDS = 5;

    private GateRightsMarket() {}

    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;

        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        boolean changed = false;

        // Offers that are no longer OPEN are skipped but stay in storage. Only the open ones are
        // expired here or handed to an NPC.
        for (GateRightsOffer offer : data.allGateRightsOffers()) {
            if (offer == null || !"OPEN".equals(offer.status)) continue;
            if (cycle > offer.expiresCycle) {
                offer.status = "EXPIRED";
                offer.updatedCycle = cycle;
                changed = true;
                continue;
            }
            UUID npcGuildId = waitingGuild(offer);
            // Only an NPC guild's turn is resolved automatically. When a player-owned guild must
            // answer, the offer waits for one of the commands below. resolveNpcTurn returns "WAIT"
            // when nothing was decided.
            if (npcGuildId != null && !isPlayerOwned(npcGuildId, data)) {
                String result = resolveNpcTurn(server, offer, slr, data, cycle);
                if (!"WAIT".equals(result)) changed = true;
            }
        }

        // Both run on every call, after the offers above are resolved. A gate whose only offer
        // closed earlier in this call can therefore get a fresh NPC bid from
        // createNpcOffersForPlayerRights.
        distributeNearbyRights(server, cycle, slr, data);
        createNpcOffersForPlayerRights(server, cycle, slr, data);

        if (changed) data.setDirty();
    }

    public static String propose(ServerPlayer player, GuildData buyer, String gateKey, long amount, GuildSavedData slr, HunterSocietySavedData data) {
        if (player == null || buyer == null || slr == null || data == null) return "Guild rights market unavailable.";
        if (!buyer.canOperate(player.getUUID())) return "Guild Master access required.";

        UUID gateId = parseUuid(gateKey);
        if (gateId == null) return "Gate not found.";

        GateMiningOperation operation = data.getGateMiningOperation(gateId);
        if (operation == null || operation.guildId == null) return "This Gate does not currently have transferable rights.";
        if (buyer.id.equals(operation.guildId)) return "Your guild already controls this Gate.";
        if (!GateOperationsManager.canTransferRights(operation)) {
            return "The current owner must pause mining and collect stored crystals before negotiating.";
        }
        if (amount <= 0L) return "Enter a valid Gold offer.";
        // The balance is only checked here and nothing is reserved. Gold actually leaves the
        // treasury in completeDeal, which checks funds again.
        if (!GuildTreasuryManager.canSpend(buyer, amount, data)) {
            return "Your Guild Treasury does not have enough Gold to honor that offer.";
        }
        // Only one open offer is allowed per buyer and gate. Different buyers can still hold open
        // offers on the same gate at the same time.
        if (hasOpenOfferForBuyerAndGate(data, buyer.id, gateId)) {
            return "Your guild already has an open negotiation for this Gate.";
        }

        GuildData seller = slr.getGuild(operation.guildId);
        if (seller == null) return "The current rights holder is no longer active.";
        long now = data.getSimulationCycle();
        GateRightsOffer offer = new GateRightsOffer();
        offer.gateId = gateId;
        offer.gateName = operation.gateName;
        offer.gateRank = operation.gateRank;
        offer.buyerGuildId = buyer.id;
        offer.sellerGuildId = seller.id;
        offer.buyerGuildName = safeName(buyer);
        offer.sellerGuildName = safeName(seller);
        offer.amount = amount;
        // Recording the buyer as the last actor makes the seller the side that must answer,
        // according to waitingGuild.
        offer.lastActorGuildId = buyer.id;
        offer.createdCycle = now;
        offer.updatedCycle = now;
        offer.expiresCycle = now + OFFER_LIFETIME_DAYS;
        offer.round = 1;
        data.putGateRightsOffer(offer);
        // An NPC seller answers within this same call, so the player sees straight away whether
        // the offer was accepted, countered or rejected.
        if (!isPlayerOwned(seller.id, data)) {
            return describeNpcResolution(resolveNpcTurn(player.getServer(), offer, slr, data, now), offer);
        }
        return "Gate-rights offer sent to " + safeName(seller) + ".";
    }

    public static String counter(ServerPlayer player, GuildData viewer, String offerKey, long amount, GuildSavedData slr, HunterSocietySavedData data) {
        GateRightsOffer offer = data == null ? null : data.findOpenGateRightsOfferByPrefix(offerKey);
        if (!canAct(player, viewer, offer, data)) return "Gate-rights negotiation not found or unavailable.";
        // Turns alternate, so the guild that made the current amount cannot counter its own
        // figure.
        if (viewer.id.equals(offer.lastActorGuildId)) return "Wait for the other guild to respond to your current offer.";
        if (amount <= 0L) return "Enter a valid counter offer.";
        // Only a buyer's counter is checked against its treasury. A seller may ask for any
        // positive amount.
        if (viewer.id.equals(offer.buyerGuildId) && !GuildTreasuryManager.canSpend(viewer, amount, data)) {
            return "Your Guild Treasury does not have enough Gold to honor that counter offer.";
        }
        if (offer.round >= MAX_NEGOTIATION_ROUNDS) return "This negotiation has reached its final round. Accept or reject the current offer.";

        long now = data.getSimulationCycle();
        offer.amount = amount;
        offer.lastActorGuildId = viewer.id;
        offer.updatedCycle = now;
        offer.expiresCycle = now + OFFER_LIFETIME_DAYS;
        // Each counter restarts the six-cycle expiry window from the current cycle and uses up one
        // round.
        offer.round++;
        data.setDirty();

        // After the counter the other party is waiting. If that party is an NPC, it answers
        // immediately.
        UUID npcId = waitingGuild(offer);
        if (npcId != null && !isPlayerOwned(npcId, data)) {
            return describeNpcResolution(resolveNpcTurn(player.getServer(), offer, slr, data, now), offer);
        }
        return "Counter offer sent: " + amount + " Gold.";
    }

    public static String accept(ServerPlayer player, GuildData viewer, String offerKey, GuildSavedData slr, HunterSocietySavedData data) {
        GateRightsOffer offer = data == null ? null : data.findOpenGateRightsOfferByPrefix(offerKey);
        if (!canAct(player, viewer, offer, data)) return "Gate-rights negotiation not found or unavailable.";
        if (viewer.id.equals(offer.lastActorGuildId)) return "The other guild must respond to your current offer.";
        // Whichever party did not set the current amount accepts it, and completeDeal settles at
        // exactly offer.amount.
        return completeDeal(player.getServer(), offer, slr, data);
    }

    public static String reject(ServerPlayer player, GuildData viewer, String offerKey, HunterSocietySavedData data) {
        GateRightsOffer offer = data == null ? null : data.findOpenGateRightsOfferByPrefix(offerKey);
        if (!canAct(player, viewer, offer, data)) return "Gate-rights negotiation not found or unavailable.";
        // Rejecting needs the same turn rule as accepting: the guild that made the current offer
        // cannot reject it.
        if (viewer.id.equals(offer.lastActorGuildId)) return "Use Withdraw to cancel your own current offer.";
        offer.status = "REJECTED";
        offer.updatedCycle = data.getSimulationCycle();
        data.setDirty();
        return "Gate-rights negotiation rejected.";
    }

    /**
     * No turn check here, so either party may withdraw at any point while the offer is open and
     * unexpired.
     */
    public static String withdraw(ServerPlayer player, GuildData viewer, String offerKey, HunterSocietySavedData data) {
        GateRightsOffer offer = data == null ? null : data.findOpenGateRightsOfferByPrefix(offerKey);
        if (!canAct(player, viewer, offer, data)) return "Gate-rights negotiation not found or unavailable.";
        offer.status = "WITHDRAWN";
        offer.updatedCycle = data.getSimulationCycle();
        data.setDirty();
        return "Gate-rights negotiation withdrawn.";
    }

    /**
     * Scales the rank's claim cost by how full the reserve is. For example, with claimCost 10000,
     * maxReserve 1000 and reserve 500, the ratio is 0.5, the multiplier is 0.40 + 0.30 = 0.70 and
     * the value is 7000. An empty reserve is clamped to a ratio of 0.15, giving 4900. No result is
     * ever below 500.
     */
    public static long marketValue(GateMiningOperation operation) {
        if (operation == null) return 0L;
        long base = Math.max(1L, GateOperationsManager.claimCost(operation.gateRank));
        int maxReserve = Math.max(1, GateOperationsManager.reserveForRank(operation.gateRank));
        double reserveRatio = Math.max(0.15D, Math.min(1.0D, operation.reserve / (double) maxReserve));
        return Math.max(500L, Math.round(base * (0.40D + reserveRatio * 0.60D)));
    }

    private static String completeDeal(MinecraftServer server, GateRightsOffer offer, GuildSavedData slr, HunterSocietySavedData data) {
        if (server == null || offer == null || !"OPEN".equals(offer.status)) return "Gate-rights deal unavailable.";
        GateMiningOperation operation = data.getGateMiningOperation(offer.gateId);
        GuildData buyer = slr.getGuild(offer.buyerGuildId);
        GuildData seller = slr.getGuild(offer.sellerGuildId);
        // If the seller no longer holds the gate, or a guild has gone, the offer is closed as
        // EXPIRED so that nobody can act on it again.
        if (operation == null || buyer == null || seller == null || !seller.id.equals(operation.guildId)) {
            offer.status = "EXPIRED";
            data.setDirty();
            return "The Gate rights changed before the negotiation could finish.";
        }
        // This returns without changing status, so the offer stays OPEN and can be accepted again
        // once mining is paused and the crystals are collected.
        if (!GateOperationsManager.canTransferRights(operation)) {
            return "Pause mining and collect stored crystals before completing this transfer.";
        }

        long amount = Math.max(1L, offer.amount);
        if (!canDebitGuild(server, buyer, amount, data)) {
            return "The buying guild cannot currently cover the agreed price.";
        }
        if (!canCreditGuild(server, seller, data)) {
            return "The selling Guild Master must be online to receive this payment.";
        }

        // The buyer pays before the rights move. If the transfer fails, the next step refunds the
        // same amount to the buyer.
        if (!debitGuild(server, buyer, amount, data)) {
            return "The buying guild could not complete payment.";
        }

        String transferResult = GateOperationsManager.transferRights(server, offer.gateId, seller, buyer);
        if (!"OK".equals(transferResult)) {
            creditGuild(server, buyer, amount, data);
            return transferResult;
        }

        // If crediting the seller fails after the rights have already moved, the transfer is kept.
        // The amount is added to the seller profile's totalUnpaidObligations.
        if (!creditGuild(server, seller, amount, data)) {
            SocietyGuildProfile sellerProfile = data.getProfile(seller.id);
            if (sellerProfile != null) sellerProfile.totalUnpaidObligations += amount;
        }

        offer.status = "ACCEPTED";
        offer.updatedCycle = data.getSimulationCycle();
        data.setDirty();
        return safeName(buyer) + " acquired the rights to " + offer.gateName + " for " + amount + " Gold.";
    }

    /**
     * Returns one of "WAIT", "EXPIRED", "ACCEPTED", "COUNTERED" or "REJECTED". The NPC is
     * whichever side waitingGuild reports as due to answer.
     */
    private static String resolveNpcTurn(MinecraftServer server, GateRightsOffer offer, GuildSavedData slr, HunterSocietySavedData data, long cycle) {
        UUID npcId = waitingGuild(offer);
        if (npcId == null || isPlayerOwned(npcId, data)) return "WAIT";
        GateMiningOperation operation = data.getGateMiningOperation(offer.gateId);
        // If the gate has no mining operation, there is nothing left to trade, so the offer is
        // closed. This path does not call setDirty itself, and runDaily flags the change for it.
        if (operation == null) {
            offer.status = "EXPIRED";
            return "EXPIRED";
        }

        long value = marketValue(operation);
        SocietyGuildProfile npcProfile = data.getProfile(npcId);
        // A guild without a profile is treated as having reputation 50. That gives the seller
        // formula no adjustment.
        int reputation = npcProfile == null ? 50 : npcProfile.reputation;
        boolean npcIsSeller = npcId.equals(offer.sellerGuildId);

        if (npcIsSeller) {
            // The seller's floor is value × (0.90 + clamp((rep − 50)/500, −0.08, 0.12)). With
            // value 7000 and rep 50 this is 6300. Rep 100 gives ×1.00 and rep 0 is clamped to
            // ×0.82.
            long reservePrice = Math.max(1L, Math.round(value * (0.90D + Math.max(-0.08D, Math.min(0.12D, (reputation - 50) / 500.0D)))));
            if (offer.amount >= reservePrice) {
                // completeDeal can leave the offer OPEN, for example when the buyer cannot pay.
                // That is reported as "WAIT", and runDaily tries again on a later cycle.
                completeDeal(server, offer, slr, data);
                return "ACCEPTED".equals(offer.status) ? "ACCEPTED" : "WAIT";
            }
            // Bids of at least 62% of the floor get a counter at the full floor. With a floor of
            // 6300, a bid of 3906 or more is countered, and anything lower, or any bid in the
            // final round, is rejected.
            if (offer.round < MAX_NEGOTIATION_ROUNDS && offer.amount >= Math.round(reservePrice * 0.62D)) {
                offer.amount = reservePrice;
                offer.lastActorGuildId = npcId;
                offer.updatedCycle = cycle;
                offer.expiresCycle = cycle + OFFER_LIFETIME_DAYS;
                offer.round++;
                data.setDirty();
                return "COUNTERED";
            }
            offer.status = "REJECTED";
            offer.updatedCycle = cycle;
            data.setDirty();
            return "REJECTED";
        }

        // The buyer's ceiling is value × (1.05 + clamp(rep/800, 0, 0.12)). With value 7000 and rep
        // 50 this is 7000 × 1.1125 = 7787.5, which rounds to 7788. Rep 96 or more caps the
        // multiplier at 1.17.
        long acceptablePrice = Math.max(1L, Math.round(value * (1.05D + Math.max(0.0D, Math.min(0.12D, reputation / 800.0D)))));
        if (offer.amount <= acceptablePrice) {
            completeDeal(server, offer, slr, data);
            return "ACCEPTED".equals(offer.status) ? "ACCEPTED" : "WAIT";
        }
        // Asking prices up to 140% of the ceiling get a counter at the ceiling. With a ceiling of
        // 7788, that means asks up to 10903.
        if (offer.round < MAX_NEGOTIATION_ROUNDS && offer.amount <= Math.round(acceptablePrice * 1.40D)) {
            offer.amount = acceptablePrice;
            offer.lastActorGuildId = npcId;
            offer.updatedCycle = cycle;
            offer.expiresCycle = cycle + OFFER_LIFETIME_DAYS;
            offer.round++;
            data.setDirty();
            return "COUNTERED";
        }
        offer.status = "REJECTED";
        offer.updatedCycle = cycle;
        data.setDirty();
        return "REJECTED";
    }

    private static String describeNpcResolution(String result, GateRightsOffer offer) {
        // Any result other than the three named ones, such as "WAIT" or "EXPIRED", produces the
        // plain submitted message.
        return switch (result) {
            case "ACCEPTED" -> "Offer accepted. Gate rights transferred for " + offer.amount + " Gold.";
            case "COUNTERED" -> offer.sellerGuildName + " countered at " + offer.amount + " Gold.";
            case "REJECTED" -> "The other guild rejected the Gate-rights offer.";
            default -> "Gate-rights offer submitted.";
        };
    }

    private static void distributeNearbyRights(MinecraftServer server, long cycle, GuildSavedData slr, HunterSocietySavedData data) {
        // With nobody online there are no player bounding boxes to search, so no gates are claimed
        // that day.
        if (server.getPlayerList().getPlayers().isEmpty()) return;
        // Seeding from the world seed and the cycle makes the random draws repeat for the same
        // world and day.
        Random random = new Random(server.overworld().getSeed() ^ (cycle * -3335678366873096957L));
        // Gates are collected from a 512-block box around each player. Boxes can overlap, and the
        // set stops a gate near two players from being rolled twice.
        Set<UUID> seen = new HashSet<>();
        int transfers = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // No more than three successful NPC claims happen per call, counted across all players
            // together.
            if (transfers >= 3) break;
            ServerLevel level = player.serverLevel();
            for (Entity gate : level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(512.0D), GuildGateHelper::isDeployableGate)) {
                if (transfers >= 3) break;
                if (gate == null || gate.isRemoved() || !seen.add(gate.getUUID())) continue;
                if (GateOperationsManager.isOwnedGate(gate) || GateEntryManager.isOccupied(gate) || GuildGateHelper.isGateReserved(gate) || GuildGateHelper.isGateInteracted(gate)) continue;
                // Each free gate that passes the filters has about a 34% chance of being offered
                // to an NPC guild.
                if (random.nextDouble() > 0.34D) continue;

                int rank = DungeonExpansionCompatibility.gateRank(gate);
                GuildData buyer = chooseNpcGuildForGate(slr, data, rank, random);
                if (buyer == null) continue;
                SocietyGuildProfile profile = data.getProfile(buyer.id);
                // Only a claim that claimForNpc reports as successful counts toward the
                // three-claim limit.
                if (profile == null || !GateOperationsManager.claimForNpc(server, buyer, profile, gate)) continue;
                transfers++;
            }
        }
    }

    private static GuildData chooseNpcGuildForGate(GuildSavedData slr, HunterSocietySavedData data, int rank, Random random) {
        List<GuildData> candidates = new ArrayList<>();
        for (GuildData guild : slr.allGuilds()) {
            if (guild == null || isPlayerOwned(guild.id, data)) continue;
            SocietyGuildProfile profile = data.getProfile(guild.id);
            // A candidate's treasury must cover the claim cost for this rank.
            if (profile == null || profile.treasury < GateOperationsManager.claimCost(rank)) continue;
            // Higher guild levels can claim higher ranks. Level 1 gives capacity 2, level 6 gives
            // 2 + 3 = 5, and level 14 or above reaches the cap of 9.
            int guildRankCapacity = Math.max(2, Math.min(9, 2 + Math.max(1, guild.level) / 2));
            if (rank > guildRankCapacity) continue;
            candidates.add(guild);
        }
        if (candidates.isEmpty()) return null;
        // Sorting by level, highest first, and then picking uniformly among the first eight favors
        // the strongest eligible guilds.
        candidates.sort(Comparator.comparingInt((GuildData a) -> a.level).reversed());
        return candidates.get(random.nextInt(Math.min(8, candidates.size())));
    }

    private static void createNpcOffersForPlayerRights(MinecraftServer server, long cycle, GuildSavedData slr, HunterSocietySavedData data) {
        // The seed is mixed differently from distributeNearbyRights, so the two methods draw
        // different random sequences on the same cycle.
        Random random = new Random(server.overworld().getSeed() ^ Long.rotateLeft(cycle, 21) ^ 0x94D049BB133111EBL);
        for (GateMiningOperation operation : data.allGateMiningOperations()) {
            if (operation == null || operation.guildId == null || operation.gateId == null) continue;
            if (!isPlayerOwned(operation.guildId, data) || !GateOperationsManager.canTransferRights(operation)) continue;
            // A gate that already has any open offer, from a player or an NPC, gets no new NPC
            // bid. Otherwise there is an 18% daily chance of one.
            if (hasAnyOpenOfferForGate(data, operation.gateId) || random.nextDouble() > 0.18D) continue;
            GuildData seller = slr.getGuild(operation.guildId);
            if (seller == null) continue;
            long value = marketValue(operation);
            GuildData buyer = chooseNpcBuyer(slr, data, seller.id, value, random);
            if (buyer == null) continue;

            GateRightsOffer offer = new GateRightsOffer();
            offer.gateId = operation.gateId;
            offer.gateName = operation.gateName;
            offer.gateRank = operation.gateRank;
            offer.buyerGuildId = buyer.id;
            offer.sellerGuildId = seller.id;
            offer.buyerGuildName = safeName(buyer);
            offer.sellerGuildName = safeName(seller);
            // The opening bid falls between 82% and 108% of market value, and never below 500. For
            // a value of 7000 that is 5740 to 7560.
            offer.amount = Math.max(500L, Math.round(value * (0.82D + random.nextDouble() * 0.26D)));
            // The NPC buyer counts as the last actor, so the player seller must answer with a
            // command, and no NPC turn is resolved here.
            offer.lastActorGuildId = buyer.id;
            offer.createdCycle = cycle;
            offer.updatedCycle = cycle;
            offer.expiresCycle = cycle + OFFER_LIFETIME_DAYS;
            offer.round = 1;
            data.putGateRightsOffer(offer);
        }
    }

    private static GuildData chooseNpcBuyer(GuildSavedData slr, HunterSocietySavedData data, UUID sellerId, long value, Random random) {
        List<GuildData> eligible = new ArrayList<>();
        for (GuildData guild : slr.allGuilds()) {
            if (guild == null || guild.id.equals(sellerId) || isPlayerOwned(guild.id, data)) continue;
            SocietyGuildProfile profile = data.getProfile(guild.id);
            // An NPC buyer must hold at least 115% of the gate's value. For a value of 7000 that
            // means a treasury of 8050 or more.
            if (profile == null || profile.treasury < Math.round(value * 1.15D)) continue;
            eligible.add(guild);
        }
        if (eligible.isEmpty()) return null;
        // No sorting is done, so the pick is uniform among the first twelve eligible guilds in the
        // order allGuilds returns them.
        return eligible.get(random.nextInt(Math.min(12, eligible.size())));
    }

    private static boolean canAct(ServerPlayer player, GuildData viewer, GateRightsOffer offer, HunterSocietySavedData data) {
        // Does not check whose turn it is. Callers that need the turn rule compare
        // lastActorGuildId themselves.
        return player != null && viewer != null && offer != null && "OPEN".equals(offer.status)
                && viewer.canOperate(player.getUUID())
                && (viewer.id.equals(offer.buyerGuildId) || viewer.id.equals(offer.sellerGuildId))
                && data.getSimulationCycle() <= offer.expiresCycle;
    }

    private static UUID waitingGuild(GateRightsOffer offer) {
        // Returns null when the last actor matches neither party, and both runDaily and counter
        // then skip NPC resolution.
        if (offer == null || offer.lastActorGuildId == null) return null;
        if (offer.lastActorGuildId.equals(offer.buyerGuildId)) return offer.sellerGuildId;
        if (offer.lastActorGuildId.equals(offer.sellerGuildId)) return offer.buyerGuildId;
        return null;
    }

    private static boolean canDebitGuild(MinecraftServer server, GuildData guild, long amount, HunterSocietySavedData data) {
        return GuildTreasuryManager.canSpend(guild, amount, data);
    }

    private static boolean debitGuild(MinecraftServer server, GuildData guild, long amount, HunterSocietySavedData data) {
        return GuildTreasuryManager.spend(guild, amount, data, GuildTreasuryManager.FlowKind.MARKET);
    }

    private static boolean canCreditGuild(MinecraftServer server, GuildData guild, HunterSocietySavedData data) {
        return guild != null && data != null;
    }

    private static boolean creditGuild(MinecraftServer server, GuildData guild, long amount, HunterSocietySavedData data) {
        return GuildTreasuryManager.credit(guild, amount, data, GuildTreasuryManager.FlowKind.MARKET);
    }

    /**
     * A guild counts as player-owned only if some player profile names it with the OWNER role.
     * Guilds with no such profile are handled as NPC guilds.
     */
    private static boolean isPlayerOwned(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) return false;
        for (SocietyPlayerProfile profile : data.allPlayerProfiles()) {
            if (guildId.equals(profile.guildId) && profile.role == PlayerGuildRole.OWNER) return true;
        }
        return false;
    }

    private static boolean hasOpenOfferForBuyerAndGate(HunterSocietySavedData data, UUID buyerId, UUID gateId) {
        for (GateRightsOffer offer : data.allGateRightsOffers()) {
            // Matches on both gate and buyer, so a different buyer's open offer on this gate does
            // not block a new proposal.
            if (offer != null && "OPEN".equals(offer.status) && gateId.equals(offer.gateId) && buyerId.equals(offer.buyerGuildId)) return true;
        }
        return false;
    }

    private static boolean hasAnyOpenOfferForGate(HunterSocietySavedData data, UUID gateId) {
        for (GateRightsOffer offer : data.allGateRightsOffers()) {
            if (offer != null && "OPEN".equals(offer.status) && gateId.equals(offer.gateId)) return true;
        }
        return false;
    }

    /**
     * Gate keys must be a full UUID string, while offer keys are matched by prefix through the
     * saved data.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String safeName(GuildData guild) {
        return guild == null || guild.name == null || guild.name.isBlank() ? "Guild" : guild.name;
    }
}
