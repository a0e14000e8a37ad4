// Stand-in for the host mod's (SLR) guild roster entry: a plain record of a hunter's id, name, rank, class and status.
package net.solocraft.guild;

import java.util.Locale;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class GuildHunter {
    public UUID id;
    public String name;
    public String rank;
    public String hunterClass;
    public String status = "idle";

    public GuildHunter(UUID id, String name, String rank, String hunterClass) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.hunterClass = hunterClass;
    }

    /** 1..6 for the current rank letter E..S; anything else counts as E. */
    public int rankScore() {
        String letter = rank == null ? "E" : rank.trim().toUpperCase(Locale.ROOT);
        return switch (letter) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name == null ? "" : name);
        tag.putString("rank", rank == null ? "E" : rank);
        tag.putString("hunterClass", hunterClass == null ? "" : hunterClass);
        tag.putString("status", status == null ? "" : status);
        return tag;
    }

    static GuildHunter load(CompoundTag tag) {
        GuildHunter hunter = new GuildHunter(tag.getUUID("id"), tag.getString("name"), tag.getString("rank"), tag.getString("hunterClass"));
        hunter.status = tag.getString("status");
        return hunter;
    }
}
