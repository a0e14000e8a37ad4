// Stand-in for the host mod's (SLR) guild computer menu: the guild leaderboard rows read from the screen-opening
// data that GuildComputerBlockEntity.writeScreenOpeningData wrote.
package net.solocraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class GuildComputerMenu {
    public final int containerId;
    public List<LeaderboardEntry> leaderboard = new ArrayList<>();

    public GuildComputerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this.containerId = containerId;
        int count = extraData.readVarInt();
        for (int i = 0; i < count; i++) {
            leaderboard.add(new LeaderboardEntry(extraData.readUtf(), extraData.readVarInt(), extraData.readVarInt(), extraData.readByte() != 0));
        }
    }

    public record LeaderboardEntry(String name, int level, int clears, boolean isOwnGuild) {
    }
}
