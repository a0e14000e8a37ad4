/*
 * Tracks one request for help from a player's guild to a responding guild and team. It holds the
 * ranks asked for and faced, the fee, the location, timing in ticks, injuries and deaths, the
 * status, and the hunters and entities tied to the request. It is stored as an NBT compound: save
 * writes most fields as they are, while load applies the defaults and lower bounds. The two UUID
 * lists are final, so callers change them in place, and load fills the lists of a fresh instance.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class GuildSupportRequest {
    public UUID id = UUID.randomUUID();
    public UUID requesterPlayerId;
    public UUID requesterGuildId;
    public String requesterGuildName = "";
    public UUID responderGuildId;
    public String responderGuildName = "";
    public UUID responderTeamId;
    public String responderTeamName = "";
    public String requestType = "SUPPORT";
    public int requestedRank = 1;
    public int threatRank = 1;
    public boolean external;
    public boolean paidSRank;
    public long fee;
    public String dimension = "minecraft:overworld";
    public double x;
    public double y;
    public double z;
    public long createdTick;
    public long expiresTick;
    public long finishedTick;
    public int injuries;
    public int deaths;
    public String status = "ACTIVE";
    public final List<UUID> hunterIds = new ArrayList<>();
    public final List<UUID> entityIds = new ArrayList<>();

    /** A non-positive expiry tick means the request never expires. */
    public boolean active(final long now) {
        // Expiry is exclusive: with an expiresTick of 1000, the request is active at tick 999 but
        // not at tick 1000, provided the status is still ACTIVE.
        return "ACTIVE".equals(status) && (expiresTick <= 0L || now < expiresTick);
    }
    public String shortId() { return id.toString().replace("-", "").substring(0, 8); }

    /**
     * Ranks, the fee and every tick except finishedTick are written unclamped, and their bounds
     * are applied only on load. Null names fall back to empty, and a null type, dimension or
     * status falls back to its field default.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if(requesterPlayerId != null) tag.putUUID("requesterPlayerId", requesterPlayerId);
        if(requesterGuildId != null) tag.putUUID("requesterGuildId", requesterGuildId);
        tag.putString("requesterGuildName", requesterGuildName == null ? "" : requesterGuildName);
        if(responderGuildId != null) tag.putUUID("responderGuildId", responderGuildId);
        tag.putString("responderGuildName", responderGuildName == null ? "" : responderGuildName);
        if(responderTeamId != null) tag.putUUID("responderTeamId", responderTeamId);
        tag.putString("responderTeamName", responderTeamName == null ? "" : responderTeamName);
        tag.putString("requestType", requestType == null ? "SUPPORT" : requestType);
        tag.putInt("requestedRank", requestedRank);
        tag.putInt("threatRank", threatRank);
        tag.putBoolean("external", external);
        tag.putBoolean("paidSRank", paidSRank);
        tag.putLong("fee", fee);
        tag.putString("dimension", dimension == null ? "minecraft:overworld" : dimension);
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putLong("createdTick", createdTick);
        tag.putLong("expiresTick", expiresTick);
        tag.putLong("finishedTick", Math.max(0L, finishedTick));
        tag.putInt("injuries", Math.max(0, injuries));
        tag.putInt("deaths", Math.max(0, deaths));
        tag.putString("status", status == null ? "ACTIVE" : status);
        // Each UUID is wrapped in its own compound under the key id, which is the shape load
        // expects when it reads the list as compound entries.
        final net.minecraft.nbt.ListTag hunters = new net.minecraft.nbt.ListTag();
        for(final UUID value : hunterIds) {
            final CompoundTag item = new CompoundTag();
            item.putUUID("id", value);
            hunters.add(item);
        }
        tag.put("hunterIds", hunters);
        final net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        for(final UUID value : entityIds) {
            final CompoundTag item = new CompoundTag();
            item.putUUID("id", value);
            entities.add(item);
        }
        tag.put("entityIds", entities);
        return tag;
    }
    /**
     * Ranks are raised to at least 1 and the fee to at least 0, so a stored requestedRank of 0
     * loads as 1. A tag with no status and no expiry loads as an ACTIVE request that never
     * expires.
     */
    public static GuildSupportRequest load(final CompoundTag tag) {
        final GuildSupportRequest r = new GuildSupportRequest();
        if(tag.hasUUID("id")) r.id = tag.getUUID("id");
        if(tag.hasUUID("requesterPlayerId")) r.requesterPlayerId = tag.getUUID("requesterPlayerId");
        if(tag.hasUUID("requesterGuildId")) r.requesterGuildId = tag.getUUID("requesterGuildId");
        r.requesterGuildName = tag.getString("requesterGuildName");
        if(tag.hasUUID("responderGuildId")) r.responderGuildId = tag.getUUID("responderGuildId");
        r.responderGuildName = tag.getString("responderGuildName");
        if(tag.hasUUID("responderTeamId")) r.responderTeamId = tag.getUUID("responderTeamId");
        r.responderTeamName = tag.getString("responderTeamName");
        r.requestType = tag.getString("requestType");
        // A blank type, dimension or status is replaced with its default, not only a missing one,
        // unlike the two names, which may load as empty.
        if(r.requestType.isBlank()) r.requestType = "SUPPORT";
        r.requestedRank = Math.max(1, tag.getInt("requestedRank"));
        r.threatRank = Math.max(1, tag.getInt("threatRank"));
        r.external = tag.getBoolean("external");
        r.paidSRank = tag.getBoolean("paidSRank");
        r.fee = Math.max(0L, tag.getLong("fee"));
        r.dimension = tag.getString("dimension");
        if(r.dimension.isBlank()) r.dimension = "minecraft:overworld";
        r.x = tag.getDouble("x");
        r.y = tag.getDouble("y");
        r.z = tag.getDouble("z");
        r.createdTick = tag.getLong("createdTick");
        r.expiresTick = tag.getLong("expiresTick");
        // When these keys are absent the values read as zero, and any stored value below zero is
        // raised to zero.
        r.finishedTick = tag.contains("finishedTick") ? Math.max(0L, tag.getLong("finishedTick")) : 0L;
        r.injuries = tag.contains("injuries") ? Math.max(0, tag.getInt("injuries")) : 0;
        r.deaths = tag.contains("deaths") ? Math.max(0, tag.getInt("deaths")) : 0;
        r.status = tag.getString("status");
        if(r.status.isBlank()) r.status = "ACTIVE";
        // Type 9 is a list tag and 10 a compound tag, so a hunterIds key of any other type is
        // ignored. Compound entries without an id UUID are skipped.
        if(tag.contains("hunterIds", 9)) {
            final net.minecraft.nbt.ListTag hunters = tag.getList("hunterIds", 10);
            for(int i = 0; i < hunters.size(); i++) if(hunters.getCompound(i).hasUUID("id"))
                r.hunterIds.add(hunters.getCompound(i).getUUID("id"));
        }
        if(tag.contains("entityIds", 9)) {
            final net.minecraft.nbt.ListTag entities = tag.getList("entityIds", 10);
            for(int i = 0; i < entities.size(); i++) if(entities.getCompound(i).hasUUID("id"))
                r.entityIds.add(entities.getCompound(i).getUUID("id"));
        }
        return r;
    }
}
