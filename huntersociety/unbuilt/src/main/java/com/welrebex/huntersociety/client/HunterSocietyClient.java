/*
 * Client side of the mod. It registers the H and G key mappings, stores hub snapshots passed to
 * the receive methods, and opens or refreshes HunterSocietyHubScreen and GateEntryScreen from
 * them. It also colours nearby hunter names by combat relation: receiveCombatRelations fills
 * COMBAT_RELATIONS, which name colouring reads on arrival, before every hunter render and on every
 * tenth client tick. Game-bus handlers also hide some invisible hunters, hand planner drawing to
 * HeadquartersPlannerRenderer and pass system chat through HunterSocietyChatFormatter.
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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffects;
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
     * Registered in registerKeys and drained in clientTick; both mappings share one controls
     * category.
     */
    public static final KeyMapping OPEN_HUB = new KeyMapping(
            "key.hunter_society.open_hub",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_H,
            HUNTER_CONTROLS_CATEGORY);

    public static final KeyMapping ALLIANCE_MODE = new KeyMapping(
            "key.hunter_society.alliance_mode",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            HUNTER_CONTROLS_CATEGORY);

    /**
     * Holds the latest hub snapshot, replaced wholesale on each receive rather than merged.
     * Screens are always handed their own copy, so their edits never change this one.
     */
    private static CompoundTag lastSnapshot = new CompoundTag();
    /**
     * Maps entity UUID to relation state: 1 colours a name green, 2 red, and any other or absent
     * entry white.
     */
    private static final Map<UUID, Byte> COMBAT_RELATIONS = new HashMap<>();
    private static boolean allianceModeActive;
    private static int relationColorTickCounter;

    private HunterSocietyClient() {
    }

    /**
     * Only sends a request; the hub screen is created solely by receiveHubOpen. Without a player
     * or a connection the call does nothing.
     */
    public static void openHub() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        HunterSocietyNetwork.requestTabletOpen();
    }

    public static void receiveHubOpen(CompoundTag snapshot) {
        // A null snapshot is stored as an empty tag, and a non-null one is copied, so later
        // changes by the sender do not reach the stored state.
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
        // A closeHub flag closes only a hub screen, shows any non-blank feedback, translated, on
        // the action bar, and skips the refresh. Otherwise an open hub screen gets a copy, and
        // with no hub open the snapshot is only stored.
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
        if (minecraft.screen instanceof HunterSocietyHubScreen screen) {
            screen.applySnapshot(lastSnapshot.copy());
        }
    }

    public static void receivePlannerSnapshot(CompoundTag snapshot) {
        HeadquartersPlannerRenderer.updateSnapshot(snapshot);
    }

    public static void receiveCombatRelations(CompoundTag snapshot) {
        // Cleared first, so hunters missing from the new list fall back to white. A null snapshot,
        // or one without a relations list, returns before the immediate recolour, so old colours
        // stay until the next periodic pass.
        COMBAT_RELATIONS.clear();
        if (snapshot == null) {
            allianceModeActive = false;
            return;
        }
        allianceModeActive = snapshot.getBoolean("allianceMode");
        if (!snapshot.contains("relations", net.minecraft.nbt.Tag.TAG_LIST)) {
            return;
        }
        ListTag list = snapshot.getList("relations", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Rows without an entityId are skipped; a repeated id keeps the last row's state.
            if (row.hasUUID("entityId")) {
                COMBAT_RELATIONS.put(row.getUUID("entityId"), row.getByte("state"));
            }
        }
        // Recolours at once instead of waiting up to ten ticks for clientTick.
        applyHunterRelationNameColors(Minecraft.getInstance());
    }

    public static void receiveGateEntry(CompoundTag snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        CompoundTag data = snapshot == null ? new CompoundTag() : snapshot.copy();
        // close shuts only a gate entry screen. Otherwise an open gate entry screen is updated in
        // place, or a new one is opened.
        if (data.getBoolean("close")) {
            if (minecraft.screen instanceof GateEntryScreen) {
                minecraft.setScreen(null);
            }
            return;
        }
        if (minecraft.screen instanceof GateEntryScreen screen) {
            screen.applySnapshot(data);
        } else {
            minecraft.setScreen(new GateEntryScreen(data));
        }
    }

    private static void applyHunterRelationNameColors(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return;
        }
        // inflate grows the box by 128 blocks on every axis, so only live hunters within that
        // region around the player are recoloured.
        AABB area = minecraft.player.getBoundingBox().inflate(128.0D);
        for (HunterEntity hunter : minecraft.level.getEntitiesOfClass(HunterEntity.class, area, e -> e.isAlive())) {
            applyHunterRelationNameColor(hunter);
        }
    }

    private static void applyHunterRelationNameColor(HunterEntity hunter) {
        if (hunter == null || hunter.getCustomName() == null) {
            return;
        }
        byte state = COMBAT_RELATIONS.getOrDefault(hunter.getUUID(), (byte) 0);
        ChatFormatting color = state == 1
                ? ChatFormatting.GREEN
                : state == 2 ? ChatFormatting.RED : ChatFormatting.WHITE;
        MutableComponent current = hunter.getCustomName().copy();
        // Skips the write when the name already has the wanted colour, so repeated passes do not
        // reset it every frame. Example: state 2 on a name already red returns here, while a name
        // with no colour is always restyled.
        Integer existingColor = current.getStyle().getColor() == null ? null : current.getStyle().getColor().getValue();
        int wantedColor = color.getColor() == null ? 0xFFFFFF : color.getColor();
        if (existingColor != null && existingColor == wantedColor) {
            return;
        }
        // Only the colour of the copied style changes; the text and other style stay. The new name
        // is set on the client-side entity.
        current.setStyle(current.getStyle().withColor(color));
        hunter.setCustomName(current);
    }

    public static boolean allianceModeActive() {
        return allianceModeActive;
    }

    /**
     * Mod-bus handlers, registered only on the client, for key registration and for the extra skin
     * layer on the hunter renderer.
     */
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
            HunterRenderer renderer = event.getRenderer(SololevelingModEntities.HUNTER.get());
            // No layer is added when no renderer is found for the hunter type.
            if (renderer != null) {
                renderer.addLayer(new HunterSocietySkinOuterLayer(renderer, event.getEntityModels()));
            }
        }
    }

    @EventBusSubscriber(modid = "hunter_society", value = Dist.CLIENT)
    public static final class GameBusEvents {
        private GameBusEvents() {
        }

        @SubscribeEvent
        public static void hideStealthedSocietyHunter(RenderLivingEvent.Pre<?, ?> event) {
            if (event.getEntity() instanceof HunterEntity hunter) {
                // Recolouring runs before every hunter render, even when rendering is then left to
                // SLRAddition or cancelled.
                applyHunterRelationNameColor(hunter);
            }
            // When SLRAddition handles stealth presentation, leave rendering to it.
            if (SLRAdditionCompat.ownsStealthPresentation()) {
                return;
            }
            // Cancelling the pre-render event skips the whole hunter, layers and name included.
            // This happens only for invisible hunters with a non-blank synced skin key.
            if (event.getEntity() instanceof HunterEntity hunter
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
            // Action-bar messages pass through untouched, and a null from rewrite keeps the
            // original message.
            if (event == null || event.isOverlay()) {
                return;
            }
            Component replacement = HunterSocietyChatFormatter.rewrite(event.getMessage());
            if (replacement != null) {
                event.setMessage(replacement);
            }
        }

        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            // Each while loop drains every queued press. Presses made with a screen open or with
            // no player are consumed and dropped, not kept for later.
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
            // Recolours nearby names every tenth tick, about twice a second at 20 ticks per
            // second. The counter also runs with no player, in which case the pass returns early.
            if (++relationColorTickCounter >= 10) {
                relationColorTickCounter = 0;
                applyHunterRelationNameColors(minecraft);
            }
        }
    }
}
