package com.welrebex.huntersociety;

import com.mojang.authlib.GameProfile;
import com.welrebex.huntersociety.client.GateEntryScreen;
import com.welrebex.huntersociety.client.HunterSocietyHubScreen;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.network.SololevelingModVariables;

/**
 * Does the host's part for a test, as the game does: loads the mods once per JVM through the stand-in loader, starts
 * a stand-in server in a run folder (which posts the start-up events), and joins one op player.
 */
public final class GameHarness implements AutoCloseable {
    public final MinecraftServer server;
    public final ServerPlayer player;
    private Minecraft client;
    private int chatRead;

    private GameHarness(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Mods load before the server is built so they receive the start-up events it posts; the fixed
     * seed gives the same world every run.
     */
    public static GameHarness start(Path runDir) {
        ModLoader.loadMods(runDir);
        MinecraftServer server = new MinecraftServer(runDir, 20_260_101L);
        server.startServer();
        ServerPlayer player = join(server, "Dev");
        // Level 2 makes the player an op, as the harness's "/hs admin" commands run as this
        // player.
        player.setPermissionLevel(2);
        return new GameHarness(server, player);
    }

    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(("player:" + name).getBytes()), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Connects the local client for the player, as single player does. */
    public Minecraft client() {
        // The client connects on first use only; tick drives it only after that.
        if (client == null) client = Minecraft.start(player);
        return client;
    }

    /** The snapshot tag the open Hunter Society screen (hub or gate entry) shows; null when none is open. */
    public CompoundTag screenSnapshot() {
        Screen screen = client().screen;
        // Returns null for any other screen as well as for none.
        if (!(screen instanceof GateEntryScreen) && !(screen instanceof HunterSocietyHubScreen)) return null;
        try {
            // getDeclaredField looks only at the concrete class, so a screen without its own
            // "snapshot" field throws IllegalStateException.
            Field field = screen.getClass().getDeclaredField("snapshot");
            field.setAccessible(true);
            return (CompoundTag) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a command as the player types it; returns the command's result (0 on failure). */
    public int command(String line) {
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** The chat lines the player received since the last call. */
    public List<String> chat() {
        List<Component> all = player.getChatMessages();
        List<String> lines = new ArrayList<>();
        // chatRead is a cursor: with 5 messages the first call returns 5; after 2 more the next
        // call returns only those 2.
        for (int i = chatRead; i < all.size(); i++) lines.add(all.get(i).getString());
        chatRead = all.size();
        return lines;
    }

    public String chatText() {
        // This consumes lines like chat(), so the lines it returns are not returned again.
        return String.join("\n", chat());
    }

    /** Runs n server ticks, and n client ticks when the client is connected. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            if (client != null) client.tick();
        }
    }

    public HunterSocietySavedData society() {
        return HunterSocietySavedData.get(server.overworld());
    }

    public GuildSavedData guilds() {
        return GuildSavedData.get(server.overworld());
    }

    public SololevelingModVariables.PlayerVariables vars(ServerPlayer target) {
        // Throws when the player has no variables capability attached.
        return target.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElseThrow();
    }

    /** Makes the player a registered hunter of the given rank (1 = E .. 6 = S) with gold. */
    public void hunter(ServerPlayer target, int rank, int level, double gold) {
        SololevelingModVariables.PlayerVariables vars = vars(target);
        vars.Player = true;
        vars.HunterRank = rank;
        vars.Level = level;
        vars.golds = gold;
    }

    /** Builds every NPC guild now, as /hs admin bootstrap does. */
    public void bootstrap() {
        NpcGuildBootstrap.ensureNpcGuildsNow(server);
    }

    /** Founds a guild for the player through the mod (the player is made an A-rank hunter who keeps gold after the fee). */
    public GuildData foundGuild(ServerPlayer owner, String name, double goldAfterFee) {
        // Rank 5 is A; the fee is added on top, so goldAfterFee 100 starts the owner at 100 +
        // CREATE_FEE.
        hunter(owner, 5, 40, goldAfterFee + PlayerGuildMembership.CREATE_FEE);
        PlayerGuildMembership.ActionResult result = PlayerGuildMembership.createGuild(owner, name, server);
        // A refused founding fails the test with the mod's own message.
        if (!result.success()) throw new IllegalStateException(result.message());
        return guilds().getGuildForPlayer(owner.getUUID());
    }

    /** Puts an unaffiliated, non-canonical Society hunter on the guild's roster, as a signed contract does. */
    public SocietyHunterProfile sign(GuildData guild) {
        HunterSocietySavedData society = society();
        for (SocietyHunterProfile hunter : society.allHunterProfiles()) {
            // The first profile in iteration order that is independent, not canonical and
            // available is taken.
            if (!hunter.isIndependent() || hunter.canonical || !hunter.isAvailable()) continue;
            guild.hunters.add(new GuildHunter(hunter.hunterId, hunter.name, hunter.rank, hunter.hunterClass));
            hunter.joinGuild(guild.id, society.getSimulationCycle());
            // The changed profile is written back through putHunterProfile after joinGuild.
            society.putHunterProfile(hunter);
            return hunter;
        }
        throw new IllegalStateException("no unaffiliated hunter left");
    }

    /** The entities of the class in the overworld that are not removed. */
    public <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : server.overworld().getAllEntities()) {
            // Removed entities are skipped so hunters that already left do not count.
            if (type.isInstance(entity) && !entity.isRemoved()) found.add(type.cast(entity));
        }
        return found;
    }

    /** Materializes a society hunter next to the player with "/hs admin presence spawn [name]" and returns it. */
    public HunterEntity materialize(String name) {
        List<HunterEntity> before = entities(HunterEntity.class);
        // strip() drops the trailing space when the name is empty, giving the bare command; a 0
        // result throws with the chat text so the reason shows.
        if (command(("/hs admin presence spawn " + name).strip()) == 0) throw new IllegalStateException(chatText());
        List<HunterEntity> after = entities(HunterEntity.class);
        // Only entities the command added remain; get(0) throws IndexOutOfBoundsException if none
        // appeared.
        after.removeAll(before);
        return after.get(0);
    }

    /** Materializes the first society hunter by name that matches, has a name of its own and may appear now. */
    public HunterEntity materialize(Predicate<SocietyHunterProfile> which) {
        // Duplicates are kept so that frequency below can count shared names.
        List<String> names = society().allHunterProfiles().stream().map(profile -> profile.name).toList();
        // Only unique names qualify, since spawning goes by name and a shared name could bring out
        // another profile; min by name keeps the choice stable.
        SocietyHunterProfile chosen = society().allHunterProfiles().stream()
                .filter(which).filter(HunterPresenceManager::canMaterialize)
                .filter(profile -> Collections.frequency(names, profile.name) == 1)
                .min(Comparator.comparing(profile -> profile.name)).orElseThrow();
        return materialize(chosen.name);
    }

    /** Draws the screen as a frame does and returns the text it drew, in order, without formatting codes. */
    public static List<String> drawnText(Screen screen) {
        List<String> text = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height) {
            @Override
            public int drawString(Font font, String line, int x, int y, int color, boolean dropShadow) {
                // "§." removes the section sign with its code character, so "§aRank" records as
                // "Rank"; null lines are not recorded.
                if (line != null) text.add(line.replaceAll("§.", ""));
                return super.drawString(font, line, x, y, color, dropShadow);
            }

            @Override
            public int drawString(Font font, Component line, int x, int y, int color, boolean dropShadow) {
                if (line != null) text.add(line.getString().replaceAll("§.", ""));
                return super.drawString(font, line, x, y, color, dropShadow);
            }
        };
        screen.render(graphics, 0, 0, 0.0F);
        return text;
    }

    @Override
    public void close() {
        if (client != null) client.stop();
        // The server is stopped only if still running, so close also works after a test stopped
        // it.
        if (server.isRunning()) server.stopServer();
    }
}
