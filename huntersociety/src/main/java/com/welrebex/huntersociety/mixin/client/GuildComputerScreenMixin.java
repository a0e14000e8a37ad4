/*
 * Replaces the guild computer's leaderboard drawing with a scrollable list of at most 50 entries
 * and takes over mouse scrolling while the leaderboard tab is active. Both hooks share the
 * per-screen scroll offset: scrolling moves it three rows at a time, and each render clamps it
 * again because the leaderboard may have changed between events. When the player's own guild sits
 * at index 50 or beyond, the window shrinks from ten rows to eight and that guild is pinned under
 * a separator at the bottom. Row drawing, name truncation and the scrollbar are shared helpers.
 */
package com.welrebex.huntersociety.mixin.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.solocraft.client.gui.GuildComputerScreen;
import net.solocraft.world.inventory.GuildComputerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GuildComputerScreen.class)
public abstract class GuildComputerScreenMixin {
    /**
     * activeTab value on which scroll events are intercepted.
     */
    @Unique
    private static final int HUNTER_SOCIETY$LEADERBOARD_TAB = 6;

    /**
     * Only indices below this are listed in the scrolling area; an own guild at or past it goes in
     * the footer.
     */
    @Unique
    private static final int HUNTER_SOCIETY$TOP_LIMIT = 50;

    @Unique
    private static final int HUNTER_SOCIETY$DEFAULT_VISIBLE_ROWS = 10;

    /**
     * Eight rows starting at contentY + 32 end at contentY + 160, just above the footer separator
     * at contentY + 163; ten rows would reach contentY + 192.
     */
    @Unique
    private static final int HUNTER_SOCIETY$FOOTER_VISIBLE_ROWS = 8;

    @Shadow
    private int activeTab;

    @Shadow
    private int guiLeft;

    /**
     * Index of the first visible entry; it starts at 0 for each screen instance.
     */
    @Unique
    private int hunterSociety$leaderboardScroll = 0;

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void hunterSociety$scrollLeaderboard(double mouseX, double mouseY, double scrollX, double scrollY,
            CallbackInfoReturnable<Boolean> cir) {
        // Returning without a value lets the original mouseScrolled handle other tabs and zero
        // deltas.
        if (activeTab != HUNTER_SOCIETY$LEADERBOARD_TAB || scrollY == 0.0D) {
            return;
        }
        GuildComputerMenu guildMenu = (GuildComputerMenu) ((GuildComputerScreen) (Object) this).getMenu();
        int topSize = Math.min(HUNTER_SOCIETY$TOP_LIMIT, guildMenu.leaderboard.size());
        int ownIndex = hunterSociety$findOwnGuildIndex(guildMenu.leaderboard);
        // Uses the same row count rule as rendering so both compute the same scroll limit.
        int visibleRows = ownIndex >= HUNTER_SOCIETY$TOP_LIMIT
                ? HUNTER_SOCIETY$FOOTER_VISIBLE_ROWS : HUNTER_SOCIETY$DEFAULT_VISIBLE_ROWS;
        // For example, 50 entries with the own guild in the top list give maxScroll 40; 7 entries
        // give 0.
        int maxScroll = Math.max(0, topSize - visibleRows);
        // Positive scrollY (wheel up) moves toward rank 1.
        int step = scrollY > 0.0D ? -3 : 3;
        hunterSociety$leaderboardScroll = hunterSociety$clamp(
                hunterSociety$leaderboardScroll + step, 0, maxScroll);
        // Returning true marks the event handled and skips the original handler.
        cir.setReturnValue(true);
    }

