/*
 * Draws the headquarters planner overlay on the client, as world-space outlines of the territory,
 * the rooms and the in-progress selection, plus a HUD legend panel. Both render entry points read
 * one shared static snapshot tag, which updateSnapshot replaces with a copy stamped with the
 * client game time. Nothing is drawn unless a player and a level exist, the planner is in either
 * hand, the snapshot's "active" flag is set, the stamp is at most 30 ticks old and the snapshot's
 * "dimension" matches the current level. Outline and legend colours both come from colorFor, keyed
 * by zone type strings.
 */
package com.welrebex.huntersociety.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.welrebex.huntersociety.registry.HunterSocietyItems;

import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class HeadquartersPlannerRenderer {
    /**
     * A snapshot stamped at game time 1000 is drawn through 1030 and hidden from 1031 until
     * updateSnapshot runs again.
     */
    private static final long SNAPSHOT_TIMEOUT_TICKS = 30L;
    /**
     * This is the distance in blocks from the player's block centre to a zone's centre, compared
     * squared in nearBounds. Rooms use the smaller 176 limit below.
     */
    private static final double TERRITORY_RENDER_DISTANCE = 288.0D;
    private static final double ROOM_RENDER_DISTANCE = 176.0D;
    /**
     * This gives a 0.64-block marker cube centred in the block.
     */
    private static final double MARKER_HALF_SIZE = 0.32D;
    /**
     * Each outline box is grown by this amount on every side so its lines sit just outside the
     * block faces they trace.
     */
    private static final double OUTLINE_EPSILON = 0.003D;
    private static final double OUTLINE_WIDTH = 5.0D;

    /**
     * These are 5-pixel lines with translucent blending and no depth test, so outlines stay
     * visible through terrain. They write colour only, skip culling and draw into the particles
     * target, which matches the AFTER_PARTICLES stage used by render.
     */
    private static final RenderType PLANNER_LINES = RenderType.create(
        "hunter_society_hq_planner_lines",
        DefaultVertexFormat.POSITION_COLOR_NORMAL,
        VertexFormat.Mode.LINES,
        256,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
            .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(OUTLINE_WIDTH)))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderStateShard.NO_CULL)
            .setOutputState(RenderStateShard.PARTICLES_TARGET)
            .createCompositeState(false)
    );

    /**
     * The snapshot is empty until the first update, so getBoolean("active") reads false and
     * nothing is drawn.
     */
    private static CompoundTag snapshot = new CompoundTag();
    /**
     * Long.MIN_VALUE means there is no usable stamp, and it disables both render paths.
     */
    private static long snapshotGameTime = Long.MIN_VALUE;

    private HeadquartersPlannerRenderer() {
    }

    public static void updateSnapshot(CompoundTag data) {
        // A copy is stored so later changes to the caller's tag cannot alter what is drawn.
        // Passing null clears the snapshot.
        snapshot = data == null ? new CompoundTag() : data.copy();
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, the stamp stays unusable and the snapshot is not shown until a
        // later update arrives while a level is present.
        snapshotGameTime = minecraft.level == null ? Long.MIN_VALUE : minecraft.level.getGameTime();
    }

    public static void render(RenderLevelStageEvent event) {
        if (event == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || !holdingPlanner(minecraft) || !snapshot.getBoolean("active")) {
            return;
        }
        // The MIN_VALUE test must come first, because game time minus Long.MIN_VALUE overflows to
        // a negative number that would pass the 30-tick check.
        if (snapshotGameTime == Long.MIN_VALUE || minecraft.level.getGameTime() - snapshotGameTime > SNAPSHOT_TIMEOUT_TICKS) {
            return;
        }
        String currentDimension = minecraft.level.dimension().location().toString();
        if (!currentDimension.equals(snapshot.getString("dimension"))) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(PLANNER_LINES);
        Vec3 cameraPos = camera.getPosition();

        poseStack.pushPose();
        // Shifting by the camera position turns the world block coordinates given to the box
        // helpers into camera-relative ones. The popPose below undoes this.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        String currentMode = snapshot.getString("mode");
        BlockPos playerPos = minecraft.player.blockPosition();

        if (snapshot.getBoolean("hasTerritory")) {
            // Corners are packed block positions. drawSelectionBox orders them per axis, so they
            // need not really be the minimum and maximum.
            BlockPos min = BlockPos.of(snapshot.getLong("territoryMin"));
            BlockPos max = BlockPos.of(snapshot.getLong("territoryMax"));
            if (nearBounds(playerPos, min, max, TERRITORY_RENDER_DISTANCE)) {
                LineColor territory = colorFor("TERRITORY");
                // The zone type that matches the current planner mode is drawn more opaque than
                // the rest.
                float alpha = "TERRITORY".equals(currentMode) ? 0.88F : 0.56F;
                drawSelectionBox(poseStack, lines, min, max, territory.r, territory.g, territory.b, alpha);
            }
        }

        if (snapshot.contains("rooms")) {
            ListTag rooms = snapshot.getList("rooms", Tag.TAG_COMPOUND);
            for (int i = 0; i < rooms.size(); i++) {
                CompoundTag room = rooms.getCompound(i);
                BlockPos min = BlockPos.of(room.getLong("min"));
                BlockPos max = BlockPos.of(room.getLong("max"));
                if (!nearBounds(playerPos, min, max, ROOM_RENDER_DISTANCE)) {
                    continue;
                }
                // A room type with no colour of its own falls back to the territory colour in
                // colorFor.
                String type = room.getString("type");
                LineColor color = colorFor(type);
                float alpha = type.equals(currentMode) ? 0.94F : 0.50F;
                drawSelectionBox(poseStack, lines, min, max, color.r, color.g, color.b, alpha);
            }
        }

        if (snapshot.getBoolean("hasSelection")) {
            // The first corner is fixed in the snapshot, while the second follows the block under
            // the crosshair every frame.
            BlockPos first = BlockPos.of(snapshot.getLong("selectionFirst"));
            String selectionMode = snapshot.getString("selectionMode");
            LineColor selectionColor = colorFor(selectionMode);
            drawMarkerCube(poseStack, lines, first, selectionColor, 1.0F);
            HitResult hitResult = minecraft.hitResult;
            // A miss also arrives as a BlockHitResult, so the type check is what keeps the preview
            // from snapping to an untargeted block.
            if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
                BlockPos second = blockHit.getBlockPos();
                drawMarkerCube(poseStack, lines, second, selectionColor, 1.0F);
                drawSelectionBox(poseStack, lines, first, second, selectionColor.r, selectionColor.g, selectionColor.b, 1.0F);
            }
        }

        poseStack.popPose();
        // Only the planner lines are flushed here, so they are drawn at this stage rather than
        // whenever the shared buffer source is next flushed.
        buffers.endBatch(PLANNER_LINES);
    }

    /**
     * Draws a top-right legend under the same gating as render. It shows seven colour-swatched
     * zone rows and an info line for the zone under the crosshair, or the current mode when no
     * zone is aimed at.
     */
    public static void renderHud(RenderGuiEvent.Post event) {
        if (event == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || !holdingPlanner(minecraft) || !snapshot.getBoolean("active")) {
            return;
        }
        if (snapshotGameTime == Long.MIN_VALUE || minecraft.level.getGameTime() - snapshotGameTime > SNAPSHOT_TIMEOUT_TICKS) {
            return;
        }
        if (!minecraft.level.dimension().location().toString().equals(snapshot.getString("dimension"))) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.font;
        int screenW = minecraft.getWindow().getGuiScaledWidth();

        int panelW = 154;
        int rowH = 12;
        // The panel is 16 pixels of header, seven 12-pixel rows and 20 pixels for the info line,
        // 120 pixels in total.
        int panelH = 16 + rowH * 7 + 20;
        // The panel is right-aligned 8 pixels from the screen edge but kept at least 6 pixels from
        // the left. For example, a 480-wide scaled screen gives x = 318.
        int x = Math.max(6, screenW - panelW - 8);
        int y = 8;

        graphics.fill(x, y, x + panelW, y + panelH, 0xC20A0F18);
        graphics.fill(x, y, x + 2, y + panelH, 0xFF2C6E91);
        graphics.fill(x, y, x + panelW, y + 1, 0xFF29415D);
        graphics.drawString(font, Component.translatable("message.hunter_society.hq_planner.legend.title"),
            x + 9, y + 6, 0xFF57C7FF, false);

        // The array order fixes the row order. Each name's lowercase form must also be a legend
        // translation key suffix.
        String[] types = {"TERRITORY", "TRAINING", "INFIRMARY", "OPERATIONS", "STORAGE", "DORMITORY", "RECRUITMENT"};
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            int ry = y + 18 + i * rowH;
            LineColor color = colorFor(type);
            int rgb = packed(color, 0xFF);
            boolean selected = type.equals(snapshot.getString("mode"));
            if (selected) {
                graphics.fill(x + 5, ry - 1, x + panelW - 5, ry + 10, 0x302C6E91);
            }
            graphics.fill(x + 9, ry + 1, x + 16, ry + 8, rgb);
            // Locale.ROOT keeps the key's lowercasing independent of the user's locale.
            String suffix = type.toLowerCase(Locale.ROOT);
            graphics.drawString(font, Component.translatable("message.hunter_society.hq_planner.legend." + suffix),
                x + 21, ry, selected ? 0xFFFFFFFF : 0xFFD0DCE8, false);
        }

        AimedZone aimed = aimedZone(minecraft);
        // The info line sits 3 pixels below the last row, at 8 + 18 + 84 + 3 = 113.
        int infoY = y + 18 + rowH * 7 + 3;
        if (aimed != null) {
            LineColor color = colorFor(aimed.type);
            Component name = Component.translatable("message.hunter_society.hq_planner.legend." + aimed.type.toLowerCase(Locale.ROOT));
            Component line = Component.translatable("message.hunter_society.hq_planner.legend.aimed",
                name, aimed.width, aimed.height, aimed.depth);
            graphics.drawString(font, line, x + 9, infoY, packed(color, 0xFF), false);
        } else {
            // normalizedMode keeps the key among the seven legend entries even when the mode is
            // blank or unknown.
            Component mode = Component.translatable("message.hunter_society.hq_planner.legend." +
                normalizedMode(snapshot.getString("mode")).toLowerCase(Locale.ROOT));
            graphics.drawString(font, mode, x + 9, infoY, 0xFF9AAABD, false);
        }
    }

    /**
     * Returns the zone containing the crosshair block, or null. Rooms are checked before the
     * territory, in list order, so a room wins over the territory around it and the earliest of
     * any overlapping rooms wins.
     */
    private static AimedZone aimedZone(Minecraft minecraft) {
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        if (snapshot.contains("rooms")) {
            ListTag rooms = snapshot.getList("rooms", Tag.TAG_COMPOUND);
            for (int i = 0; i < rooms.size(); i++) {
                CompoundTag room = rooms.getCompound(i);
                BlockPos min = BlockPos.of(room.getLong("min"));
                BlockPos max = BlockPos.of(room.getLong("max"));
                if (contains(min, max, pos)) {
                    return zone(room.getString("type"), min, max);
                }
            }
        }
        if (snapshot.getBoolean("hasTerritory")) {
            BlockPos min = BlockPos.of(snapshot.getLong("territoryMin"));
            BlockPos max = BlockPos.of(snapshot.getLong("territoryMax"));
            if (contains(min, max, pos)) {
                return zone("TERRITORY", min, max);
            }
        }
        return null;
    }

    /**
     * Sizes are inclusive block counts in either corner order, so x from 14 to 10 gives a width of
     * 5. Unknown room types are reported as territory.
     */
    private static AimedZone zone(String type, BlockPos min, BlockPos max) {
        return new AimedZone(normalizedMode(type),
            Math.abs(max.getX() - min.getX()) + 1,
            Math.abs(max.getY() - min.getY()) + 1,
            Math.abs(max.getZ() - min.getZ()) + 1);
    }

    /**
     * Bounds are inclusive, and each axis orders its corner pair, so swapped corners still match.
     */
    private static boolean contains(BlockPos min, BlockPos max, BlockPos pos) {
        return pos.getX() >= Math.min(min.getX(), max.getX()) && pos.getX() <= Math.max(min.getX(), max.getX())
            && pos.getY() >= Math.min(min.getY(), max.getY()) && pos.getY() <= Math.max(min.getY(), max.getY())
            && pos.getZ() >= Math.min(min.getZ(), max.getZ()) && pos.getZ() <= Math.max(min.getZ(), max.getZ());
    }

    /**
     * Null, blank and unrecognised types all become "TERRITORY", while the six room types pass
     * through unchanged.
     */
    private static String normalizedMode(String type) {
        if (type == null || type.isBlank()) {
            return "TERRITORY";
        }
        return switch (type) {
            case "TRAINING", "INFIRMARY", "OPERATIONS", "STORAGE", "DORMITORY", "RECRUITMENT" -> type;
            default -> "TERRITORY";
        };
    }

    /**
     * Each channel is clamped to 0..255 with alpha in the top byte. For example, the training
     * colour (0.28, 1.00, 0.44) at alpha 0xFF gives 0xFF47FF70.
     */
    private static int packed(LineColor color, int alpha) {
        int r = Math.max(0, Math.min(255, Math.round(color.r * 255.0F)));
        int g = Math.max(0, Math.min(255, Math.round(color.g * 255.0F)));
        int b = Math.max(0, Math.min(255, Math.round(color.b * 255.0F)));
        return (Math.max(0, Math.min(255, alpha)) << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Outlines the whole block volume between corners given in any order. For example, (5,64,5)
     * and (3,60,7) give a box from (3,60,5) to (6,65,8), where the +1 covers the far blocks fully.
     */
    private static void drawSelectionBox(PoseStack poseStack, VertexConsumer lines,
                                         BlockPos a, BlockPos b,
                                         float red, float green, float blue, float alpha) {
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(),
            max.getX() + 1.0D, max.getY() + 1.0D, max.getZ() + 1.0D);
        renderThickLineBox(poseStack, lines, box, red, green, blue, alpha);
    }

    private static void drawMarkerCube(PoseStack poseStack, VertexConsumer lines,
                                       BlockPos pos, LineColor color, float alpha) {
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        AABB marker = new AABB(
            x - MARKER_HALF_SIZE, y - MARKER_HALF_SIZE, z - MARKER_HALF_SIZE,
            x + MARKER_HALF_SIZE, y + MARKER_HALF_SIZE, z + MARKER_HALF_SIZE);
        renderThickLineBox(poseStack, lines, marker, color.r, color.g, color.b, alpha);
    }

    private static void renderThickLineBox(PoseStack poseStack, VertexConsumer lines,
                                           AABB box, float red, float green, float blue, float alpha) {
        // Line thickness comes from the render type's line state, so this step only grows the box
        // before drawing it.
        LevelRenderer.renderLineBox(poseStack, lines, box.inflate(OUTLINE_EPSILON), red, green, blue, alpha);
    }

    /**
     * For example, x from 0 to 9 puts the centre at 5.0, the middle of blocks 0 through 9. The
     * squared distance is compared against the squared limit.
     */
    private static boolean nearBounds(BlockPos player, BlockPos min, BlockPos max, double distance) {
        double cx = (min.getX() + max.getX() + 1.0D) * 0.5D;
        double cy = (min.getY() + max.getY() + 1.0D) * 0.5D;
        double cz = (min.getZ() + max.getZ() + 1.0D) * 0.5D;
        double dx = player.getX() + 0.5D - cx;
        double dy = player.getY() + 0.5D - cy;
        double dz = player.getZ() + 0.5D - cz;
        return dx * dx + dy * dy + dz * dz <= distance * distance;
    }

    private static boolean holdingPlanner(Minecraft minecraft) {
        ItemStack main = minecraft.player.getMainHandItem();
        ItemStack off = minecraft.player.getOffhandItem();
        return (!main.isEmpty() && main.is(HunterSocietyItems.HQ_PLANNER.get()))
            || (!off.isEmpty() && off.is(HunterSocietyItems.HQ_PLANNER.get()));
    }

    /**
     * Null is mapped to the empty string first because switching on a null String throws. Anything
     * not listed, TERRITORY included, gets the default blue.
     */
    private static LineColor colorFor(String mode) {
        return switch (mode == null ? "" : mode) {
            case "TRAINING" -> new LineColor(0.28F, 1.00F, 0.44F);
            case "INFIRMARY" -> new LineColor(1.00F, 0.32F, 0.46F);
            case "OPERATIONS" -> new LineColor(0.76F, 0.48F, 1.00F);
            case "STORAGE" -> new LineColor(1.00F, 0.72F, 0.25F);
            case "DORMITORY" -> new LineColor(0.35F, 0.68F, 1.00F);
            case "RECRUITMENT" -> new LineColor(1.00F, 0.48F, 0.84F);
            default -> new LineColor(0.26F, 0.78F, 1.00F);
        };
    }

    private record LineColor(float r, float g, float b) {
    }

    private record AimedZone(String type, int width, int height, int depth) {
    }
}
