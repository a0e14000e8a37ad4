/*
 * Defines and registers the custom packets that connect the client's Hunter Society hub, gate
 * entry, HQ planner and combat relation screens to the server. Client code calls the static
 * senders to push short string and number payloads to the server. The server handlers resolve the
 * sending ServerPlayer, check the access mode through HunterSocietyAccessManager, and reply with
 * or push CompoundTag snapshots. Client-bound handlers hand each tag, by reflection, to a static
 * receive method of a client class. Each payload record pairs a namespaced type with a codec whose
 * write and read order and string caps must match.
 */
package com.welrebex.huntersociety.network;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.combat.HunterCombatRelationManager;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;
import com.welrebex.huntersociety.ui.HunterSocietyHubService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds no state: every handler and sender is static and works only from its arguments and the
 * managers it calls, so packets of different kinds can be handled in any order.
 */
public final class HunterSocietyNetwork {
    private HunterSocietyNetwork() {
    }

    /**
     * Binds each payload type to its codec and handler under protocol version "1". Types
     * registered with playToServer are handled only when they arrive at the server, and types
     * registered with playToClient only when they arrive at the client. Both sides must register
     * the same set of types for these packets to be accepted.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(HubOpenRequestPayload.TYPE, HubOpenRequestPayload.STREAM_CODEC,
                HunterSocietyNetwork::handleOpenRequest);
        registrar.playToServer(HubRequestPayload.TYPE, HubRequestPayload.STREAM_CODEC, HunterSocietyNetwork::handleRequest);
        registrar.playToServer(HubActionPayload.TYPE, HubActionPayload.STREAM_CODEC, HunterSocietyNetwork::handleAction);
        registrar.playToClient(HubOpenDataPayload.TYPE, HubOpenDataPayload.STREAM_CODEC, HunterSocietyNetwork::handleOpenData);
        registrar.playToClient(HubDataPayload.TYPE, HubDataPayload.STREAM_CODEC, HunterSocietyNetwork::handleData);

        registrar.playToServer(GateEntryActionPayload.TYPE, GateEntryActionPayload.STREAM_CODEC, HunterSocietyNetwork::handleGateEntryAction);
        registrar.playToClient(GateEntryDataPayload.TYPE, GateEntryDataPayload.STREAM_CODEC, HunterSocietyNetwork::handleGateEntryData);
        registrar.playToClient(PlannerDataPayload.TYPE, PlannerDataPayload.STREAM_CODEC, HunterSocietyNetwork::handlePlannerData);

        registrar.playToServer(CombatControlPayload.TYPE, CombatControlPayload.STREAM_CODEC, HunterSocietyNetwork::handleCombatControl);
        registrar.playToClient(CombatRelationDataPayload.TYPE, CombatRelationDataPayload.STREAM_CODEC, HunterSocietyNetwork::handleCombatRelationData);
    }

    /**
     * Opens the hub only for a tablet request. The source must equal "TABLET" ignoring case, so
     * "tablet" passes and "HQ" does not. Because || short-circuits, openTablet is called only for
     * a tablet source. The tablet-required message is sent both when the source differs and when
     * openTablet returns false.
     */
    private static void handleOpenRequest(HubOpenRequestPayload payload, IPayloadContext context) {
        // A payload whose context player is not a ServerPlayer is dropped silently; every
        // server-bound handler starts with this same guard.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        if (!"TABLET".equalsIgnoreCase(payload.source())
                || !HunterSocietyAccessManager.openTablet(player, "Portable Hunter Network connected.")) {
            player.sendSystemMessage(Component.translatable("message.hunter_society.tablet.required"));
        }
    }

    /**
     * Answers a tab or page request with a fresh snapshot built for the player's current access
     * mode, with empty feedback. When the mode is "NONE", the reply is a closing tag instead, so
     * the client gets a closeHub flag rather than hub data.
     */
    private static void handleRequest(HubRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        String accessMode = HunterSocietyAccessManager.currentMode(player);
        if ("NONE".equals(accessMode)) {
            context.reply(new HubDataPayload(closedSnapshot("Hunter Society session closed: access device unavailable.")));
            return;
        }

        // Tab, page and search come straight from the decoded payload and are limited only by the
        // codec's caps of 32 and 96 characters.
        CompoundTag snapshot = HunterSocietyHubService.buildSnapshot(player, payload.tab(), payload.page(),
                payload.search(), "", accessMode);
        context.reply(new HubDataPayload(snapshot));
    }

    /**
     * Runs one hub action and replies with the result. Every action from a server player gets
     * exactly one HubDataPayload reply: a closing tag if access is missing before or after the
     * action, otherwise the updated snapshot carrying the action's feedback.
     */
    private static void handleAction(HubActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        String accessMode = HunterSocietyAccessManager.currentMode(player);
        if ("NONE".equals(accessMode)) {
            context.reply(new HubDataPayload(closedSnapshot("Hunter Society session closed: access device unavailable.")));
            return;
        }

        String feedback = HunterSocietyHubService.performAction(player, payload, accessMode);
        // The mode is read again because the action itself may have changed it; without this step
        // a snapshot would be built for access that has just ended. Blank feedback such as ""
        // becomes the generic close text; any other feedback is shown as is.
        accessMode = HunterSocietyAccessManager.currentMode(player);
        if ("NONE".equals(accessMode)) {
            context.reply(new HubDataPayload(closedSnapshot(feedback.isBlank() ? "Hunter Society session closed." : feedback)));
            return;
        }

        CompoundTag snapshot = HunterSocietyHubService.buildSnapshot(player, payload.tab(), payload.page(),
                payload.search(), feedback, accessMode);
        context.reply(new HubDataPayload(snapshot));
    }

    /**
     * Each client-bound handler returns at once outside the client distribution. It then looks up
     * the client class by name and calls its static receive method reflectively, so this class
     * refers to no client type directly. A missing class or method is logged, and the packet is
     * dropped.
     */
    private static void handleOpenData(HubOpenDataPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        try {
            Class<?> client = Class.forName("com.welrebex.huntersociety.client.HunterSocietyClient");
            client.getMethod("receiveHubOpen", CompoundTag.class).invoke(null, payload.data());
        } catch (ReflectiveOperationException exception) {
            HunterSociety.LOGGER.error("Failed to open the Hunter Society Hub on the client", exception);
        }
    }

    /**
     * Follows the same reflective path but calls receiveSnapshot; this payload carries the replies
     * to requests and actions, while HubOpenDataPayload carries only the first open.
     */
    private static void handleData(HubDataPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        try {
            Class<?> client = Class.forName("com.welrebex.huntersociety.client.HunterSocietyClient");
            client.getMethod("receiveSnapshot", CompoundTag.class).invoke(null, payload.data());
        } catch (ReflectiveOperationException exception) {
            HunterSociety.LOGGER.error("Failed to deliver Hunter Society Hub data to the client", exception);
        }
    }

    /**
     * Gate key and action go to the manager unchanged, limited only by the codec's 64-character
     * caps.
     */
    private static void handleGateEntryAction(GateEntryActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        GateEntryManager.handleAction(player, payload.gateKey(), payload.action());
    }

    /**
     * The close tag built by closeGateEntry also reaches receiveGateEntry along this path.
     */
    private static void handleGateEntryData(GateEntryDataPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            Class<?> client = Class.forName("com.welrebex.huntersociety.client.HunterSocietyClient");
            client.getMethod("receiveGateEntry", CompoundTag.class).invoke(null, payload.data());
        } catch (ReflectiveOperationException exception) {
            HunterSociety.LOGGER.error("Failed to deliver Hunter Society Gate Entry data to the client", exception);
        }
    }

    /**
     * Delivers planner tags, pushed by sendPlannerData, to receivePlannerSnapshot.
     */
    private static void handlePlannerData(PlannerDataPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            Class<?> client = Class.forName("com.welrebex.huntersociety.client.HunterSocietyClient");
            client.getMethod("receivePlannerSnapshot", CompoundTag.class).invoke(null, payload.data());
        } catch (ReflectiveOperationException exception) {
            HunterSociety.LOGGER.error("Failed to deliver Hunter Society HQ Planner data to the client", exception);
        }
    }

    /**
     * Only the action TOGGLE_ALLIANCE_MODE, in any letter case, has an effect; any other string is
     * ignored and gets no reply.
     */
    private static void handleCombatControl(CombatControlPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if ("TOGGLE_ALLIANCE_MODE".equalsIgnoreCase(payload.action())) {
            HunterCombatRelationManager.toggleAllianceMode(player);
        }
    }

    /**
     * Delivers combat relation tags, pushed by sendCombatRelations, to receiveCombatRelations.
     */
    private static void handleCombatRelationData(CombatRelationDataPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            Class<?> client = Class.forName("com.welrebex.huntersociety.client.HunterSocietyClient");
            client.getMethod("receiveCombatRelations", CompoundTag.class).invoke(null, payload.data());
        } catch (ReflectiveOperationException exception) {
            HunterSociety.LOGGER.error("Failed to deliver Hunter Society combat relation data to the client", exception);
        }
    }

    /**
     * Pushes the first hub snapshot, always for the overview tab, page 1, with an empty search.
     * Null feedback becomes "". Later requests and actions are answered with HubDataPayload rather
     * than this open payload.
     */
    public static void sendHubOpen(ServerPlayer player, String accessMode, String feedback) {
        if (player == null) {
            return;
        }
        CompoundTag snapshot = HunterSocietyHubService.buildSnapshot(player, "overview", 1, "",
                feedback == null ? "" : feedback, accessMode);
        PacketDistributor.sendToPlayer(player, new HubOpenDataPayload(snapshot));
    }

    /**
     * A null player makes this a no-op. Null data is replaced by an empty tag because the codec
     * writes the tag as given; the planner and combat senders below follow the same rule.
     */
    public static void sendGateEntry(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new GateEntryDataPayload(data == null ? new CompoundTag() : data));
    }

    public static void sendPlannerData(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new PlannerDataPayload(data == null ? new CompoundTag() : data));
    }

    public static void sendCombatRelations(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new CombatRelationDataPayload(data == null ? new CompoundTag() : data));
    }

    /**
     * Client-side sender with a fixed action string that handleCombatControl matches on the
     * server.
     */
    public static void toggleAllianceMode() {
        PacketDistributor.sendToServer(new CombatControlPayload("TOGGLE_ALLIANCE_MODE"));
    }

    /**
     * Sends a gate entry tag holding only close=true, which the client receives through
     * receiveGateEntry.
     */
    public static void closeGateEntry(ServerPlayer player) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("close", true);
        sendGateEntry(player, data);
    }

    /**
     * Null arguments become "" before sending; a gate key or action over 64 characters fails to
     * encode.
     */
    public static void gateAction(String gateKey, String action) {
        PacketDistributor.sendToServer(new GateEntryActionPayload(gateKey == null ? "" : gateKey,
                action == null ? "" : action));
    }

    public static void requestTabletOpen() {
        PacketDistributor.sendToServer(new HubOpenRequestPayload("TABLET"));
    }

    /**
     * Only search is defaulted; tab and page are sent as passed.
     */
    public static void request(String tab, int page, String search) {
        PacketDistributor.sendToServer(new HubRequestPayload(tab, page, search == null ? "" : search));
    }

    /**
     * Normalises arguments before sending. For example, amount -5 becomes 0, page 0 becomes 1, a
     * null tab becomes "overview", and other nulls become "".
     */
    public static void action(String action, String target, long amount, String extra, String tab, int page, String search) {
        PacketDistributor.sendToServer(new HubActionPayload(action == null ? "" : action, target == null ? "" : target,
                Math.max(0L, amount), extra == null ? "" : extra, tab == null ? "overview" : tab,
                Math.max(1, page), search == null ? "" : search));
    }

    /**
     * Builds the minimal tag sent when a session ends: closeHub is true and feedback holds the
     * text, with null replaced by "".
     */
    private static CompoundTag closedSnapshot(String feedback) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("closeHub", true);
        tag.putString("feedback", feedback == null ? "" : feedback);
        return tag;
    }

    /**
     * Carries the request source from client to server. The 16-character cap applies on both write
     * and read, so a longer source fails to encode.
     */
    public record HubOpenRequestPayload(String source) implements CustomPacketPayload {
        public static final Type<HubOpenRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "hub_open_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, HubOpenRequestPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeUtf(payload.source, 16),
                buf -> new HubOpenRequestPayload(buf.readUtf(16))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record HubRequestPayload(String tab, int page, String search) implements CustomPacketPayload {
        public static final Type<HubRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "hub_request"));

        /**
         * Writes tab, page and search in that order, and the reader consumes them in the same
         * order. Page is sent as a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HubRequestPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> {
                    buf.writeUtf(payload.tab, 32);
                    buf.writeVarInt(payload.page);
                    buf.writeUtf(payload.search, 96);
                },
                buf -> new HubRequestPayload(buf.readUtf(32), buf.readVarInt(), buf.readUtf(96))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record HubActionPayload(String action, String target, long amount, String extra, String tab, int page,
                                   String search) implements CustomPacketPayload {
        public static final Type<HubActionPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "hub_action"));

        /**
         * The seven fields are written and read in one fixed order; reordering either side alone
         * would misparse every later field. Amount travels as a VarLong, so the non-negative
         * values produced by action() stay short when they are small.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HubActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> {
                    buf.writeUtf(payload.action, 48);
                    buf.writeUtf(payload.target, 128);
                    buf.writeVarLong(payload.amount);
                    buf.writeUtf(payload.extra, 128);
                    buf.writeUtf(payload.tab, 32);
                    buf.writeVarInt(payload.page);
                    buf.writeUtf(payload.search, 96);
                },
                buf -> new HubActionPayload(buf.readUtf(48), buf.readUtf(128), buf.readVarLong(),
                        buf.readUtf(128), buf.readUtf(32), buf.readVarInt(), buf.readUtf(96))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client hub open snapshot, decoded by receiveHubOpen on the client.
     */
    public record HubOpenDataPayload(CompoundTag data) implements CustomPacketPayload {
        public static final Type<HubOpenDataPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "hub_open_data"));

        public static final StreamCodec<RegistryFriendlyByteBuf, HubOpenDataPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeNbt(payload.data),
                buf -> {
                    // readNbt can yield null, so an empty tag is substituted; client handlers
                    // therefore always receive a non-null tag. The other tag payloads below do the
                    // same.
                    CompoundTag tag = buf.readNbt();
                    return new HubOpenDataPayload(tag == null ? new CompoundTag() : tag);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client hub snapshot used for replies to requests and actions, including closing
     * tags.
     */
    public record HubDataPayload(CompoundTag data) implements CustomPacketPayload {
        public static final Type<HubDataPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "hub_data"));

        public static final StreamCodec<RegistryFriendlyByteBuf, HubDataPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeNbt(payload.data),
                buf -> {
                    CompoundTag tag = buf.readNbt();
                    return new HubDataPayload(tag == null ? new CompoundTag() : tag);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }


    /**
     * Carries a gate key and action string from client to server for GateEntryManager.
     */
    public record GateEntryActionPayload(String gateKey, String action) implements CustomPacketPayload {
        public static final Type<GateEntryActionPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "gate_entry_action"));

        public static final StreamCodec<RegistryFriendlyByteBuf, GateEntryActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> {
                    // Gate keys longer than 64 characters cannot be sent; actions are capped at
                    // 64, room for "invite:<uuid>" (43).
                    buf.writeUtf(payload.gateKey, 64);
                    buf.writeUtf(payload.action, 64);
                },
                buf -> new GateEntryActionPayload(buf.readUtf(64), buf.readUtf(64))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client gate entry tag; it may be an empty tag or a close flag.
     */
    public record GateEntryDataPayload(CompoundTag data) implements CustomPacketPayload {
        public static final Type<GateEntryDataPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "gate_entry_data"));

        public static final StreamCodec<RegistryFriendlyByteBuf, GateEntryDataPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeNbt(payload.data),
                buf -> {
                    CompoundTag tag = buf.readNbt();
                    return new GateEntryDataPayload(tag == null ? new CompoundTag() : tag);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client HQ planner tag, registered under the path hq_planner_data.
     */
    public record PlannerDataPayload(CompoundTag data) implements CustomPacketPayload {
        public static final Type<PlannerDataPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "hq_planner_data"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PlannerDataPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeNbt(payload.data),
                buf -> {
                    CompoundTag tag = buf.readNbt();
                    return new PlannerDataPayload(tag == null ? new CompoundTag() : tag);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }


    /**
     * Carries a combat control action capped at 32 characters; TOGGLE_ALLIANCE_MODE, at 20
     * characters, fits.
     */
    public record CombatControlPayload(String action) implements CustomPacketPayload {
        public static final Type<CombatControlPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "combat_control"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CombatControlPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeUtf(payload.action, 32),
                buf -> new CombatControlPayload(buf.readUtf(32))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client combat relation tag for receiveCombatRelations.
     */
    public record CombatRelationDataPayload(CompoundTag data) implements CustomPacketPayload {
        public static final Type<CombatRelationDataPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hunter_society", "combat_relation_data"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CombatRelationDataPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeNbt(payload.data),
                buf -> {
                    CompoundTag tag = buf.readNbt();
                    return new CombatRelationDataPayload(tag == null ? new CompoundTag() : tag);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
