// Stand-in for Minecraft's server-side player: joins through the server's PlayerList, keeps the chat messages
// it receives (each also printed as "[chat] <text>"), has an op permission level and a game mode.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<Component> chatMessages = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int permissionLevel;
    private GameType gameType = GameType.SURVIVAL;

    /** A player standing at the level's spawn; it joins the server through getPlayerList().placeNewPlayer. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
        BlockPos spawn = level.getSharedSpawnPos();
        moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    /** Full health at the level's spawn; PlayerList.respawn calls it. */
    public void respawn() {
        resetDeath();
        BlockPos spawn = serverLevel().getSharedSpawnPos();
        moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    // ---- chat ----

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * Receives a message; overlay messages go to the action bar. Both are kept, and shown by the connected client
     * (or printed when none is connected).
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        chatMessages.add(message);
        if (!PacketDistributor.deliverChat(this, message, overlay)) System.out.println("[chat] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Every message this player received, oldest first. */
    public List<Component> getChatMessages() { return Collections.unmodifiableList(chatMessages); }

    // ---- permissions and game mode ----

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }

    /**
     * gameType never changes from SURVIVAL here, so this is always false; Minecraft checks the
     * player's current game mode.
     */
    @Override
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
}
