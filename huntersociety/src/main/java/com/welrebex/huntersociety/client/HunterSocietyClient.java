/*
 * Client-side glue for the mod. It receives CompoundTag snapshots and routes them to the hub
 * screen, the gate-entry screen or the headquarters planner renderer, and it registers two key
 * bindings and an extra render layer on the hunter entity renderer. lastSnapshot keeps the latest
 * hub data. COMBAT_RELATIONS maps entity UUIDs to a relation byte that sets hunter name colours.
 * Names are recoloured when relations arrive, every 10 client ticks, and just before each hunter
 * is rendered. Key presses only call into HunterSocietyNetwork, and screens open only when one of
 * the receive methods is invoked.
 */
package com.welrebex.huntersociety.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.welrebex.huntersociety.client.render.HeadquartersPlannerRenderer;
import com.welrebex.huntersociety.client.render.HunterSocietySkinOuterLayer;
import com.welrebex.huntersociety.compat.SLRAdditionCompat;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.solocraft.client.renderer.HunterRenderer;
import net.solocraft.entity.HunterEntity;
import net.solocraft.init.SololevelingModEntities;

public final class HunterSocietyClient {
    public static final String HUNTER_CONTROLS_CATEGORY = "key.categories.hunter_society";

    /**
     * Defaults to H, and ALLIANCE_MODE below defaults to G. Both are registered in
     * ModBusEvents.registerKeys and polled in GameBusEvents.clientTick.
     */
    public static final KeyMapping OPEN_HUB = new KeyMapping(
        "key.hunter_society.open_hub",
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_H,
        HUNTER_CONTROLS_CATEGORY
    );
    public static final KeyMapping ALLIANCE_MODE = new KeyMapping(
        "key.hunter_society.alliance_mode",
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_G,
        HUNTER_CONTROLS_CATEGORY
    );

    /**
     * Each receive method stores a copy here, and screens are handed a further copy, so changes a
     * screen makes to its tag never reach this field.
     */
    private static CompoundTag lastSnapshot = new CompoundTag();

    /**
     * Byte 1 colours a hunter's name green, byte 2 red, and any other value or a missing entry
     * white. The map is cleared on every receiveCombatRelations call, so hunters left out of a new
     * snapshot turn white on the next colour pass.
     */
    private static final Map<UUID, Byte> COMBAT_RELATIONS = new HashMap<>();
    private static boolean allianceModeActive;
    /**
     * Counts client ticks toward the next 10-tick recolour pass in clientTick.
     */
    private static int relationColorTickCounter;

    private HunterSocietyClient() {
    }

