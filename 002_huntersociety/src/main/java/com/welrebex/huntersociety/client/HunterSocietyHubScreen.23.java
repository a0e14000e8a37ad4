package com.welrebex.huntersociety.client;

import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;

public final class HunterSocietyHubScreen extends Screen {
    private CompoundTag snapshot;
    private String tab = "overview";
    private int page = 1, scroll = 0;
    private int raidHistoryScroll = 0;
    private int debugFieldScroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private boolean loading = true;
    private boolean managementMode = false;
    private boolean confirmDisband = false;
    private int selectedTeam = -1;
    private int selectedTeamHunter = -1;
    private String gateSection = "available";
    private int selectedGateTeam = 0;
    private String selectedGateTeamGateKey = "";
    private int selectedHqRoom = 0;
    private int selectedHqHunter = -1;
    private int selectedStorageRank = 1;
    private String modalMode = "";
    private String modalTarget = "";
    private String hunterProfileTarget = "";
    private String hunterProfileReturnTab = "hunters";
    private String guildProfileTarget = "";
    private String guildProfileReturnTab = "directory";
    private String lastHunterClickKey = "";
    private long lastHunterClickMs = 0L;
    private String lastGuildClickKey = "";
    private long lastGuildClickMs = 0L;
    private String debugMode = "system";
    private EditBox searchBox, transferSearchBox, debugHunterSearchBox, amountBox;
    private int contentX, contentY, contentW;

    private void openGuildProfile(String guildKey) {
        if (guildKey == null || guildKey.isBlank()) return;
        playUiClick();
        // Opening a guild profile from another guild profile keeps the first return tab. Closing
        // the profile then goes back to where browsing started, not to the previous profile.
        guildProfileReturnTab = tab.equals("guild_profile") ? guildProfileReturnTab : tab;
        guildProfileTarget = guildKey;
        tab = "guild_profile";
        page = 1;
        scroll = 0;
        raidHistoryScroll = 0;
        debugFieldScroll = 0;
        selected = -1;
        selectedKind = "";
        loading = true;
        reflowLayout();
        updateWidgetVisibility();
        // The tab is switched directly instead of through setTab. setTab would reset the return
        // tab, the team and gate selections and the modal state, and it would send a request with
        // a different search value.
        HunterSocietyNetwork.request("guild_profile", 1, guildProfileTarget);
    }

    private void closeGuildProfile() {
        // The fallback "directory" covers a return tab that is null or blank.
        String targetTab = guildProfileReturnTab == null || guildProfileReturnTab.isBlank() ? "directory" : guildProfileReturnTab;
        guildProfileTarget = "";
        lastGuildClickKey = "";
        lastGuildClickMs = 0L;
        // setTab resets all selection state and then reloads the target tab. The profile target is
        // cleared first, so the reload does not send the profile key as its search value.
        setTab(targetTab);
    }

    // Two clicks on the same hunter within 420 ms count as a double click.
    private boolean isHunterDoubleClick(String hunterKey) {
        if (hunterKey == null || hunterKey.isBlank()) return false;
        long now = System.currentTimeMillis();
        boolean doubleClick = hunterKey.equals(lastHunterClickKey) && now - lastHunterClickMs <= 420L;
        // The key and time are recorded on every call. A third quick click therefore pairs with
        // the second click and also counts as a double click.
        lastHunterClickKey = hunterKey;
        lastHunterClickMs = now;
        return doubleClick;
    }

    private void openHunterProfile(String hunterKey) {
        // Hunter profiles open only in GUILD_MASTER hub mode. In any other mode a double click
        // does nothing.
        if (hunterKey == null || hunterKey.isBlank() || !hubMode().equals("GUILD_MASTER")) return;
        playUiClick();
        // Chained hunter profiles keep the original return tab, so closing goes back to the tab
        // that started the chain.
        hunterProfileReturnTab = tab.equals("hunter_profile") ? hunterProfileReturnTab : tab;
        hunterProfileTarget = hunterKey;
        tab = "hunter_profile";
        page = 1;
        scroll = 0;
        raidHistoryScroll = 0;
        debugFieldScroll = 0;
        selected = -1;
        selectedKind = "";
        loading = true;
        reflowLayout();
        updateWidgetVisibility();
        HunterSocietyNetwork.request("hunter_profile", 1, hunterProfileTarget);
    }

    private void closeHunterProfile() {
        String targetTab = hunterProfileReturnTab == null || hunterProfileReturnTab.isBlank() ? "hunters" : hunterProfileReturnTab;
        hunterProfileTarget = "";
        lastHunterClickKey = "";
        lastHunterClickMs = 0L;
        setTab(targetTab);
    }

