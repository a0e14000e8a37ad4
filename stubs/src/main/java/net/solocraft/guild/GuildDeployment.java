// Stand-in for the host mod's (SLR) guild deployment: a team sent to a gate until a game time, for an xp reward.
package net.solocraft.guild;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class GuildDeployment {
    private static final String[] RANK_LABELS = {"E", "D", "C", "B", "A", "S"};

    public UUID id;
    public UUID teamId;
    public String teamName;
    public String gateLabel;
    public int gateRank;
    public String gateEntityUUID;
    public long endGameTime;
    public long xpReward;

    public GuildDeployment(UUID id, UUID teamId, String teamName, String gateLabel, int gateRank,
                           String gateEntityUUID, long endGameTime, long xpReward) {
        this.id = id;
        this.teamId = teamId;
        this.teamName = teamName;
        this.gateLabel = gateLabel;
        this.gateRank = gateRank;
        this.gateEntityUUID = gateEntityUUID;
        this.endGameTime = endGameTime;
        this.xpReward = xpReward;
    }

    public long ticksRemaining(long gameTime) {
        return endGameTime - gameTime;
    }

    /** How long a raid on a gate of this rank (1..6) takes: two minutes per rank step. */
    public static long durationTicks(int rank) {
        return 2400L * clamp(rank);
    }

    /** Guild xp for clearing a gate of this rank (1..6). */
    public static long xpForRank(int rank) {
        int safe = clamp(rank);
        return 100L * safe * safe;
    }

    /** "E".."S" for ranks 1..6; out-of-range ranks are clamped. */
    public static String rankLabel(int rank) {
        return RANK_LABELS[clamp(rank) - 1];
    }

    private static int clamp(int rank) {
        return Math.max(1, Math.min(6, rank));
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("teamId", teamId);
        tag.putString("teamName", teamName == null ? "" : teamName);
        tag.putString("gateLabel", gateLabel == null ? "" : gateLabel);
        tag.putInt("gateRank", gateRank);
        tag.putString("gateEntityUUID", gateEntityUUID == null ? "" : gateEntityUUID);
        tag.putLong("endGameTime", endGameTime);
        tag.putLong("xpReward", xpReward);
        return tag;
    }

    static GuildDeployment load(CompoundTag tag) {
        return new GuildDeployment(tag.getUUID("id"), tag.getUUID("teamId"), tag.getString("teamName"),
                tag.getString("gateLabel"), tag.getInt("gateRank"), tag.getString("gateEntityUUID"),
                tag.getLong("endGameTime"), tag.getLong("xpReward"));
    }
}
