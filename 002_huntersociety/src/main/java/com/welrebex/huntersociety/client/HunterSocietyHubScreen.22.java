package com.welrebex.huntersociety.client;

import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Client hub screen: a single screen that switches between tabs by the string in tab, draws from
 * the latest server snapshot and sends actions and page requests through HunterSocietyNetwork;
 * loading is set on each request until new data arrives.
 */
public final class HunterSocietyHubScreen extends Screen {
    private CompoundTag snapshot;
    private String tab = "overview";
    private int page = 1;
    private int scroll = 0;
    private int raidHistoryScroll = 0;
    private int debugFieldScroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private boolean loading = true;
    private String transferMode = "market";
    private String modalMode = "";
    private String hunterProfileTarget = "";
    private String hunterProfileReturnTab = "hunters";
    private String lastGuildClickKey = "";
    private long lastGuildClickMs = 0L;
    private String debugMode = "system";
    private int debugHunterSelected = 0;
    private String debugHunterSection = "core";

    private EditBox searchBox;
    private EditBox transferSearchBox;
    private EditBox debugHunterSearchBox;

    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private float uiScale = 1.0F;
    private final long openedAtMs = System.currentTimeMillis();
    private boolean introSkipped = false;

    private record DebugFieldSpec(String stat, String label, String nbtKey, String format) {}

    private int rankerRaidFinderY() { return contentY + 112; }
    private int rankerRaidFinderHeight() { return 154; }
    private int rankerRaidHistoryY() { return rankerRaidFinderY() + rankerRaidFinderHeight() + 8; }