    private void setTab(String newTab) {
        playUiClick();
        tab = normalizeTab(newTab); page = 1; scroll = 0; raidHistoryScroll = 0; debugFieldScroll = 0; selected = -1; selectedKind = ""; managementMode = false; confirmDisband = false; modalMode = ""; modalTarget = "";
        // loading is set before the request is sent. The snapshot it replaces stays in place until
        // the response arrives.
        selectedTeam = -1; selectedTeamHunter = -1; gateSection = "available"; selectedGateTeam = 0; selectedGateTeamGateKey = ""; selectedHqRoom = 0; selectedHqHunter = -1; selectedStorageRank = 1; loading = true; reflowLayout(); updateWidgetVisibility();
        // The search value is read after tab is updated. Only directory, transfers, debug with
        // hunters mode, and the two profile tabs send a non-empty value.
        HunterSocietyNetwork.request(tab, page, requestSearchValue());
    }

    private void requestCurrent() { playUiClick(); loading = true; HunterSocietyNetwork.request(tab, page, requestSearchValue()); }
    private void act(String action, String target, long amount, String extra) { playUiClick(); loading = true; HunterSocietyNetwork.action(action, target, amount, extra, tab, page, requestSearchValue()); }
    private static void playUiClick() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.getSoundManager() != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Each search box is read only when its tab is active and the widget exists. Every other tab
     * sends "".
     */
    private String requestSearchValue() {
        if (tab.equals("directory") && searchBox != null) return searchBox.getValue();
        if (tab.equals("transfers") && transferSearchBox != null) return transferSearchBox.getValue();
        if (tab.equals("debug") && debugMode.equals("hunters") && debugHunterSearchBox != null) return debugHunterSearchBox.getValue();
        if (tab.equals("hunter_profile")) return hunterProfileTarget == null ? "" : hunterProfileTarget;
        if (tab.equals("guild_profile")) return guildProfileTarget == null ? "" : guildProfileTarget;
        return "";
    }

    /**
     * An absent "view" yields an empty compound. Every lookup in a missing view then returns an
     * empty list instead of failing. The snapshot field itself must be non-null here.
     */
    private CompoundTag view() { return snapshot.contains("view") ? snapshot.getCompound("view") : new CompoundTag(); }

    /**
     * A selection whose index is outside the current list for its kind is cleared. For example,
     * selected 5 with 3 rows resets to -1. An unknown kind gives a size of 0, so any selection of
     * that kind is cleared.
     */
    private void clampSelection() {
        if (selected < 0) return;
        int size = 0;
        var view = view();
        // Tag type 10 is a compound, so each list is read as a list of compound rows.
        if (selectedKind.equals("directory")) size = view.getList("rows", 10).size();
        if (selectedKind.equals("roster") || selectedKind.equals("guild_roster")) size = view.getList("hunters", 10).size();
        if (selectedKind.equals("free_agent")) size = view.getList("rows", 10).size();
        if (selectedKind.equals("offer")) size = view.getList("outgoing", 10).size();
        if (selectedKind.equals("incoming_offer")) size = view.getList("incoming", 10).size();
        if (selectedKind.equals("outgoing_offer")) size = view.getList("outgoing", 10).size();
        if (selectedKind.equals("history_offer")) size = view.getList("history", 10).size();
        if (selectedKind.equals("scout")) size = view.getList("scout", 10).size();
        if (selectedKind.equals("player_member")) size = view.getList("playerMembers", 10).size();
        if (selectedKind.equals("gate_available")) size = view.getList("available", 10).size();
        if (selectedKind.equals("gate_traffic")) size = view.getList("traffic", 10).size();
        if (selectedKind.equals("gate_active")) size = view.getList("activeOps", 10).size();
        if (selectedKind.equals("gate_owned")) size = view.getList("owned", 10).size();
        if (selectedKind.equals("gate_rights")) size = view.getList("rightsDeals", 10).size();
        if (selectedKind.equals("gate_history")) size = view.getList("history", 10).size();
        if (selected >= size) { selected = -1; selectedKind = ""; }
    }

