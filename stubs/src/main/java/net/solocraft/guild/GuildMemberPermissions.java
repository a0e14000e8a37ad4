// Stand-in for the host mod's (SLR) guild member entry: a player in the guild and the computer tabs they may open.
package net.solocraft.guild;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class GuildMemberPermissions {
    public UUID playerUUID;
    public String playerName;
    public boolean canOpen = true;
    public boolean tabOverview = true;
    public boolean tabRoster = true;
    public boolean tabTeams;
    public boolean tabDungeons;
    public boolean tabStorage;
    public boolean tabBuffs;
    public boolean tabLeaderboard = true;

    public GuildMemberPermissions(UUID playerUUID, String playerName) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("playerUUID", playerUUID);
        tag.putString("playerName", playerName == null ? "" : playerName);
        tag.putBoolean("canOpen", canOpen);
        tag.putBoolean("tabOverview", tabOverview);
        tag.putBoolean("tabRoster", tabRoster);
        tag.putBoolean("tabTeams", tabTeams);
        tag.putBoolean("tabDungeons", tabDungeons);
        tag.putBoolean("tabStorage", tabStorage);
        tag.putBoolean("tabBuffs", tabBuffs);
        tag.putBoolean("tabLeaderboard", tabLeaderboard);
        return tag;
    }

    static GuildMemberPermissions load(CompoundTag tag) {
        GuildMemberPermissions permissions = new GuildMemberPermissions(tag.getUUID("playerUUID"), tag.getString("playerName"));
        permissions.canOpen = tag.getBoolean("canOpen");
        permissions.tabOverview = tag.getBoolean("tabOverview");
        permissions.tabRoster = tag.getBoolean("tabRoster");
        permissions.tabTeams = tag.getBoolean("tabTeams");
        permissions.tabDungeons = tag.getBoolean("tabDungeons");
        permissions.tabStorage = tag.getBoolean("tabStorage");
        permissions.tabBuffs = tag.getBoolean("tabBuffs");
        permissions.tabLeaderboard = tag.getBoolean("tabLeaderboard");
        return permissions;
    }
}