    /**
     * Mouse events arrive in window coordinates but the screen is laid out in unscaled UI units,
     * so every handler divides by uiScale first; the 0.0001 floor keeps a zero scale from dividing
     * by zero.
     */
    private int toUiX(double mouseX) { return (int) Math.floor(mouseX / Math.max(0.0001F, uiScale)); }
    private int toUiY(double mouseY) { return (int) Math.floor(mouseY / Math.max(0.0001F, uiScale)); }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toUiX(mouseX), toUiY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are distances, not positions, so they are divided by the same scale without
        // flooring; at uiScale 2.0 a 10 pixel drag becomes 5 UI units.
        double scale = Math.max(0.0001F, uiScale);
        return super.mouseDragged(toUiX(mouseX), toUiY(mouseY), button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = toUiX(mouseX);
        mouseY = toUiY(mouseY);
        // Each wheel notch moves two rows; wheel up (positive scrollY) lowers the offset. Only the
        // lower bound is kept here, and the click and draw code clamps the upper bound against the
        // list size.
        int delta = scrollY > 0 ? -2 : 2;
        // On the debug hunter view, the pointer's column picks what scrolls: right of the hunter
        // list scrolls the field editor, otherwise the list. The column split repeats the layout
        // in clickDebug and must stay in step with it.
        if (tab.equals("debug") && debugMode.equals("hunters")) {
            int x = contentX + 10;
            int w = contentW - 20;
            int leftW = clamp((int) Math.round(w * 0.33), 165, 260);
            int rightX = x + leftW + 8;
            if (mouseX >= rightX) {
                debugFieldScroll = Math.max(0, debugFieldScroll + delta);
            } else {
                scroll = Math.max(0, scroll + delta);
            }
            return true;
        }
        // Raid tabs split vertically: below the top of the history block the history list scrolls,
        // above it the raid finder does.
        if ((tab.equals("raids") || tab.equals("guild_raids"))) {
            int historyY = rankerRaidHistoryY();
            if (mouseY >= historyY) {
                raidHistoryScroll = Math.max(0, raidHistoryScroll + delta);
            } else {
                scroll = Math.max(0, scroll + delta);
            }
            return true;
        }
        // Tabs listed here share the single scroll offset; any tab not listed passes the wheel to
        // the default Screen handling.
        if (tab.equals("ranking") || tab.equals("contacts") || tab.equals("guild_profile") || tab.equals("my_guild") || tab.equals("hunters") || tab.equals("infirmary")
                || tab.equals("headquarters") || tab.equals("recruitment") || tab.equals("transfers") || tab.equals("debug") || tab.equals("teams")
                || tab.equals("gates") || tab.equals("storage") || tab.equals("offers") || tab.equals("shop") || tab.equals("my_team") || tab.equals("emergency") || tab.equals("partnerships")) {
            scroll = Math.max(0, scroll + delta);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Any key other than Escape skips the opening intro
        if (!introSkipped && System.currentTimeMillis() - openedAtMs < 1100L && keyCode != 256) {
            introSkipped = true;
            return true;
        }
        // While a modal is open, Escape closes only the modal, and Enter (257) is turned into a
        // click at the confirm button's spot; that offset must match where the modal draws the
        // button.
        if (!modalMode.isEmpty()) {
            if (keyCode == 256) { closeModal(); return true; }
            if (keyCode == 257) {
                // Enter acts as a click on the modal's confirm button
                int x = modalX();
                int y = modalY();
                int w = modalWidth();
                return clickModal(x + w - 60, y + 118);
            }
        }
        // Enter in the directory search starts again at page 1 so a new query never opens past the
        // end of its results.
        if (keyCode == 257 && tab.equals("directory") && searchBox.isFocused()) {
            page = 1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        // A new transfer search drops the selection, because selected indexes rows of the old
        // result list.
        if (keyCode == 257 && tab.equals("transfers") && transferSearchBox != null && transferSearchBox.isFocused()) {
            scroll = 0;
            selected = -1;
            selectedKind = "";
            HunterSocietyNetwork.request(tab, 1, transferSearchBox.getValue());
            loading = true;
            return true;
        }
        // A new debug hunter search resets the list position and selects the first row, since the
        // old index may not exist in the new results.
        if (keyCode == 257 && tab.equals("debug") && debugMode.equals("hunters") && debugHunterSearchBox != null
                && debugHunterSearchBox.isFocused()) {
            page = 1;
            scroll = 0;
            debugHunterSelected = 0;
            HunterSocietyNetwork.request(tab, page, debugHunterSearchBox.getValue());
            loading = true;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The hub does not pause the game while it is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Handles clicks on the debug tab; only works when the view reports operator. Each hit returns
     * true at once, so at most one action fires per click.
     */
    private boolean clickDebug(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("operator")) return false;
        int x = contentX + 10;
        int y = contentY + 5;
        int w = contentW - 20;
        int gap = 6;
        // Four mode tabs share the width with three gaps; each is at least 56 wide, so on a narrow
        // panel they may run past the right edge.
        int tabW = Math.max(56, (w - gap * 3) / 4);
        String[] modes = new String[]{"system", "guild", "hunters", "gates"};
        for (int i = 0; i < modes.length; i++) {
            int bx = x + i * (tabW + gap);
            if (inside(mouseX, mouseY, bx, y, tabW, 21)) {
                debugMode = modes[i];
                scroll = 0;
                debugFieldScroll = 0;
                // Switching to the hunters mode selects the first hunter again, since the old
                // index may not fit the current list.
                if (debugMode.equals("hunters")) debugHunterSelected = 0;
                updateWidgetVisibility();
                return true;
            }
        }
        int bodyY = y + 30;
        if (debugMode.equals("system")) {
            int buttonY = bodyY + 36;
            int debugGap = 6;
            int debugW = Math.max(48, (w - debugGap * 3) / 4);
            if (inside(mouseX, mouseY, x, buttonY, debugW, 22)) { act("DEBUG_30", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + debugW + debugGap, buttonY, debugW, 22)) { act("DEBUG_100", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + (debugW + debugGap) * 2, buttonY, debugW, 22)) { act("DEBUG_365", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + (debugW + debugGap) * 3, buttonY, debugW, 22)) { act("BOOTSTRAP", "", 0L, ""); return true; }
            return false;
        }
        if (debugMode.equals("gates")) {
            int bottom = panelY + panelH - 18;
            int buttonsY = bottom - 28;
            int buttonGap = 7;
            int third = Math.max(72, (w - 28 - buttonGap * 2) / 3);
            // The last button takes whatever width the first two leave, so rounding loss from the
            // division by three goes to it.
            int thirdLast = Math.max(72, w - 28 - third * 2 - buttonGap * 2);
            int startX = x + 14;
            if (inside(mouseX, mouseY, startX, buttonsY, third, 22)) { act("DEBUG_FORCE_GATE", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, startX + third + buttonGap, buttonsY, third, 22)) { act("DEBUG_RESET_GATE_STATS", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, startX + (third + buttonGap) * 2, buttonsY, thirdLast, 22)) { requestCurrent(); return true; }
            return false;
        }
        if (debugMode.equals("guild")) {
            CompoundTag guild = view.getCompound("myGuild");
            // Guild stat editing is only for the owner of a guild; other players get no hit area
            // here.
            if (!guild.getBoolean("hasGuild") || !guild.getBoolean("owner")) return false;
            int rowY = bodyY + 64;
            int rowH = 25;
            int editX = x + w - 57;
            for (int i = 0; i < DEBUG_GUILD_FIELDS.size(); i++) {
                DebugFieldSpec spec = DEBUG_GUILD_FIELDS.get(i);
                int ry = rowY + i * rowH;
                if (inside(mouseX, mouseY, editX, ry + 1, 42, 18)) {
                    openTextModal("debug_guild_stat", spec.stat(), debugRawValue(guild, spec));
                    return true;
                }
            }
            int actionsY = rowY + DEBUG_GUILD_FIELDS.size() * rowH + 8;
            int actionGap = 7;
            int half = Math.max(100, (w - 24 - actionGap) / 2);
            if (inside(mouseX, mouseY, x + 12, actionsY, half, 22)) { act("DEBUG_ACQUISITION_READY", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + 12 + half + actionGap, actionsY, Math.max(90, w - 24 - half - actionGap), 22)) { requestCurrent(); return true; }
            return false;
        }
        // Reaching here means the mode is hunters; with no hunter rows nothing can be clicked.
        ListTag hunters = view.getList("hunterRows", Tag.TAG_COMPOUND);
        if (hunters.isEmpty()) return false;
        // The selection is clamped before use because the list may have shrunk since the last
        // snapshot; getCompound below depends on this.
        debugHunterSelected = clamp(debugHunterSelected, 0, hunters.size() - 1);
        int bottom = panelY + panelH - 18;
        int h = Math.max(190, bottom - bodyY);
        int columnGap = 8;
        int leftW = clamp((int) Math.round(w * 0.33), 165, 260);
        int rightX = x + leftW + columnGap;
        int rightW = Math.max(180, w - leftW - columnGap);
        int rowsY = bodyY + 56;
        int rowH = 28;
        // Rows that fit below the header, at least one; with h = 190, (190 - 65) / 28 gives 4
        // visible rows.
        int visible = Math.max(1, (h - 65) / rowH);
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);

        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int idx = scroll + i;
            if (inside(mouseX, mouseY, x + 7, rowsY + i * rowH, leftW - 15, 24)) {
                debugHunterSelected = idx;
                return true;
            }
        }
        CompoundTag selectedHunter = hunters.getCompound(debugHunterSelected);
        int rx = rightX + 12;
        int innerW = rightW - 24;
        int tabsY = bodyY + 69;
        int subGap = 5;
        int subW = Math.max(44, (innerW - subGap * 2) / 3);
        // The dossier tab takes the leftover width, like the last gate button, so the three tabs
        // fill innerW exactly.
        int dossierW = Math.max(44, innerW - subW * 2 - subGap * 2);
        if (inside(mouseX, mouseY, rx, tabsY, subW, 19)) { debugHunterSection = "core"; debugFieldScroll = 0; return true; }
        if (inside(mouseX, mouseY, rx + subW + subGap, tabsY, subW, 19)) { debugHunterSection = "social"; debugFieldScroll = 0; return true; }
        if (inside(mouseX, mouseY, rx + (subW + subGap) * 2, tabsY, dossierW, 19)) {
            // Remembers debug as the return tab so closing the profile comes back here.
            hunterProfileReturnTab = "debug";
            hunterProfileTarget = selectedHunter.getString("key");
            setTab("hunter_profile");
            return true;
        }
        int forceY = tabsY + 24;
        int forceGap = 6;
        int forceW = Math.max(80, (innerW - forceGap) / 2);
        boolean dead = selectedHunter.getBoolean("dead");
        boolean owner = view.getCompound("myGuild").getBoolean("owner");
        // Forcing a join needs guild ownership, a living hunter and one not already in the
        // player's guild; free agent needs a living hunter who is not already FREE_AGENT. A
        // disabled button's area ignores clicks.
        boolean canJoin = owner && !dead && !selectedHunter.getBoolean("ownGuild");
        boolean canFreeAgent = !dead && !"FREE_AGENT".equals(selectedHunter.getString("affiliation"));
        if (canJoin && inside(mouseX, mouseY, rx, forceY, forceW, 20)) {
            act("DEBUG_FORCE_JOIN_MY_GUILD", selectedHunter.getString("key"), 0L, "");
            return true;
        }
        if (canFreeAgent && inside(mouseX, mouseY, rx + forceW + forceGap, forceY, Math.max(80, innerW - forceW - forceGap), 20)) {
            act("DEBUG_FORCE_FREE_AGENT", selectedHunter.getString("key"), 0L, "");
            return true;
        }
        List<DebugFieldSpec> specs = debugHunterSection.equals("social") ? DEBUG_HUNTER_SOCIAL_FIELDS : DEBUG_HUNTER_CORE_FIELDS;
        int fieldY = forceY + 26;
        // Field rows fill the space left below the force buttons, at least one row; clamping
        // debugFieldScroll here also corrects an offset the wheel pushed too far.
        int available = Math.max(21, bodyY + h - fieldY - 7);
        int fieldRowH = 21;
        int visibleFields = Math.max(1, available / fieldRowH);
        int maxFieldScroll = Math.max(0, specs.size() - visibleFields);
        debugFieldScroll = clamp(debugFieldScroll, 0, maxFieldScroll);
        int editorW = Math.max(80, innerW - 5);
        int editX = rx + editorW - 45;
        for (int i = 0; i < visibleFields && debugFieldScroll + i < specs.size(); i++) {
            int index = debugFieldScroll + i;
            int ry = fieldY + i * fieldRowH;
            if (inside(mouseX, mouseY, editX, ry + 1, 42, 18)) {
                DebugFieldSpec spec = specs.get(index);
                // The target is sent as hunter key and stat joined by "|", so the key is followed
                // by a single separator.
                openTextModal("debug_hunter_stat", selectedHunter.getString("key") + "|" + spec.stat(), debugRawValue(selectedHunter, spec));
                return true;
            }
        }
        return false;
    }

    /**
     * Operator-only shortcut buttons on the profile tab that open the debug tab in a chosen mode.
     */
    private boolean clickProfile(double mouseX, double mouseY) {
        if (!snapshot.getBoolean("operator")) return false;
        int x = contentX + 12;
        int y = contentY + 10 + 64;
        int innerW = contentW - 24;
        int bottom = panelY + panelH - 30;
        int remaining = Math.max(100, Math.min(165, bottom - y - 66));
        int toolsY = y + remaining + 8;
        int toolsH = bottom - toolsY;
        // When the panel is too short to show the tools box, its buttons cannot be clicked either.
        if (toolsH < 44) return false;
        int gap = 6;
        int bx = x + 14;
        int totalButtonsW = innerW - 28;
        int bw = Math.max(48, (totalButtonsW - gap * 2) / 3);
        int by = toolsY + Math.max(23, toolsH - 24);
        int thirdW = Math.max(48, totalButtonsW - bw * 2 - gap * 2);
        if (inside(mouseX, mouseY, bx, by, bw, 19)) {
            debugMode = "system";
            scroll = 0;
            setTab("debug");
            return true;
        }
        if (inside(mouseX, mouseY, bx + bw + gap, by, bw, 19)) {
            debugMode = "guild";
            scroll = 0;
            setTab("debug");
            return true;
        }
        if (inside(mouseX, mouseY, bx + (bw + gap) * 2, by, thirdW, 19)) {
            debugMode = "hunters";
            debugHunterSelected = 0;
            debugHunterSection = "core";
            scroll = 0;
            setTab("debug");
            return true;
        }
        return false;
    }

    private boolean clickGuildProfile(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 5;
        int w = contentW - 20;
        int bottom = panelY + panelH - 18;
        // For a guild that was not found, only the back button is live.
        if (!view.getBoolean("found")) {
            if (inside(mouseX, mouseY, x + 14, y + 58, 86, 20)) { closeGuildProfile(); return true; }
            return false;
        }
        int headerH = panelH < 340 ? 70 : 82;
        if (inside(mouseX, mouseY, x + w - 104, y + headerH - 27, 90, 20)) { closeGuildProfile(); return true; }
        int metricsY = y + headerH + 7;
        // A missing acquisition compound is treated as an empty one, so every flag reads false and
        // the block is hidden.
        CompoundTag acquisition = view.contains("acquisition", Tag.TAG_COMPOUND) ? view.getCompound("acquisition") : new CompoundTag();
        boolean showAcquisition = acquisition.getBoolean("opportunity") || acquisition.getBoolean("negotiating");
        int contextH = 16;
        if (showAcquisition) {
            int ay = metricsY + 36 + contextH;
            String[] planKeys = new String[]{"AUTO", "STAY", "STAFF", "LEAVE"};
            int planX = x + 132;
            int planGap = 4;
            int planW = Math.max(42, Math.min(62, (w - 144 - planGap * 3) / 4));
            for (int i = 0; i < planKeys.length; i++) {
                // Plan buttons need computer access; without it a click on them falls through to
                // the roster below.
                if (computerAccess() && inside(mouseX, mouseY, planX + i * (planW + planGap), ay + 37, planW, 18)) {
                    act("SET_ACQUISITION_MASTER_PLAN", view.getString("key"), 0L, planKeys[i]);
                    return true;
                }
            }
            if (acquisition.getBoolean("negotiating")) {
                String status = acquisition.getString("status");
                if ("COUNTERED".equals(status)) {
                    if (computerAccess() && inside(mouseX, mouseY, x + w - 226, ay + 9, 68, 20)) {
                        act("ACCEPT_GUILD_ACQUISITION", view.getString("key"), 0L, "");
                        return true;
                    }
                    if (computerAccess() && inside(mouseX, mouseY, x + w - 152, ay + 9, 68, 20)) {
                        openAmountModal("guild_acquisition_counter", view.getString("key"),
                                Math.max(acquisition.getLong("playerOffer") + 1L, acquisition.getLong("counterOffer") - 1L));
                        return true;
                    }
                    if (computerAccess() && inside(mouseX, mouseY, x + w - 78, ay + 9, 68, 20)) {
                        act("WITHDRAW_GUILD_ACQUISITION", view.getString("key"), 0L, "");
                        return true;
                    }
                } else if (computerAccess() && inside(mouseX, mouseY, x + w - 132, ay + 9, 122, 20)) {
                    act("WITHDRAW_GUILD_ACQUISITION", view.getString("key"), 0L, "");
                    return true;
                }
            } else if (acquisition.getBoolean("eligible") && computerAccess()
                    && inside(mouseX, mouseY, x + w - 132, ay + 9, 122, 20)) {
                // The opening bid is the suggested offer, at least 1.
                openAmountModal("guild_acquisition", view.getString("key"), Math.max(1L, acquisition.getLong("suggestedOffer")));
                return true;
            }
        }
        // The roster moves down 64 when the acquisition block is shown; this must match the
        // drawing layout.
        int rosterY = metricsY + 36 + contextH + (showAcquisition ? 64 : 0);
        int footerH = 33;
        int rosterH = Math.max(70, bottom - rosterY - footerH - 4);
        int tableY = rosterY + 26;
        int rowsY = tableY + 18;
        ListTag hunters = view.getList("hunters", Tag.TAG_COMPOUND);
        int rowH = 21;
        int visible = Math.max(1, Math.min(14, (rosterY + rosterH - 7 - rowsY) / rowH));
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int index = scroll + i;
            int ry = rowsY + i * rowH;
            if (inside(mouseX, mouseY, x + 7, ry, w - 14, rowH - 2)) {
                CompoundTag hunter = hunters.getCompound(index);
                // For a guild master a second click on the same row within the double-click window
                // opens the dossier instead of selecting it again.
                if (hubMode().equals("GUILD_MASTER") && isHunterDoubleClick(hunter.getString("key"))) {
                    openHunterProfile(hunter.getString("key"));
                    return true;
                }
                selected = index;
                selectedKind = "guild_roster";
                return true;
            }
        }
        // The footer buttons act on the selected roster row, and only while that index is still
        // inside the current list.
        if (selectedKind.equals("guild_roster") && selected >= 0 && selected < hunters.size()) {
            CompoundTag row = hunters.getCompound(selected);
            int footerY = bottom - 25;
            int actionsW = Math.min(250, Math.max(170, w / 3));
            int gapBtn = 6;
            int dossierW = 94;
            int actionW = Math.max(92, actionsW - dossierW - gapBtn);
            int actionX = x + w - actionsW;
            if (hubMode().equals("GUILD_MASTER") && inside(mouseX, mouseY, actionX, footerY, dossierW, 20)) {
                openHunterProfile(row.getString("key"));
                return true;
            }
            String negotiationId = row.getString("negotiationId");
            boolean existing = !negotiationId.isBlank();
            // Transfers are only offered on another guild's roster. An open negotiation can always
            // be reopened, but a new bid needs computer access and a transferable hunter.
            boolean enabled = hubMode().equals("GUILD_MASTER") && !view.getBoolean("ownGuild")
                    && (existing || computerAccess() && row.getBoolean("transferable"));
            if (enabled && inside(mouseX, mouseY, actionX + dossierW + gapBtn, footerY, actionW, 20)) {
                if (existing) {
                    transferMode = "outgoing";
                    setTab("transfers");
                } else {
                    openAmountModal("buy_hunter", row.getString("key"), Math.max(1L, row.getLong("ask")));
                }
                return true;
            }
        }
        return false;
    }