    @Inject(method = "renderLeaderboard", at = @At("HEAD"), cancellable = true)
    private void hunterSociety$renderScrollableLeaderboard(GuiGraphics graphics, int contentY, CallbackInfo ci) {
        // Cancelling at HEAD means the original leaderboard drawing never runs; everything below
        // draws it instead.
        ci.cancel();
        Font font = Minecraft.getInstance().font;
        GuildComputerMenu guildMenu = (GuildComputerMenu) ((GuildComputerScreen) (Object) this).getMenu();
        List<GuildComputerMenu.LeaderboardEntry> entries = guildMenu.leaderboard;

        // 170 is the midpoint of the 8 to 332 span used by the separator lines.
        int centerX = guiLeft + 170;
        int y = contentY + 4;
        hunterSociety$drawCentered(graphics, font,
                "§e§l" + I18n.get("screen.hunter_society.guild_leaderboard.title"), centerX, y);
        y += 14;
        graphics.drawString(font, "§8#", guiLeft + 29, y, 0xFFFFFFFF, false);
        graphics.drawString(font, "§8" + I18n.get("screen.hunter_society.guild_leaderboard.name"),
                guiLeft + 46, y, 0xFFFFFFFF, false);
        graphics.drawString(font, "§8" + I18n.get("screen.hunter_society.guild_leaderboard.level"),
                guiLeft + 260, y, 0xFFFFFFFF, false);
        graphics.drawString(font, "§8" + I18n.get("screen.hunter_society.guild_leaderboard.clears"),
                guiLeft + 290, y, 0xFFFFFFFF, false);
        graphics.fill(guiLeft + 8, y + 10, guiLeft + 332, y + 11, 0xFF2A2A3A);
        y += 14;

        // With no entries only the header and an empty message are drawn, and the scroll offset is
        // left as it was.
        if (entries.isEmpty()) {
            hunterSociety$drawCentered(graphics, font,
                    "§7" + I18n.get("screen.hunter_society.guild_leaderboard.empty"), centerX, y + 20);
            return;
        }

        int topSize = Math.min(HUNTER_SOCIETY$TOP_LIMIT, entries.size());
        int ownIndex = hunterSociety$findOwnGuildIndex(entries);
        boolean ownOutsideTop50 = ownIndex >= HUNTER_SOCIETY$TOP_LIMIT;
        int visibleRows = ownOutsideTop50
                ? HUNTER_SOCIETY$FOOTER_VISIBLE_ROWS : HUNTER_SOCIETY$DEFAULT_VISIBLE_ROWS;
        int maxScroll = Math.max(0, topSize - visibleRows);
        // Re-clamping covers a list that shrank since the last scroll: offset 40 with 20 entries
        // and ten rows becomes 10.
        hunterSociety$leaderboardScroll = hunterSociety$clamp(hunterSociety$leaderboardScroll, 0, maxScroll);

        int rowStartY = y;
        // For example, offset 10 with ten rows draws indices 10 to 19, shown as ranks 11 to 20.
        int endExclusive = Math.min(topSize, hunterSociety$leaderboardScroll + visibleRows);
        for (int index = hunterSociety$leaderboardScroll; index < endExclusive; index++) {
            int screenRow = index - hunterSociety$leaderboardScroll;
            int rowY = rowStartY + screenRow * 16;
            hunterSociety$drawEntry(graphics, font, entries.get(index), index + 1, rowY);
        }
        if (topSize > visibleRows) {
            // Only drawn when the list is longer than the window, so maxScroll is positive here.
            hunterSociety$drawScrollBar(graphics, rowStartY, visibleRows, topSize, maxScroll);
        }

        // Pin the player's own guild below the list when it is not in the top entries
        if (ownOutsideTop50) {
            // Rows begin at contentY + 32 (4 + 14 + 14), so eight 16 px rows end at contentY +
            // 160, three pixels above this line.
            int separatorY = contentY + 163;
            graphics.fill(guiLeft + 8, separatorY, guiLeft + 332, separatorY + 1, 0xFF2A2A3A);
            graphics.drawString(font, "§8" + I18n.get("screen.hunter_society.guild_leaderboard.your_guild"),
                    guiLeft + 12, separatorY + 4, 0xFFFFFFFF, false);
            // The rank shown is the guild's real position, for example 73 for index 72.
            hunterSociety$drawEntry(graphics, font, entries.get(ownIndex), ownIndex + 1, separatorY + 16);
        }
    }

