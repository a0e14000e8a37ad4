// Stand-in for the host mod's (SLR) guild ticking: ends deployments whose time is up, as a successful clear.
package net.solocraft.guild;

import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class GuildTickHandler {
    private GuildTickHandler() {
    }

    /**
     * Every deployment whose end time has passed is removed: its team's "deployed" hunters go back to "idle", the
     * guild gains the xp reward (levelling up to 10) and a clear, and the gate is marked cleared.
     */
    public static void resolveDueDeployments(MinecraftServer server, ServerLevel overworld, GuildSavedData data) {
        long now = overworld.getGameTime();
        boolean changed = false;
        for (GuildData guild : data.allGuilds()) {
            for (GuildDeployment deployment : new ArrayList<>(guild.deployments)) {
                if (deployment.ticksRemaining(now) > 0) continue;
                guild.deployments.remove(deployment);
                GuildTeam team = guild.getTeam(deployment.teamId);
                if (team != null) {
                    for (UUID memberId : team.memberIds) {
                        GuildHunter hunter = guild.getHunter(memberId);
                        if (hunter != null && "deployed".equalsIgnoreCase(hunter.status)) hunter.status = "idle";
                    }
                }
                guild.xp += Math.max(0L, deployment.xpReward);
                while (guild.level < 10 && guild.xp >= GuildData.xpForLevel(guild.level)) {
                    guild.xp -= GuildData.xpForLevel(guild.level);
                    guild.level++;
                }
                guild.totalClears++;
                if (deployment.gateEntityUUID != null && !deployment.gateEntityUUID.isBlank()) {
                    GuildGateHelper.markGateCleared(overworld, deployment.gateEntityUUID);
                }
                changed = true;
            }
        }
        if (changed) data.markDirty();
    }
}
