package com.welrebex.huntersociety.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.solocraft.entity.HunterEntity;
import net.solocraft.entity.PortalEntity;
import net.solocraft.network.SololevelingModVariables;

/**
 * Does the host's part, and no more: starts the stand-in server in the working directory (the run folder), loads
 * the mod through the stand-in loader, joins one op player with its local client, then plays the lines read from
 * standard input until it ends. Chat is printed by the stand-ins as it arrives ("[client chat] ...").
 * The README gives the one command that builds and starts it, with the stubs jar as the mixin agent.
 */
public final class ExampleHost {
    private static final String USAGE = "Lines: /<command> | tick <n> | give <item id> | use | useon <x> <y> <z>"
            + " | key <hub|alliance|enter|backspace|escape> | click <x> <y> | type <text> | chat <text> | screen <file.png>"
            + " | hunter <E|D|C|B|A|S> <level> <gold> | sneak <on|off> | interact <gate|hunter> | hit hunter | clear";
    private static final String RANKS = "EDCBAS";
    /** The keys an open screen reads, by name, with their GLFW codes. */
    private static final Map<String, Integer> SCREEN_KEYS = Map.of("enter", InputConstants.KEY_RETURN,
            "backspace", InputConstants.KEY_BACKSPACE, "escape", InputConstants.KEY_ESCAPE);

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        // The run folder is the working directory, so the world and any other files land wherever
        // the host is started.
        Path runDir = Path.of("").toAbsolutePath();
        ModLoader.loadMods(runDir);
        MinecraftServer server = new MinecraftServer(runDir, 20_260_101L);
        server.startServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("player:Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        // Level 2 is the vanilla permission level needed for cheat commands such as /give and /tp.
        player.setPermissionLevel(2);
        // The player is placed in the player list before the client starts for him.
        server.getPlayerList().placeNewPlayer(player);
        Minecraft client = Minecraft.start(player);
        System.out.println("[example] Dev joined " + runDir + ". " + USAGE);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The screen last reported; only a change is printed after each line.
        Screen shown = client.screen;
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // The line is already stripped, so words[0] is never empty and is the keyword.
            String[] words = line.split("\\s+");
            try {
                // The whole line, slash included, goes to the dispatcher as if typed in chat.
                if (line.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                } else if (words[0].equals("tick") && words.length == 2) {
                    // A count of zero or below runs no tick. Each round ticks the server, then the
                    // client.
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        server.tickServer();
                        client.tick();
                    }
                } else if (words[0].equals("give") && words.length == 2) {
                    // tryParse gives null for a malformed id, which is reported like an unknown
                    // item.
                    ResourceLocation id = ResourceLocation.tryParse(words[1]);
                    Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
                    if (item == null) System.out.println("[example] No item " + words[1]);
                    else player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                } else if (words[0].equals("use") && words.length == 1) {
                    System.out.println("[use] " + player.gameMode.useItem(player, player.serverLevel(),
                            player.getMainHandItem(), InteractionHand.MAIN_HAND));
                } else if (words[0].equals("useon") && words.length == 4) {
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    System.out.println("[useon] " + player.gameMode.useItemOn(player, player.serverLevel(),
                            player.getMainHandItem(), InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos)));
                } else if (words[0].equals("key") && words.length == 2 && SCREEN_KEYS.containsKey(words[1])) {
                    client.pressKey(SCREEN_KEYS.get(words[1]));
                } else if (words[0].equals("key") && words.length == 2) {
                    // Presses the key bound to the mod's mapping whose name ends in that word; the client reads
                    // it on its next tick.
                    KeyMapping mapping = ModLoader.keyMappings().stream()
                            .filter(key -> List.of(key.getName().substring(key.getName().lastIndexOf('.') + 1).split("_")).contains(words[1]))
                            .findFirst().orElse(null);
                    if (mapping == null) System.out.println("[example] No key mapping " + words[1]);
                    else {
                        client.pressKey(mapping.getKey().getValue());
                        client.tick();
                    }
                } else if (words[0].equals("click") && words.length == 3) {
                    System.out.println("[click] " + (client.click(Integer.parseInt(words[1]), Integer.parseInt(words[2])) ? "taken" : "not taken"));
                } else if (words[0].equals("type") && words.length >= 2) {
                    // Everything after the first five characters is typed, so spacing inside the
                    // text is kept as written.
                    client.type(line.substring("type ".length()));
                } else if (words[0].equals("chat") && words.length >= 2) {
                    // Dev clicks that part of the latest chat message holding it; a run-command click runs as his command.
                    String text = line.substring("chat ".length());
                    // One-element holder, so the recursive search can hand the found click event
                    // back.
                    ClickEvent[] click = new ClickEvent[1];
                    List<Component> messages = client.getChatMessages();
                    // Messages are searched newest first, and the first one holding the part wins.
                    // A part without a click event is found but does nothing.
                    int i = messages.size() - 1;
                    while (i >= 0 && !findPart(messages.get(i), text, null, click)) i--;
                    if (i < 0) System.out.println("[example] No chat message has a part \"" + text + "\"");
                    // Run-command is the stand-in's only click action.
                    else if (click[0] != null) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), click[0].getValue());
                } else if (words[0].equals("hunter") && words.length == 4 && words[1].length() == 1 && RANKS.contains(words[1])) {
                    // The host registers Dev as a Hunter of that rank and level, and its wallet holds the gold.
                    SololevelingModVariables.PlayerVariables vars = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElseThrow();
                    vars.Player = true;
                    // Rank letters E to S map to 1 to 6; "C" gives 3.
                    vars.HunterRank = RANKS.indexOf(words[1]) + 1;
                    vars.Level = Integer.parseInt(words[2]);
                    vars.golds = Double.parseDouble(words[3]);
                    // Synced once, after all four fields are set, so the client gets them
                    // together.
                    vars.syncPlayerVariables(player);
                } else if (words[0].equals("sneak") && words.length == 2 && List.of("on", "off").contains(words[1])) {
                    player.setShiftKeyDown(words[1].equals("on"));
                } else if (words[0].equals("interact") && words.length == 2 && List.of("gate", "hunter").contains(words[1])) {
                    Entity target = nearest(player, words[1].equals("gate") ? PortalEntity.class : HunterEntity.class);
                    if (target == null) System.out.println("[example] No " + words[1] + " in the world");
                    else System.out.println("[interact] " + player.gameMode.interactOn(target, InteractionHand.MAIN_HAND));
                } else if (words[0].equals("hit") && words.length == 2 && words[1].equals("hunter")) {
                    Entity target = nearest(player, HunterEntity.class);
                    if (target == null) System.out.println("[example] No hunter in the world");
                    else {
                        // Dev turns to face it, then swings.
                        player.setYRot((float) Math.toDegrees(Math.atan2(player.getX() - target.getX(), target.getZ() - player.getZ())));
                        player.attack(target);
                        System.out.println("[hit] " + target.getName().getString());
                    }
                } else if (words[0].equals("clear") && words.length == 1) {
                    // The boss of Dev's dungeon falls: the host clears the gate and brings Dev back out beside it.
                    if (!PortalEntity.bossDefeated(player)) System.out.println("[example] Dev is in no gate's dungeon");
                    else System.out.println("[clear] Dev is back at " + player.blockPosition().toShortString());
                } else if (words[0].equals("screen") && words.length == 2) {
                    client.writeScreenPng(runDir.resolve(words[1]));
                    System.out.println("[screen] wrote " + runDir.resolve(words[1]));
                } else {
                    System.out.println("[example] " + USAGE);
                }
            } catch (NumberFormatException notANumber) {
                System.out.println("[example] Not a number in: " + line);
            }
            // Compared by identity, so a new screen of the same class still counts as a change.
            if (client.screen != shown) {
                shown = client.screen;
                System.out.println("[screen] " + (shown == null ? "closed"
                        : shown.getClass().getSimpleName() + " \"" + shown.getTitle().getString() + "\""));
            }
        }

        // The client stops before the server.
        client.stop();
        server.stopServer();
        System.out.println("[example] Stopped; the world is saved in " + runDir.resolve("world"));
    }

    /**
     * True when the component or one of its siblings is a part with that text; the part's click event (its own, else
     * the one it inherits from the component holding it) is put in clicked[0].
     */
    private static boolean findPart(Component component, String text, ClickEvent inherited, ClickEvent[] clicked) {
        // A part's own click event wins over the inherited one and is passed down to its siblings
        // in turn.
        ClickEvent click = component.getStyle().getClickEvent() != null ? component.getStyle().getClickEvent() : inherited;
        // Only this component's own contents are compared, not the text joined with its siblings.
        if (component.getContentsString().equals(text)) {
            clicked[0] = click;
            return true;
        }
        for (Component sibling : component.getSiblings()) {
            if (findPart(sibling, text, click, clicked)) return true;
        }
        return false;
    }

    /** The entity of the class nearest to the player in its level, or null when there is none. */
    private static Entity nearest(ServerPlayer player, Class<? extends Entity> type) {
        Entity found = null;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            // Removed entities are skipped. Squared distances are compared, and a tie keeps the
            // entity found first.
            if (type.isInstance(entity) && !entity.isRemoved()
                    && (found == null || player.distanceToSqr(entity) < player.distanceToSqr(found))) found = entity;
        }
        return found;
    }
}