    /**
     * Does nothing unless a player and a connection exist. No screen is opened here; the hub
     * screen appears only when receiveHubOpen runs.
     */
    public static void openHub() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }

        HunterSocietyNetwork.requestTabletOpen();
    }

    public static void receiveHubOpen(CompoundTag snapshot) {
        // A null snapshot is stored as an empty tag, so later getBoolean/getString reads return
        // their defaults. The snapshot is stored even when there is no player and no screen is
        // opened.
        lastSnapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        minecraft.setScreen(new HunterSocietyHubScreen(lastSnapshot.copy()));
    }

    public static void receiveSnapshot(CompoundTag snapshot) {
        lastSnapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
        Minecraft minecraft = Minecraft.getInstance();
        // When closeHub is set, only a hub screen is closed. A non-blank feedback key is
        // translated and shown with the overlay flag true, and the snapshot is not applied to any
        // screen.
        if (lastSnapshot.getBoolean("closeHub")) {
            if (minecraft.screen instanceof HunterSocietyHubScreen) {
                minecraft.setScreen(null);
            }
            String feedback = lastSnapshot.getString("feedback");
            if (minecraft.player != null && feedback != null && !feedback.isBlank()) {
                minecraft.player.displayClientMessage(Component.literal("[Hunter Society] " + HunterSocietyUiText.tr(feedback)), true);
            }
            return;
        }

        // Update only the currently open Hunter Society screen.
        if (minecraft.screen instanceof HunterSocietyHubScreen hub) {
            hub.applySnapshot(lastSnapshot.copy());
        }
    }

    public static void receivePlannerSnapshot(CompoundTag snapshot) {
        HeadquartersPlannerRenderer.updateSnapshot(snapshot);
    }

    /**
     * The map is cleared before anything else, so a null snapshot or one without a relations list
     * leaves every hunter white. A null snapshot also switches alliance mode off. Those early
     * returns skip the recolour pass, so names update on the next tick pass or render.
     */
    public static void receiveCombatRelations(CompoundTag snapshot) {
        COMBAT_RELATIONS.clear();
        if (snapshot == null) {
            allianceModeActive = false;
            return;
        }

        allianceModeActive = snapshot.getBoolean("allianceMode");
        if (!snapshot.contains("relations", Tag.TAG_LIST)) {
            return;
        }

        ListTag relations = snapshot.getList("relations", Tag.TAG_COMPOUND);
        for (int i = 0; i < relations.size(); i++) {
            CompoundTag relation = relations.getCompound(i);
            // Entries without an entityId UUID are skipped. A missing state byte reads as 0, which
            // maps to white.
            if (relation.hasUUID("entityId")) {
                COMBAT_RELATIONS.put(relation.getUUID("entityId"), relation.getByte("state"));
            }
        }

        applyHunterRelationNameColors(Minecraft.getInstance());
    }

    /**
     * The close flag closes only a GateEntryScreen. Otherwise an open gate screen is updated in
     * place; if none is open, a new one replaces whatever screen is showing.
     */
    public static void receiveGateEntry(CompoundTag snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        CompoundTag safeSnapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
        if (safeSnapshot.getBoolean("close")) {
            if (minecraft.screen instanceof GateEntryScreen) {
                minecraft.setScreen(null);
            }
            return;
        }

        if (minecraft.screen instanceof GateEntryScreen screen) {
            screen.applySnapshot(safeSnapshot);
        } else {
            minecraft.setScreen(new GateEntryScreen(safeSnapshot));
        }
    }

    private static void applyHunterRelationNameColors(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return;
        }

        // Only living hunters whose positions fall within the player's box grown by 128 blocks on
        // every side are recoloured here. Hunters farther away are recoloured when they pass
        // through the render hook.
        AABB searchBox = minecraft.player.getBoundingBox().inflate(128.0D);
        for (HunterEntity hunter : minecraft.level.getEntitiesOfClass(HunterEntity.class, searchBox, Entity::isAlive)) {
            applyHunterRelationNameColor(hunter);
        }
    }

    /**
     * Only custom-named hunters change. Example: with state 2 the colour is RED; if the name
     * already carries RED's RGB value, the method returns without calling setCustomName, so
     * repeated passes don't rewrite the name.
     */
    private static void applyHunterRelationNameColor(HunterEntity hunter) {
        if (hunter == null || hunter.getCustomName() == null) {
            return;
        }

        byte state = COMBAT_RELATIONS.getOrDefault(hunter.getUUID(), (byte) 0);
        var color = state == 1 ? ChatFormatting.GREEN : (state == 2 ? ChatFormatting.RED : ChatFormatting.WHITE);
        MutableComponent name = hunter.getCustomName().copy();
        // An unstyled name gives null here, so it is always restyled, even when the wanted colour
        // is white.
        Integer existing = name.getStyle().getColor() == null ? null : name.getStyle().getColor().getValue();
        int wanted = color.getColor() == null ? 0xFFFFFF : color.getColor();
        if (existing != null && existing == wanted) {
            return;
        }
        name.setStyle(name.getStyle().withColor(color));
        hunter.setCustomName(name);
    }

    public static boolean allianceModeActive() {
        return allianceModeActive;
    }

    @EventBusSubscriber(modid = "hunter_society", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_HUB);
            event.register(ALLIANCE_MODE);
        }

        @SubscribeEvent
        public static void addHunterSkinLayers(EntityRenderersEvent.AddLayers event) {
            // The layer is added only when the event supplies a renderer for the HUNTER entity
            // type.
            HunterRenderer renderer = event.getRenderer(SololevelingModEntities.HUNTER.get());
            if (renderer != null) {
                renderer.addLayer(new HunterSocietySkinOuterLayer(renderer, event.getEntityModels()));
            }
        }
    }

    @EventBusSubscriber(modid = "hunter_society", value = Dist.CLIENT)
    public static final class GameBusEvents {
        private GameBusEvents() {
        }

        /**
         * Runs before every living entity is rendered. Hunters are recoloured first. Rendering is
         * then cancelled, skipping that hunter this frame, when all four hold: the compat layer
         * does not own stealth presentation, the entity is a hunter, it has invisibility, and it
         * has a non-blank synced skin key.
         */
        @SubscribeEvent
        public static void hideStealthedSocietyHunter(RenderLivingEvent.Pre<?, ?> event) {
            if (event.getEntity() instanceof HunterEntity hunter) {
                applyHunterRelationNameColor(hunter);
            }

            if (!SLRAdditionCompat.ownsStealthPresentation()
                    && event.getEntity() instanceof HunterEntity hunter
                    && hunter.hasEffect(MobEffects.INVISIBILITY)
                    && !HunterAppearanceResolver.syncedSkinKey(hunter).isBlank()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void renderPlanner(RenderLevelStageEvent event) {
            HeadquartersPlannerRenderer.render(event);
        }

        @SubscribeEvent
        public static void renderPlannerHud(RenderGuiEvent.Post event) {
            HeadquartersPlannerRenderer.renderHud(event);
        }

        @SubscribeEvent
        public static void rewriteSystemChat(ClientChatReceivedEvent.System event) {
            // Overlay (action bar) system messages are left untouched. A null rewrite keeps the
            // original message.
            if (event == null || event.isOverlay()) {
                return;
            }

            Component rewritten = HunterSocietyChatFormatter.rewrite(event.getMessage());
            if (rewritten != null) {
                event.setMessage(rewritten);
            }
        }

        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            HunterSocietyTutorialManager.tick(minecraft);
            while (OPEN_HUB.consumeClick()) {
                if (minecraft.player != null && minecraft.screen == null) {
                    openHub();
                }
            }

            while (ALLIANCE_MODE.consumeClick()) {
                if (minecraft.player != null && minecraft.screen == null) {
                    HunterSocietyNetwork.toggleAllianceMode();
                }
            }

            // The counter reaches 10 on every tenth tick and resets to 0, so at the default 20
            // ticks per second names are recoloured twice a second.
            if (++relationColorTickCounter >= 10) {
                relationColorTickCounter = 0;
                applyHunterRelationNameColors(minecraft);
            }
        }
    }
}
