// Stand-in for the host mod's (SLR) guild computer block entity: writes the data its screen opens with, the top
// 10 guilds of the leaderboard with the player's own guild marked.
package net.solocraft.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

public class GuildComputerBlockEntity extends BlockEntity {
    public GuildComputerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Rows of (name, level, clears, own guild) for GuildComputerMenu, best guild first. */
    public void writeScreenOpeningData(ServerPlayer player, RegistryFriendlyByteBuf buf) {
        GuildSavedData data = GuildSavedData.get(player.serverLevel());
        GuildData own = data.getGuildForPlayer(player.getUUID());
        List<GuildData> board = data.getLeaderboard();
        int count = Math.min(10, board.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            GuildData guild = board.get(i);
            buf.writeUtf(guild.name == null ? "" : guild.name);
            buf.writeVarInt(guild.level);
            buf.writeVarInt(guild.totalClears);
            buf.writeByte(own != null && own.id.equals(guild.id) ? 1 : 0);
        }
    }
}