    // Parses the amount field; accepts K/M/B/T/Q suffixes, invalid input yields 0.
    private long parseAmount() {
        if (amountBox == null) return 0L;
        // Commas and spaces are removed first, so "1,000" and "1 000" both parse as 1000.
        String raw = amountBox.getValue().trim().replace(",", "").replace(" ", "");
        if (raw.isEmpty()) return 0L;
        try {
            char suffix = Character.toUpperCase(raw.charAt(raw.length() - 1));
            double multiplier = switch (suffix) { case 'K' -> 1_000.0; case 'M' -> 1_000_000.0; case 'B' -> 1_000_000_000.0; case 'T' -> 1_000_000_000_000.0; case 'Q' -> 1_000_000_000_000_000.0; default -> 1.0; };
            // A suffix allows decimal input, such as "1.5K" which gives 1500 and "2m" which gives
            // 2000000. The value is rounded to the nearest long. Very large products saturate at
            // Long.MAX_VALUE instead of wrapping.
            if (multiplier > 1.0) return Math.round(Double.parseDouble(raw.substring(0, raw.length() - 1)) * multiplier);
            // Without a suffix only a plain integer is accepted, so "1.5" throws and falls through
            // to 0. A value outside the long range also yields 0.
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) { return 0L; }
    }

    private void renderTableHeader(GuiGraphics g, int y, String[] names, int[] offsets) {
        g.fill(contentX + 7, y, contentX + contentW - 8, y + 17, -652597704);
        g.fill(contentX + 7, y + 16, contentX + contentW - 8, y + 17, -14073507);
        var font = Minecraft.getInstance().font;
        for (int i = 0; i < names.length && i < offsets.length; i++) {
            // Each column width is the distance to the next offset minus a 6 px gap. The last
            // column runs to the right edge minus 24. Every width has a minimum of 12.
            int cellW = i + 1 < offsets.length ? Math.max(12, offsets[i + 1] - offsets[i] - 6) : Math.max(12, contentW - 24 - offsets[i]);
            g.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(names[i]).toUpperCase(Locale.ROOT), cellW), contentX + 12 + offsets[i], centeredTextY(y, 17), -6640963, false);
        }
    }

    private void statCard(GuiGraphics g, int x, int y, int w, int h, String title, String value, String sub) {
        g.fill(x, y, x + w, y + h, -753722070); g.fill(x, y, x + w, y + 1, -1723835275); g.fill(x, y, x + 1, y + h, 1715494005); g.fill(x + w - 1, y, x + w, y + h, 1144344163); g.fill(x, y + h - 2, x + w, y + h, 1428975249);
        var f = Minecraft.getInstance().font; int textW = Math.max(16, w - 20);
        g.drawString(f, fitTextToWidth(title, textW), x + 10, y + 8, -6640963, false);
        g.drawString(f, fitTextToWidth("§f§l" + value, textW), x + 10, y + 23, -1444353, false);
        // The subtitle line is drawn only when the card is at least 48 px tall.
        if (h >= 48) g.drawString(f, fitTextToWidth(sub, textW), x + 10, y + 35, -11024385, false);
    }

    private void sectionBox(GuiGraphics g, int x, int y, int w, int h, String title) {
        g.fill(x, y, x + w, y + h, -1072686811); g.fill(x, y, x + w, y + 23, -1206640079); g.fill(x, y, x + w, y + 1, -1722783103); g.fill(x, y, x + 1, y + h, 1716546177); g.fill(x + w - 1, y, x + w, y + h, 1144344163); g.fill(x, y + h - 1, x + w, y + h, 1144344163);
        g.drawString(Minecraft.getInstance().font, fitTextToWidth(title, Math.max(12, w - 20)), x + 10, centeredTextY(y, 23), -11024385, false);
    }

    private int directorySearchX() { return contentX + 8; }
    private int directorySearchY() { return contentY + 4; }
    private int directorySearchButtonWidth() { return 58; }
    /**
     * The search box width is held between 140 and 390 px. 150 px on the right are kept clear for
     * other controls, and the box width is followed by the 8 px gap and the 58 px button.
     */
    private int directorySearchWidth() { int reservedRight = 150; int available = Math.max(120, contentW - 16 - directorySearchButtonWidth() - 8 - reservedRight); return Math.max(140, Math.min(390, available)); }
    private int directorySearchButtonX() { return directorySearchX() + directorySearchWidth() + 8; }
    private int guildCreateFieldWidth() { int available = contentW - 36 - 16 - 136 - 14; return Math.max(96, Math.min(300, available)); }
    /**
     * The team list takes a third of the content width, held between 132 and 220. A content width
     * of 700 gives 680/3 = 226, which is capped to 220.
     */
    private int teamListWidth() { int available = Math.max(260, contentW - 20); return Math.max(132, Math.min(220, available / 3)); }
    /**
     * The gate list aims for 52% of the total width and always leaves a detail pane of at least
     * minDetail. With 400 px the desired width is 208, the bounds are 133 and 259, so the result
     * is 208. maxList is never below minList, so the clamp always has a valid range.
     */
    private int gateListWidth(int totalWidth) { int gap = 8; int desired = (int) Math.round(totalWidth * 0.52D); int minList = Math.min(150, Math.max(110, totalWidth / 3)); int minDetail = Math.min(190, Math.max(120, totalWidth / 3)); int maxList = Math.max(minList, totalWidth - gap - minDetail); return clamp(desired, minList, maxList); }

    private void drawPlayerAvatar(GuiGraphics g, int x, int y, int size, int borderColor) {
        int border = 2;
        g.fill(x - border, y - border, x + size + border, y + size + border, -871755493);
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, borderColor);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // The avatar always shows the local player's skin. When no player exists, a plain
            // two-tone square is drawn in its place.
            PlayerFaceRenderer.draw(g, minecraft.player.getSkin(), x, y, size);
        } else {
            g.fill(x, y, x + size, y + size, -15390150);
            int inset = Math.max(2, size / 4);
            g.fill(x + inset, y + inset, x + size - inset, y + size - inset, -13865327);
        }
    }

    private List<String> wrapText(String text, int maxWidth, int maxLines) {
        String source = HunterSocietyUiText.tr(text);
        List<String> lines = new ArrayList<>();
        // Text that is null or blank, or a width or line limit of zero or less, gives an empty
        // list.
        if (source == null || source.isBlank() || maxWidth <= 0 || maxLines <= 0) return lines;
        var font = Minecraft.getInstance().font;
        String[] words = source.trim().split("\\s+");
        StringBuilder line = new StringBuilder();
        int index = 0;
        while (index < words.length && lines.size() < maxLines) {
            String candidate = line.length() == 0 ? words[index] : line + " " + words[index];
            if (font.width(candidate) <= maxWidth) { line.setLength(0); line.append(candidate); index++; continue; }
            // When a word does not fit after other words, the current line is emitted and the same
            // word is tried again on a fresh line. The index is not advanced, so no word is
            // skipped.
            if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); continue; }
            // A single word wider than maxWidth on an empty line is cut with an ellipsis and takes
            // a line of its own. Without this step the loop would never advance past that word.
            lines.add(fitTextToWidth(words[index], maxWidth));
            index++;
        }
        // A partial line is added only while the line limit still has room.
        if (lines.size() < maxLines && line.length() > 0) lines.add(line.toString());
        // Words that did not fit are appended to the last line, which is then cut with an ellipsis.
        if (index < words.length && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, fitTextToWidth(lines.get(last) + " " + String.join(" ", Arrays.copyOfRange(words, index, words.length)), maxWidth));
        }
        return lines;
    }

    private void drawWrappedText(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines, int lineHeight) {
        var font = Minecraft.getInstance().font;
        int yy = y;
        for (String line : wrapText(text, maxWidth, maxLines)) { g.drawString(font, line, x, yy, color, false); yy += lineHeight; }
    }

    private void drawWrappedCentered(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines, int lineHeight) {
        var font = Minecraft.getInstance().font;
        int yy = y;
        // Each line is centered on its own measured width inside maxWidth.
        for (String line : wrapText(text, maxWidth, maxLines)) { g.drawString(font, line, x + (maxWidth - font.width(line)) / 2, yy, color, false); yy += lineHeight; }
    }
    private String fitTextToWidth(String text, int maxWidth) {
        String source = HunterSocietyUiText.tr(text);
        if (source == null || maxWidth <= 0) return "";
        var font = Minecraft.getInstance().font;
        if (font.width(source) <= maxWidth) return source;
        String ellipsis = "…";
        int allowed = Math.max(0, maxWidth - font.width(ellipsis));
        String visible = source;
        while (!visible.isEmpty() && font.width(visible) > allowed) visible = visible.substring(0, visible.length() - 1);
        return visible.isEmpty() ? "" : visible + ellipsis;
    }

    private void drawInputShell(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int edge = focused ? -11024385 : -12889497;
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, -267380443);
        g.fill(x - 3, y - 3, x + w + 3, y - 2, edge);
        g.fill(x - 3, y + h + 2, x + w + 3, y + h + 3, edge);
        g.fill(x - 3, y - 3, x - 2, y + h + 3, edge);
        g.fill(x + w + 2, y - 3, x + w + 3, y + h + 3, edge);
    }

    private void drawKVAt(GuiGraphics g, int x, int y, int width, String key, String value) {
        var f = Minecraft.getInstance().font;
        // The key column takes half the width, held between 58 and 125 px. The value starts at
        // that offset.
        int valueOffset = Math.max(58, Math.min(125, width / 2));
        int keyW = Math.max(20, valueOffset - 8);
        int valueW = Math.max(20, width - valueOffset);
        g.drawString(f, fitTextToWidth(key, keyW), x, y, -6640963, false);
        g.drawString(f, fitTextToWidth(value, valueW), x + valueOffset, y, -1444353, false);
    }

    private static String tabSubtitle(String tab) {
        return switch (tab) {
            case "path" -> "Choose whether you want to build a guild or build your own Hunter career.";
            case "create_guild" -> "Meet the registration requirements and found your organization.";
            case "directory" -> "Browse and inspect guilds across the Hunter network.";
            case "guild_profile" -> "Guild dossier, roster intelligence and direct Hunter scouting.";
            case "ranking" -> "World Hunter Points ranking and global guild standings.";
            case "profile" -> "Your personal Hunter identity, progression and guild reputation.";
            case "hunter_profile" -> "Full Hunter Society dossier: combat record, reputation, personality and career.";
            case "offers" -> "Applications and personal recruitment interest from guilds.";
            case "career" -> "Guild duties, team assignment, salary, reputation and promotions across your Ranker career.";
            case "raids" -> "Independent raid contracts and future Gate opportunities.";
            case "guild_raids" -> "Current operations being run by your guild.";
            case "my_team" -> "Your guild's team structure and operational strength.";
            case "my_guild" -> "Your current guild membership and its Hunter roster.";
            case "hunters" -> "Manage your guild's persistent Hunter roster.";
            case "infirmary" -> "Track injured Hunters, injury severity and remaining recovery time.";
            case "teams" -> "";
            case "gates" -> "Live SLR Gates, team deployments, mining rights and crystal extraction.";
            case "recruitment" -> "Scout and sign unaffiliated Hunters.";
            case "transfers" -> "Scout Hunters across other guilds and manage live transfer negotiations.";
            case "finances" -> "Treasury, payroll and long-term guild economy.";
            case "storage" -> "Persistent Guild Storage for mined Mana Crystals and shared resources.";
            case "headquarters" -> "Define functional rooms and assign your Hunters to the physical Guild Headquarters.";
            case "management" -> "Guild identity, ownership and destructive administration.";
            case "debug" -> "Development diagnostics and automated society benchmarks.";
            default -> "Live overview of your Hunter career and the global guild ecosystem.";
        };
    }

    private void requirement(GuiGraphics g, int x, int y, String label, boolean ok) {
        g.drawString(Minecraft.getInstance().font, ok ? "§a✓" : "§c✕", x, y, ok ? -9837670 : -38022, false);
        g.drawString(Minecraft.getInstance().font, HunterSocietyUiText.tr(label), x + 18, y, ok ? -1444353 : -6640963, false);
    }

    private void drawKV(GuiGraphics g, int x, int y, String key, String value) {
        var f = Minecraft.getInstance().font;
        key = HunterSocietyUiText.tr(key); value = HunterSocietyUiText.tr(value);
        g.drawString(f, key, x, y, -6640963, false);
        // This variant neither translates nor fits to width, so long values can overflow. The
        // value column sits at a third of the content width, held between 100 and 170.
        g.drawString(f, value, x + Math.min(170, Math.max(100, contentW / 3)), y, -1444353, false);
    }

    private int centeredTextY(int y, int height) {
        var f = Minecraft.getInstance().font;
        // Text taller than the box is drawn at the box top instead of being moved above it.
        return y + Math.max(0, (height - f.lineHeight) / 2);
    }

    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String label, int mouseX, int mouseY, boolean enabled) {
        // Disabled buttons never show a hover state.
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, h);
        int color = !enabled ? 1429223748 : hover ? -266117504 : -585681077;
        int edge = !enabled ? -12168867 : hover ? -11024385 : -13147523;
        g.fill(x, y, x + w, y + h, color); g.fill(x, y, x + w, y + 1, edge); g.fill(x, y, x + 1, y + h, edge); g.fill(x + w - 1, y, x + w, y + h, edge); g.fill(x, y + h - 1, x + w, y + h, edge);
        int textColor = enabled ? -1444353 : -6640963; var f = Minecraft.getInstance().font; String visible = fitTextToWidth(HunterSocietyUiText.tr(label), Math.max(8, w - 10));
        g.drawString(f, visible, x + (w - f.width(visible)) / 2, centeredTextY(y, h), textColor, false);
    }

}
