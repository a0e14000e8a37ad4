// Stand-in for the host mod's (SLR) guild team: a named list of roster hunter ids with auto-raid settings.
package net.solocraft.guild;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class GuildTeam {
    public UUID id;
    public String name;
    public List<UUID> memberIds = new ArrayList<>();
    public boolean autoRaidEnabled;
    public int autoRaidMaxRank = 1;

    public GuildTeam(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean hasHunter(UUID hunterId) {
        return memberIds.contains(hunterId);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name == null ? "" : name);
        ListTag members = new ListTag();
        for (UUID memberId : memberIds) {
            CompoundTag member = new CompoundTag();
            member.putUUID("id", memberId);
            members.add(member);
        }
        tag.put("memberIds", members);
        tag.putBoolean("autoRaidEnabled", autoRaidEnabled);
        tag.putInt("autoRaidMaxRank", autoRaidMaxRank);
        return tag;
    }

    static GuildTeam load(CompoundTag tag) {
        GuildTeam team = new GuildTeam(tag.getUUID("id"), tag.getString("name"));
        ListTag members = tag.getList("memberIds", Tag.TAG_COMPOUND);
        for (int i = 0; i < members.size(); i++) team.memberIds.add(members.getCompound(i).getUUID("id"));
        team.autoRaidEnabled = tag.getBoolean("autoRaidEnabled");
        team.autoRaidMaxRank = tag.getInt("autoRaidMaxRank");
        return team;
    }
}