    private boolean clickHunterProfile(double mouseX, double mouseY) {
        int x = contentX + 10;
        int y = contentY + 6;
        int w = contentW - 20;
        int headerH = panelH < 340 ? 66 : 76;
        if (!view().getBoolean("found")) {
            if (inside(mouseX, mouseY, x + 14, y + 58, 86, 20)) { closeHunterProfile(); return true; }
            return false;
        }
        CompoundTag view = view();
        // For a hunter in another guild, the transfer button opens the running negotiation if one
        // exists, or else a new bid if allowed; otherwise the click goes on to the close check.
        if (view.getBoolean("externalGuildHunter") && inside(mouseX, mouseY, x + w - 220, y + headerH - 27, 110, 20)) {
            String negotiationId = view.getString("openNegotiationId");
            if (!negotiationId.isBlank()) {
                transferMode = "outgoing";
                setTab("transfers");
                return true;
            }
            if (computerAccess() && view.getBoolean("transferable")) {
                openAmountModal("buy_hunter", view.getString("key"), Math.max(1L, view.getLong("transferAsk")));
                return true;
            }
        }
        if (inside(mouseX, mouseY, x + w - 104, y + headerH - 27, 90, 20)) { closeHunterProfile(); return true; }
        return false;
    }

    /**
     * True when the same non-blank key is clicked twice within 420 ms. Every call records the key
     * and time, so a third fast click counts as a double click too; blank or null keys leave the
     * stored state as it is.
     */
    private boolean isGuildDoubleClick(String guildKey) {
        if (guildKey != null && !guildKey.isBlank()) {
            long now = System.currentTimeMillis();
            boolean doubleClick = guildKey.equals(lastGuildClickKey) && now - lastGuildClickMs <= 420L;
            lastGuildClickKey = guildKey;
            lastGuildClickMs = now;
            return doubleClick;
        }
        return false;
    }
}
