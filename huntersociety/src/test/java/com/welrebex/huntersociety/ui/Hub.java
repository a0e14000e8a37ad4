package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.client.HunterSocietyClient;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.registry.HunterSocietyItems;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solocraft.guild.GuildData;

/** Drives the hub from the connected client as the hub screen does, and reads the snapshot the client received. */
final class Hub {
    private Hub() {
    }

    /** The last hub snapshot the client received (HunterSocietyClient keeps it in a private field). */
    static CompoundTag last() {
        try {
            // The test depends on this field name: if the field is renamed, last() throws
            // IllegalStateException.
            Field field = HunterSocietyClient.class.getDeclaredField("lastSnapshot");
            field.setAccessible(true);
            // The field is static, hence get(null). The result is null until a snapshot arrives.
            return (CompoundTag) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void giveTablet(ServerPlayer player) {
        player.getInventory().add(new ItemStack((Item) HunterSocietyItems.HUNTER_TABLET.get()));
    }

    /** Takes every tablet out of the player's inventory. */
    static void takeTablets(ServerPlayer player) {
        // Every slot is scanned, so no tablet is left in any part of the inventory.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is((Item) HunterSocietyItems.HUNTER_TABLET.get())) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    /** Connects the client, gives a tablet and opens the hub as the H key does. */
    static CompoundTag openTablet(GameHarness game) {
        // The client connects first, because the open request and every later request go out
        // through it.
        game.client();
        giveTablet(game.player);
        HunterSocietyNetwork.requestTabletOpen();
        return last();
    }

    static CompoundTag request(String tab) {
        // Page 1 and an empty search, as when a tab is first opened.
        HunterSocietyNetwork.request(tab, 1, "");
        return last();
    }

    static CompoundTag request(String tab, String search) {
        HunterSocietyNetwork.request(tab, 1, search);
        return last();
    }

    /** Sends an action from a tab as the screen's act(...) does and returns the snapshot that came back. */
    static CompoundTag act(String tab, String action, String target, long amount, String extra) {
        HunterSocietyNetwork.action(action, target, amount, extra, tab, 1, "");
        return last();
    }

    static String feedback(String tab, String action, String target, long amount, String extra) {
        return act(tab, action, target, amount, extra).getString("feedback");
    }

    /** Makes the player a registered hunter with gold and registers a guild through the create_guild tab. */
    static CompoundTag createGuild(GameHarness game, String name) {
        // 200,000 gold covers the 50.0k registration fee.
        game.hunter(game.player, 4, 40, 200_000);
        openTablet(game);
        // Create_guild follows only from the Guild Master path, so that path is chosen first.
        act("path", "CHOOSE_GUILD_MASTER", "", 0, "");
        return act("create_guild", "CREATE_GUILD", name, 0, "");
    }

    /** A second online player joins the player's guild: invited from the management tab (COMPUTER), accepted on the overview. */
    static ServerPlayer invitePlayer(GameHarness game, String name) {
        ServerPlayer other = GameHarness.join(game.server, name);
        game.hunter(other, 2, 10, 0);
        // The invite is sent from the current player's session, and the acceptance runs in the new
        // player's own session.
        act("management", "INVITE_PLAYER", name, 0, "");
        as(other, () -> act("overview", "ACCEPT_GUILD_INVITE", "", 0, ""));
        return other;
    }

    /** Forces n hunters of other guilds into the player's own guild from the debug tab; returns their keys. */
    static List<String> forceJoin(int n) {
        return forceJoin(n, "");
    }

    /** As forceJoin(n), taking only hunters whose rank letter is in ranks (all when empty). */
    static List<String> forceJoin(int n, String ranks) {
        List<String> keys = new ArrayList<>();
        ListTag rows = list(view(request("debug")), "hunterRows");
        // Stops once n keys are taken. Fewer than n come back if the debug rows run out.
        for (int i = 0; i < rows.size() && keys.size() < n; i++) {
            CompoundTag row = rows.getCompound(i);
            // Skips hunters already in the player's guild, dead hunters and hunters with no guild.
            if (row.getBoolean("ownGuild") || row.getBoolean("dead") || row.getString("guild").isEmpty()) continue;
            // Matches by substring: ranks "AB" takes rank A and rank B hunters.
            if (!ranks.isEmpty() && !ranks.contains(row.getString("rank"))) continue;
            act("debug", "DEBUG_FORCE_JOIN_MY_GUILD", row.getString("key"), 0, "");
            keys.add(row.getString("key"));
        }
        return keys;
    }

    /** The id of the guild with that name. */
    static UUID guildId(GameHarness game, String name) {
        for (GuildData guild : game.guilds().allGuilds()) {
            if (name.equals(guild.name)) return guild.id;
        }
        throw new AssertionError("no guild " + name);
    }

    /** Places a guild computer next to the player and uses it, as a player does; returns its position. */
    static BlockPos placeAndUseComputer(GameHarness game) {
        ServerPlayer player = game.player;
        player.teleportTo(0.5, 64, 3.5);
        // The click hits the top face of (0,63,0), so the computer is placed at (0,64,0), three
        // blocks from the player at z 3.5.
        BlockPos ground = new BlockPos(0, 63, 0);
        // The computer is put into the selected hotbar slot 8, which is the main hand.
        player.getInventory().selected = 8;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((Item) HunterSocietyItems.GUILD_COMPUTER.get()));
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, ground));
        BlockPos computer = ground.above();
        // A second use on the placed block opens the hub on it.
        useComputer(player, computer);
        return computer;
    }

    /** The player stands next to the guild computer and uses it. */
    static void useComputer(ServerPlayer player, BlockPos computer) {
        // Stands three blocks off along z, well inside the 8-block range that HubAccessTest
        // checks.
        player.teleportTo(computer.getX() + 0.5, computer.getY(), computer.getZ() + 3.5);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(computer.getX() + 0.5, computer.getY() + 1, computer.getZ() + 0.5), Direction.UP, computer));
    }

    /** Runs hub requests as another player: the local client connects as that player (with a tablet), then back. */
    static void as(ServerPlayer other, Runnable requests) {
        // The currently connected player is kept so the client can reconnect as them afterwards.
        ServerPlayer back = PacketDistributor.connectedPlayer();
        Minecraft.start(other);
        // A tablet is given only if missing, so repeated calls don't pile tablets up.
        if (!HunterSocietyAccessManager.hasTablet(other)) giveTablet(other);
        // Opening the hub starts the other player's session, which actions need.
        HunterSocietyNetwork.requestTabletOpen();
        requests.run();
        Minecraft.start(back);
    }

    static CompoundTag view(CompoundTag snapshot) {
        return snapshot.getCompound("view");
    }

    static ListTag list(CompoundTag tag, String key) {
        // Only compound entries are read. getList gives an empty list when the key is missing or
        // holds another type.
        return tag.getList(key, Tag.TAG_COMPOUND);
    }
}