    /**
     * Highlights the own guild's row, colours ranks 1 to 3, right-aligns the rank text so it ends
     * at guiLeft + 40, and cuts the name to 202 px so that starting at guiLeft + 46 it stops at
     * 248, short of the level column at 260.
     */
    @Unique
    private void hunterSociety$drawEntry(GuiGraphics graphics, Font font,
            GuildComputerMenu.LeaderboardEntry entry, int rank, int rowY) {
        if (entry.isOwnGuild()) {
            graphics.fill(guiLeft + 8, rowY - 1, guiLeft + 332, rowY + 11, 0x25E0D060);
        }
        String rankText = switch (rank) {
            case 1 -> "§6#1";
            case 2 -> "§7#2";
            case 3 -> "§c#3";
            default -> "§8#" + rank;
        };
        graphics.drawString(font, rankText, guiLeft + 40 - font.width(rankText), rowY, 0xFFFFFFFF, false);
        String guildName = hunterSociety$fitToWidth(
                font, (entry.isOwnGuild() ? "§e" : "§f") + entry.name(), 202);
        graphics.drawString(font, guildName, guiLeft + 46, rowY, 0xFFFFFFFF, false);
        graphics.drawString(font, "§a" + entry.level(), guiLeft + 260, rowY, 0xFFFFFFFF, false);
        graphics.drawString(font, "§f" + entry.clears(), guiLeft + 290, rowY, 0xFFFFFFFF, false);
    }

    /**
     * Thumb height is the visible share of the track with an 18 px minimum, and its position maps
     * the offset linearly onto the remaining travel. With 50 entries and ten rows: track 155,
     * thumb max(18, 1550 / 50 = 31) = 31, travel 124, so offset 20 of 40 puts the thumb 62 px
     * down.
     */
    @Unique
    private void hunterSociety$drawScrollBar(GuiGraphics graphics, int rowStartY, int visibleRows, int topSize, int maxScroll) {
        int x1 = guiLeft + 326;
        int x2 = guiLeft + 330;
        int trackHeight = visibleRows * 16 - 5;
        int trackBottom = rowStartY + trackHeight;
        graphics.fill(x1, rowStartY, x2, trackBottom, 0x55202028);
        int thumbHeight = Math.max(18, (trackHeight * visibleRows) / Math.max(1, topSize));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // The maxScroll check keeps the division from dividing by zero.
        int thumbY = maxScroll <= 0
                ? rowStartY : rowStartY + (hunterSociety$leaderboardScroll * travel / maxScroll);
        graphics.fill(x1, thumbY, x2, thumbY + thumbHeight, 0xAA777784);
    }

    /**
     * Drops one trailing character at a time until the text fits alongside the ellipsis; if
     * nothing fits, it returns an empty string rather than a lone ellipsis.
     */
    @Unique
    private static String hunterSociety$fitToWidth(Font font, String value, int maxWidth) {
        if (value == null || maxWidth <= 0) {
            return "";
        }
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "…";
        int allowed = Math.max(0, maxWidth - font.width(ellipsis));
        String visible = value;
        while (!visible.isEmpty() && font.width(visible) > allowed) {
            visible = visible.substring(0, visible.length() - 1);
        }
        return visible.isEmpty() ? "" : visible + ellipsis;
    }

    /**
     * Returns the first own guild index, or -1; -1 is below the top limit, so it selects ten rows
     * and no footer.
     */
    @Unique
    private static int hunterSociety$findOwnGuildIndex(List<GuildComputerMenu.LeaderboardEntry> entries) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).isOwnGuild()) {
                return i;
            }
        }
        return -1;
    }

    @Unique
    private static int hunterSociety$clamp(int value, int min, int max) {
        // When min exceeds max the result is min; callers pass max values of at least 0 via
        // Math.max.
        return Math.max(min, Math.min(max, value));
    }

    @Unique
    private static void hunterSociety$drawCentered(GuiGraphics graphics, Font font, String text, int centerX, int y) {
        // Integer halving of the width can leave odd-width text one pixel left of centre.
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, 0xFFFFFFFF, false);
    }
}
