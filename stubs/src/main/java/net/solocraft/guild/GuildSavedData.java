// Stand-in for the host mod's (SLR) guild store: one instance per world, kept in the overworld's saved data
// whatever level is passed; hands out the live guilds and saves them all to NBT when marked dirty.
package net.solocraft.guild;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class GuildSavedData extends SavedData {
    public static final String DATA_NAME = "sololeveling_guilds";

    private final Map<UUID, GuildData> guilds = new LinkedHashMap<>();

    public static GuildSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GuildSavedData::new, GuildSavedData::load), DATA_NAME);
    }

    /** The live guilds, in a list of their own so callers may create or delete guilds while iterating. */
    public Collection<GuildData> allGuilds() {
        return new ArrayList<>(guilds.values());
    }

    public GuildData getGuild(UUID guildId) {
        return guildId == null ? null : guilds.get(guildId);
    }

    /** The guild the player owns or is a member of, or null. */
    public GuildData getGuildForPlayer(UUID playerId) {
        if (playerId == null) return null;
        for (GuildData guild : guilds.values()) {
            if (playerId.equals(guild.ownerUUID)) return guild;
        }
        for (GuildData guild : guilds.values()) {
            for (GuildMemberPermissions member : guild.memberPermissions) {
                if (playerId.equals(member.playerUUID)) return guild;
            }
        }
        return null;
    }

    public GuildData getGuildByOwner(UUID ownerUUID) {
        if (ownerUUID == null) return null;
        for (GuildData guild : guilds.values()) {
            if (ownerUUID.equals(guild.ownerUUID)) return guild;
        }
        return null;
    }

    /** Creates and registers a new guild, or returns null when the name is already used (ignoring case). */
    public GuildData createGuild(String name, UUID ownerUUID, String ownerName) {
        if (name == null || name.isBlank()) return null;
        for (GuildData guild : guilds.values()) {
            if (guild.name != null && guild.name.trim().equalsIgnoreCase(name.trim())) return null;
        }
        GuildData guild = new GuildData(UUID.randomUUID(), name, ownerUUID, ownerName);
        guilds.put(guild.id, guild);
        setDirty();
        return guild;
    }

    public boolean deleteGuild(UUID guildId) {
        if (guildId == null || guilds.remove(guildId) == null) return false;
        setDirty();
        return true;
    }

    /** Every guild, best first: higher level, then more xp, then more clears. */
    public List<GuildData> getLeaderboard() {
        List<GuildData> ranked = new ArrayList<>(guilds.values());
        ranked.sort(Comparator.comparingInt((GuildData guild) -> guild.level)
                .thenComparingLong(guild -> guild.xp)
                .thenComparingInt(guild -> guild.totalClears)
                .reversed());
        return ranked;
    }

    public void markDirty() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GuildData guild : guilds.values()) list.add(guild.save(registries));
        tag.put("guilds", list);
        return tag;
    }

    public static GuildSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        GuildSavedData data = new GuildSavedData();
        ListTag list = tag.getList("guilds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            GuildData guild = GuildData.load(list.getCompound(i), registries);
            data.guilds.put(guild.id, guild);
        }
        return data;
    }
}
