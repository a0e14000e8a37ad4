// Stand-in for the Minecraft client, in the same JVM as the stand-in server (as in single player).
// start(serverPlayer) joins: a LocalPlayer with the server player's UUID and name in a ClientLevel of its
// dimension; tick() mirrors the server (level clock, player position and hands), ticks the open screen and posts
// ClientTickEvent.Post. The window is 854x480 pixels at GUI scale 2, so screens are laid out in 427x240 GUI
// units; all input coordinates are GUI units. render() draws the HUD event and the open screen into a new
// 854x480 GuiGraphics image (writeScreenPng writes it). click/scroll/type/pressKey are the mouse and keyboard:
// with a screen open they go to it, otherwise a key press clicks the key mappings bound to it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    /**
     * tick() leaves this alone; Minecraft's tick recomputes it from what the crosshair points at.
     */
    public HitResult hitResult;
    private final Window window = new Window(854, 480, 2);
    private final LanguageManager languageManager = new LanguageManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Camera camera = new Camera();
    private SoundManager soundManager = new SoundManager();
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private final List<Component> chatMessages = new ArrayList<>();
    private int mouseX;
    private int mouseY;

    private Minecraft() {
    }

    /** The one client; before start() it has no player, level or connection. */
    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Joins the server player's world, dropping any earlier client state (screen, queued key presses, sounds). */
    public static Minecraft start(ServerPlayer serverPlayer) {
        INSTANCE.stop();
        INSTANCE.serverPlayer = serverPlayer;
        INSTANCE.level = new ClientLevel(serverPlayer.level().dimension());
        INSTANCE.player = new LocalPlayer(INSTANCE.level, serverPlayer.getGameProfile());
        INSTANCE.level.addFreshEntity(INSTANCE.player);
        INSTANCE.connection = new ClientPacketListener();
        PacketDistributor.connectClient(serverPlayer, () -> INSTANCE.player, INSTANCE::receiveSystemMessage);
        INSTANCE.syncFromServer();
        return INSTANCE;
    }

    /**
     * Leaves the world: closes the screen and forgets the player, level and connection. The game keeps ticking
     * on the title screen, so one client tick runs with no player.
     */
    public void stop() {
        setScreen(null);
        KeyMapping.releaseAll();
        serverPlayer = null;
        player = null;
        level = null;
        hitResult = null;
        connection = null;
        PacketDistributor.disconnectClient();
        soundManager = new SoundManager();
        chatMessages.clear();
        tick();
    }

    public Window getWindow() { return window; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    /** The connection to the server, or null when not in a world. */
    public ClientPacketListener getConnection() { return connection; }

    /** Closes the open screen (removed()) and opens the new one at the window's GUI size. */
    public void setScreen(Screen next) {
        // A null screen stays null here; Minecraft opens the title screen instead when no level is
        // loaded.
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One client tick: mirror the server, tick the open screen, post ClientTickEvent.Post. */
    public void tick() {
        syncFromServer();
        if (screen != null) screen.tick();
        // Only Post is posted; NeoForge also posts ClientTickEvent.Pre at the start of each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * A system message from the server: ClientChatReceivedEvent.System may rewrite or cancel it, then the local
     * player shows it (in chat, or above the hotbar for an overlay).
     */
    public void receiveSystemMessage(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
        if (!event.isCanceled() && player != null) player.displayClientMessage(event.getMessage(), overlay);
    }

    /** Adds a message to the client chat (kept, and printed as "[client chat]" or "[client overlay]"). */
    public void showMessage(Component message, boolean overlay) {
        chatMessages.add(message);
        System.out.println((overlay ? "[client overlay] " : "[client chat] ") + message.getString());
    }

    /** Every message shown on this client since it joined, oldest first. */
    public List<Component> getChatMessages() {
        return Collections.unmodifiableList(chatMessages);
    }

    /**
     * Draws a frame into a new image of the window's pixel size: black for the world, the level stage event
     * (3D drawing is a no-op), the HUD event, then the open screen at the last mouse position.
     */
    public GuiGraphics render() {
        syncFromServer();
        GuiGraphics graphics = new GuiGraphics(window.getWidth(), window.getHeight(), window.getGuiScale());
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF000000);
        if (player != null && level != null) {
            camera.setPosition(new Vec3(player.getX(), player.getEyeY(), player.getZ()));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), camera));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        if (screen != null) screen.render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** Renders a frame and writes it to a PNG file. */
    public void writeScreenPng(Path file) {
        render().writePng(file);
    }

    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** A left click (press and release) at GUI coordinates; true when the open screen took it. */
    public boolean click(int x, int y) {
        moveMouse(x, y);
        if (screen == null) return false;
        boolean taken = screen.mouseClicked(x, y, 0);
        if (screen != null) screen.mouseReleased(x, y, 0);
        return taken;
    }

    /** Turns the mouse wheel over the open screen; positive is up. */
    public boolean scroll(int x, int y, double amount) {
        moveMouse(x, y);
        return screen != null && screen.mouseScrolled(x, y, 0.0D, amount);
    }

    /** Types each character into the open screen. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (screen != null) screen.charTyped(c, 0);
        }
    }

    /** A key press: to the open screen if there is one, otherwise to the key mappings bound to the key. */
    public boolean pressKey(int keyCode) {
        if (screen != null) return screen.keyPressed(keyCode, 0, 0);
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        return true;
    }

    /** Mirrors what the server would send: the level clock and dimension, the player's position and hand items. */
    private void syncFromServer() {
        if (serverPlayer == null || player == null) return;
        Level serverLevel = serverPlayer.level();
        if (!serverLevel.dimension().equals(level.dimension())) {
            // A new level gets a new player, as on a dimension change.
            level = new ClientLevel(serverLevel.dimension());
            player = new LocalPlayer(level, serverPlayer.getGameProfile());
            level.addFreshEntity(player);
        }
        level.setGameTime(serverLevel.getGameTime());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setItemInHand(InteractionHand.MAIN_HAND, serverPlayer.getMainHandItem().copy());
        player.setItemInHand(InteractionHand.OFF_HAND, serverPlayer.getOffhandItem().copy());
    }
}
