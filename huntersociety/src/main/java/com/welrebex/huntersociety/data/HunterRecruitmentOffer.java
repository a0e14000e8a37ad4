/*
 * Records one guild's recruitment offer to a hunter: money terms, proposed grade, cycle
 * timestamps, status and a short log of recent actions, with NBT save and load. load needs id,
 * hunterId and guildId, repairs out-of-range values and enforces cycle order. A loaded offer
 * therefore keeps createdCycle <= updatedCycle and createdCycle <= decisionCycle <= expiresCycle.
 * The offer counts as open only while its status is THINKING.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class HunterRecruitmentOffer {
    /**
     * history keeps only this many of the most recent entries.
     */
    private static final int MAX_HISTORY = 8;

    public UUID id;
    public UUID hunterId;
    public UUID guildId;
    public UUID submittedByPlayerId;
    public long signingBonus;
    public long salaryOffer;
    public GuildMemberGrade proposedGrade = GuildMemberGrade.MEMBER;
    public long createdCycle;
    public long updatedCycle;
    public long decisionCycle;
    public long expiresCycle;
    public HunterRecruitmentOfferStatus status = HunterRecruitmentOfferStatus.THINKING;
    public int lastInterestScore;
    public String lastAction = "submitted";
    public final List<String> history = new ArrayList<>();

    public HunterRecruitmentOffer(UUID id, UUID hunterId, UUID guildId) {
        this.id = id;
        this.hunterId = hunterId;
        this.guildId = guildId;
    }

    /**
     * First 8 hex digits of the id with hyphens removed, or an empty string when id is null.
     */
    public String shortId() {
        String raw = id == null ? "" : id.toString().replace("-", "");
        return raw.substring(0, Math.min(8, raw.length()));
    }

    public boolean isOpen() {
        return status != null && status.open();
    }

    /**
     * Ignores null or blank entries and drops the oldest once more than 8 are held; load reuses
     * this, so restored history is capped as well.
     */
    public void addHistory(String entry) {
        if (entry == null || entry.isBlank()) return;
        history.add(entry);
        while (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
    }

    /**
     * id, hunterId and guildId are written unconditionally, so all three must be set before
     * saving; negative amounts and cycles are written as 0.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("hunterId", hunterId);
        tag.putUUID("guildId", guildId);
        if (submittedByPlayerId != null) tag.putUUID("submittedByPlayerId", submittedByPlayerId);
        tag.putLong("signingBonus", Math.max(0L, signingBonus));
        tag.putLong("salaryOffer", Math.max(0L, salaryOffer));
        tag.putString("proposedGrade", proposedGrade == null ? GuildMemberGrade.MEMBER.name() : proposedGrade.name());
        tag.putLong("createdCycle", Math.max(0L, createdCycle));
        tag.putLong("updatedCycle", Math.max(0L, updatedCycle));
        tag.putLong("decisionCycle", Math.max(0L, decisionCycle));
        tag.putLong("expiresCycle", Math.max(0L, expiresCycle));
        tag.putString("status", status == null ? HunterRecruitmentOfferStatus.THINKING.name() : status.name());
        tag.putInt("lastInterestScore", Math.max(0, Math.min(100, lastInterestScore)));
        tag.putString("lastAction", lastAction == null ? "submitted" : lastAction);
        ListTag lines = new ListTag();
        for (String line : history) {
            lines.add(StringTag.valueOf(line));
        }
        tag.put("history", lines);
        return tag;
    }

    public static HunterRecruitmentOffer load(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("id") || !tag.hasUUID("hunterId") || !tag.hasUUID("guildId")) {
            return null;
        }
        HunterRecruitmentOffer offer = new HunterRecruitmentOffer(
                tag.getUUID("id"),
                tag.getUUID("hunterId"),
                tag.getUUID("guildId"));
        offer.submittedByPlayerId = tag.hasUUID("submittedByPlayerId") ? tag.getUUID("submittedByPlayerId") : null;
        offer.signingBonus = Math.max(0L, tag.getLong("signingBonus"));
        offer.salaryOffer = Math.max(0L, tag.getLong("salaryOffer"));
        offer.proposedGrade = GuildMemberGrade.safe(tag.contains("proposedGrade")
                ? tag.getString("proposedGrade")
                : GuildMemberGrade.MEMBER.name());
        // A loaded offer never proposes GUILD_MASTER; that grade is lowered to VICE_MASTER.
        if (offer.proposedGrade == GuildMemberGrade.GUILD_MASTER) {
            offer.proposedGrade = GuildMemberGrade.VICE_MASTER;
        }
        offer.createdCycle = Math.max(0L, tag.getLong("createdCycle"));
        // A missing updatedCycle defaults to createdCycle, and a stored one is never earlier than
        // it.
        offer.updatedCycle = tag.contains("updatedCycle") ? Math.max(offer.createdCycle, tag.getLong("updatedCycle")) : offer.createdCycle;
        // Cycles are pushed forward to keep their order: with createdCycle 100, a stored
        // decisionCycle of 50 and no expiresCycle, decisionCycle becomes 100 and expiresCycle
        // becomes 100 too.
        offer.decisionCycle = Math.max(offer.createdCycle, tag.getLong("decisionCycle"));
        offer.expiresCycle = Math.max(offer.decisionCycle, tag.getLong("expiresCycle"));
        offer.status = HunterRecruitmentOfferStatus.safe(tag.contains("status")
                ? tag.getString("status")
                : HunterRecruitmentOfferStatus.THINKING.name());
        offer.lastInterestScore = Math.max(0, Math.min(100, tag.getInt("lastInterestScore")));
        offer.lastAction = tag.contains("lastAction") ? tag.getString("lastAction") : "submitted";
        if (tag.contains("history", Tag.TAG_LIST)) {
            // History is read as a list of string tags and replayed through addHistory.
            ListTag lines = tag.getList("history", Tag.TAG_STRING);
            for (int i = 0; i < lines.size(); i++) {
                offer.addHistory(lines.getString(i));
            }
        }
        return offer;
    }
}
