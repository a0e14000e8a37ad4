/*
 * Holds one guild-to-guild transfer negotiation over a hunter: fee figures, contract terms, the
 * hunter's demands, status, scheduling cycles and a short action history. Callers read and change
 * the public fields directly. save writes every field into a CompoundTag, and load rebuilds an
 * offer from one. On load it clamps most numbers to zero or above, fills in absent keys and
 * repairs an unknown status or a RECRUIT grade. History is a rolling list of at most eight
 * entries, and load replays saved entries through addHistory so the same cap and blank filter
 * apply.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class TransferOffer {
    /**
     * Cap on history length; addHistory drops the oldest entries beyond it.
     */
    private static final int MAX_HISTORY = 8;

    public UUID id;
    public UUID buyerGuildId;
    public UUID sellerGuildId;
    public UUID hunterId;
    public long amount;
    public long initialAmount;
    public long buyerMaximum;
    public long sellerMinimum;
    public long sellerOpeningAsk;
    public long createdCycle;
    public long expiresCycle;
    public int round;
    /**
     * New offers start waiting on the player; this is one of the two statuses that isOpen treats
     * as live.
     */
    public TransferOfferStatus status = TransferOfferStatus.PENDING_PLAYER;
    public boolean playerInitiated;
    public String lastAction = "created";

    // Contract terms offered by the buying guild.
    public long salaryOffer;
    public long signingBonus;

    // Terms demanded by the hunter.
    public long hunterDemandSalary;
    public long hunterDemandBonus;
    public GuildMemberGrade proposedGrade = GuildMemberGrade.MEMBER;

    // Number of other guilds competing for the hunter.
    public int competingGuilds;

    // Cycle of the hunter's decision; -1 when none is scheduled.
    public long hunterDecisionCycle = -1L;
    public int hunterDecisionScore;

    public final List<String> history = new ArrayList<>();

    public TransferOffer(UUID id, UUID buyerGuildId, UUID sellerGuildId, UUID hunterId) {
        this.id = id;
        this.buyerGuildId = buyerGuildId;
        this.sellerGuildId = sellerGuildId;
        this.hunterId = hunterId;
    }

    public String shortId() {
        String value = id.toString().replace("-", "");
        // Stripping dashes turns the 36-character UUID text into 32 hex digits, and the first 8
        // are kept, so "1a2b3c4d-..." gives "1a2b3c4d"; Math.min only matters for strings shorter
        // than 8.
        return value.substring(0, Math.min(8, value.length()));
    }

    public boolean isOpen() {
        // Only these two statuses count as open; ACCEPTED and every terminal status return false.
        return status == TransferOfferStatus.PENDING_PLAYER || status == TransferOfferStatus.HUNTER_THINKING;
    }

    public void addHistory(String entry) {
        // Null or blank entries are ignored, so they never take one of the eight slots.
        if (entry == null || entry.isBlank()) return;
        history.add(entry);
        while (history.size() > MAX_HISTORY) history.remove(0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("buyerGuildId", buyerGuildId);
        tag.putUUID("sellerGuildId", sellerGuildId);
        tag.putUUID("hunterId", hunterId);
        tag.putLong("amount", amount);
        tag.putLong("initialAmount", initialAmount);
        tag.putLong("buyerMaximum", buyerMaximum);
        tag.putLong("sellerMinimum", sellerMinimum);
        tag.putLong("sellerOpeningAsk", sellerOpeningAsk);
        tag.putLong("createdCycle", createdCycle);
        tag.putLong("expiresCycle", expiresCycle);
        tag.putInt("round", round);
        tag.putBoolean("playerInitiated", playerInitiated);
        // A null status or lastAction is written as its default, so load always finds a name.
        tag.putString("status", status == null ? TransferOfferStatus.PENDING_PLAYER.name() : status.name());
        tag.putString("lastAction", lastAction == null ? "created" : lastAction);
        // Contract terms and competingGuilds are clamped on save, while the fee fields above are
        // written as they are and clamped on load instead.
        tag.putLong("salaryOffer", Math.max(0L, salaryOffer));
        tag.putLong("signingBonus", Math.max(0L, signingBonus));
        tag.putLong("hunterDemandSalary", Math.max(0L, hunterDemandSalary));
        tag.putLong("hunterDemandBonus", Math.max(0L, hunterDemandBonus));
        tag.putString("proposedGrade", proposedGrade == null ? GuildMemberGrade.MEMBER.name() : proposedGrade.name());
        tag.putInt("competingGuilds", Math.max(0, competingGuilds));
        // Written unclamped so the -1 marker for no scheduled decision survives a round trip.
        tag.putLong("hunterDecisionCycle", hunterDecisionCycle);
        tag.putInt("hunterDecisionScore", hunterDecisionScore);

        ListTag historyTag = new ListTag();
        for (String entry : history) historyTag.add(StringTag.valueOf(entry));
        tag.put("history", historyTag);
        return tag;
    }

    public static TransferOffer load(CompoundTag tag) {
        TransferOffer offer = new TransferOffer(tag.getUUID("id"), tag.getUUID("buyerGuildId"), tag.getUUID("sellerGuildId"), tag.getUUID("hunterId"));
        offer.amount = Math.max(0L, tag.getLong("amount"));
        offer.initialAmount = Math.max(0L, tag.getLong("initialAmount"));
        offer.buyerMaximum = Math.max(0L, tag.getLong("buyerMaximum"));
        offer.sellerMinimum = Math.max(0L, tag.getLong("sellerMinimum"));
        // Tags without sellerOpeningAsk use sellerMinimum as the opening ask.
        offer.sellerOpeningAsk = tag.contains("sellerOpeningAsk") ? Math.max(0L, tag.getLong("sellerOpeningAsk")) : offer.sellerMinimum;
        offer.createdCycle = Math.max(0L, tag.getLong("createdCycle"));
        offer.expiresCycle = Math.max(0L, tag.getLong("expiresCycle"));
        offer.round = Math.max(0, tag.getInt("round"));
        // An absent key reads as false.
        offer.playerInitiated = tag.contains("playerInitiated") && tag.getBoolean("playerInitiated");
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, and the
            // catch below turns that into PENDING_PLAYER.
            offer.status = TransferOfferStatus.valueOf(tag.contains("status") ? tag.getString("status") : "PENDING_PLAYER");
        } catch (IllegalArgumentException ignored) {
            offer.status = TransferOfferStatus.PENDING_PLAYER;
        }
        offer.lastAction = tag.contains("lastAction") ? tag.getString("lastAction") : "created";
        offer.salaryOffer = Math.max(0L, tag.getLong("salaryOffer"));
        offer.signingBonus = Math.max(0L, tag.getLong("signingBonus"));
        offer.hunterDemandSalary = Math.max(0L, tag.getLong("hunterDemandSalary"));
        offer.hunterDemandBonus = Math.max(0L, tag.getLong("hunterDemandBonus"));
        offer.proposedGrade = tag.contains("proposedGrade") ? GuildMemberGrade.safe(tag.getString("proposedGrade")) : GuildMemberGrade.MEMBER;
        // RECRUIT is never kept as a proposed grade; it is raised to MEMBER.
        if (offer.proposedGrade == GuildMemberGrade.RECRUIT) offer.proposedGrade = GuildMemberGrade.MEMBER;
        offer.competingGuilds = Math.max(0, tag.getInt("competingGuilds"));
        // An absent key must give -1 rather than getLong's 0, which would look like a decision
        // scheduled at cycle 0.
        offer.hunterDecisionCycle = tag.contains("hunterDecisionCycle") ? tag.getLong("hunterDecisionCycle") : -1L;
        offer.hunterDecisionScore = tag.contains("hunterDecisionScore") ? tag.getInt("hunterDecisionScore") : 0;
        if (tag.contains("history", Tag.TAG_LIST)) {
            ListTag historyTag = tag.getList("history", Tag.TAG_STRING);
            // Entries go through addHistory, so blank strings are dropped and a saved list of 10
            // keeps only entries 3 to 10.
            for (int i = 0; i < historyTag.size(); i++) offer.addHistory(historyTag.getString(i));
        }
        return offer;
    }
}
