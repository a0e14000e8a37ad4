package com.welrebex.huntersociety.client;

import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Client hub screen driven by a server snapshot; every click handler recomputes the same geometry
 * the renderer uses, so layout numbers here must stay in step with drawing code or clicks land on
 * the wrong control.
 */
public final class HunterSocietyHubScreen extends Screen {

    private CompoundTag snapshot;
    private String tab = "overview";
    private int page = 1;
    private int scroll = 0;
    /**
     * Index into the list named by selectedKind; -1 means nothing selected. Handlers check both
     * kind and bounds before using it, because the list can shrink when a new snapshot arrives.
     */
    private int selected = -1;
    private String selectedKind = "";
    private boolean loading = true;
    /**
     * Values staged before a modal opens, so the confirm step can send them without reading the
     * roster again.
     */
    private long stagedAmount = 0L;
    private long stagedSecondAmount = 0L;
    private String stagedTarget = "";
    private String stagedGrade = "MEMBER";

    private EditBox searchBox;

    private EditBox textBox;

    // Layout.
    private int panelY;

    private int panelH;

    private int contentX;

    private int contentY;

    private int contentW;

    /**
     * The create button only fires when every server flag allows it and the trimmed name has at
     * least three characters; a click on a greyed button falls through to the ranker switch check
     * and may return false.
     */
    private boolean clickGuildSetup(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 14;
        int y = contentY + 8;
        int boxW = contentW - 28;
        int boxY = y + 34;
        int switchY = panelY + panelH - 34;
        int fieldY = boxY + 42;
        // Create button width stays between 82 and 122, e.g. boxW 300 gives 100, boxW 600 caps at
        // 122.
        int createW = Math.min(122, Math.max(82, boxW / 3));
        int createX = x + boxW - 14 - createW;
        boolean ready = view.getBoolean("registeredHunter") && view.getBoolean("unaffiliated") && view.getBoolean("moneyOk") && textBox != null && textBox.getValue().trim().length() >= 3;
        if (inside(mouseX, mouseY, createX, fieldY - 1, createW, 22) && ready) {
            act("CREATE_GUILD", textBox.getValue(), 0L, "");
            return true;
        }
        if (inside(mouseX, mouseY, x, switchY, Math.min(140, boxW), 20)) {
            act("CHOOSE_RANKER", "", 0L, "");
            return true;
        }
        return false;
    }

    private boolean clickOverview(double mouseX, double mouseY) {
        // Guild masters see a different quick-action column; its split differs from the hunter
        // layout below, so each branch computes its own widths.
        if (hubMode().equals("GUILD_MASTER")) {
            int x = contentX + 10;
            int y = contentY + 14 + 70;
            int innerW = contentW - 20;
            // Narrow panels split evenly, wider ones give 55% to the left, e.g. innerW 400 gives
            // leftW 220.
            int leftW = innerW < 360 ? Math.max(1, (innerW - 10) / 2) : (int) Math.round(innerW * 0.55D);
            int rightX = x + leftW + 10;
            int rightW = Math.max(1, innerW - leftW - 10);
            int qy = y + 30;
            int bw = rightW - 24;
            if (inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("hunters"); return true; }
            qy += 25;
            if (inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("gates"); return true; }
            qy += 25;
            // Transfers and finances rows are always stepped over even when hidden, so the gates
            // button keeps its position either way.
            if (computerAccess() && inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("transfers"); return true; }
            qy += 25;
            if (computerAccess() && inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("finances"); return true; }
            return false;
        }
        CompoundTag player = snapshot.getCompound("player");
        int x = contentX + 10;
        int y = contentY + 14 + 70;
        int innerW = contentW - 20;
        int leftW = Math.max(220, (int) Math.round(innerW * 0.52D));
        int rightX = x + leftW + 10;
        int rightW = innerW - leftW - 10;
        // The vertical offsets below mirror the status lines drawn above the buttons; each branch
        // must add exactly the height the renderer used, or the three buttons shift.
        int qy = y + 28;
        if (player.getBoolean("affiliated")) {
            qy += 34;
            if (view().contains("primaryNeed")) {
                qy += 17;
            }
            qy += 6;
        } else {
            if (view().getBoolean("pendingGuildInvite")) {
                qy += 34;
                // The two invite buttons are 6 px apart (12 and 18 offsets); each is at least 46
                // wide.
                int half = Math.max(46, (rightW - 30) / 2);
                if (inside(mouseX, mouseY, rightX + 12, qy, half, 20)) {
                    act("ACCEPT_GUILD_INVITE", "", 0L, "");
                    return true;
                }
                if (inside(mouseX, mouseY, rightX + 18 + half, qy, half, 20)) {
                    act("DECLINE_GUILD_INVITE", "", 0L, "");
                    return true;
                }
                qy += 27;
            } else {
                qy += 36;
            }
        }
        int buttonW = Math.max(72, rightW - 24);
        if (inside(mouseX, mouseY, rightX + 12, qy, buttonW, 20)) {
            // The first and third buttons change destination with affiliation but keep the same
            // position.
            setTab(player.getBoolean("affiliated") ? "my_guild" : "directory");
            return true;
        }
        qy += 25;
        if (inside(mouseX, mouseY, rightX + 12, qy, buttonW, 20)) {
            setTab("profile");
            return true;
        }
        qy += 25;
        if (inside(mouseX, mouseY, rightX + 12, qy, buttonW, 20)) {
            setTab(player.getBoolean("affiliated") ? "guild_raids" : "ranking");
            return true;
        }
        return false;
    }

    private boolean clickRankerCareer(double mouseX, double mouseY) {
        int x = contentX + 12;
        int y = contentY + 8 + 64;
        int w = contentW - 24;
        int gap = 8;
        // Card height is at least 142 even on short panels, so the buttons may sit below the panel
        // edge rather than overlap the text.
        int h = Math.max(142, panelY + panelH - 22 - y);
        int leftW = Math.max(170, (w - gap) / 2);
        int rightW = Math.max(170, w - leftW - gap);
        int by = y + h - 27;
        int bw = Math.min(150, Math.max(92, rightW - 28));
        // The train button is checked before the leadership offer so it wins if the hit boxes ever
        // overlap.
        if (inside(mouseX, mouseY, x + leftW + gap + 14, by, bw, 20)) {
            act("RANKER_TRAIN", "", 0L, "");
            return true;
        }
        CompoundTag view = view();
        if (view.getBoolean("leadershipOffer")) {
            int halfW = Math.max(70, (leftW - 34) / 2);
            if (inside(mouseX, mouseY, x + 14, by, halfW, 20)) {
                act("ACCEPT_GUILD_LEADERSHIP", "", 0L, "");
                return true;
            }
            if (inside(mouseX, mouseY, x + 20 + halfW, by, halfW, 20)) {
                act("DECLINE_GUILD_LEADERSHIP", "", 0L, "");
                return true;
            }
        } else if (!snapshot.getCompound("player").getBoolean("affiliated")) {
            int browseW = Math.min(140, Math.max(100, leftW - 28));
            if (inside(mouseX, mouseY, x + 14, by, browseW, 20)) {
                setTab("directory");
                return true;
            }
        }
        return false;
    }

    private boolean clickRankerOffers(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag offers = view.getList("offers", 10);
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        int offerH = Math.min(150, Math.max(86, panelH / 2));
        int rowsY = y + 28;
        int rowH = 31;
        // Shows one to three offer rows, e.g. offerH 150 gives (150-57)/31 = 3.
        int visible = Math.max(1, Math.min(3, (offerH - 57) / rowH));
        int maxScroll = Math.max(0, offers.size() - visible);
        // Scroll is clamped here too because the offer list can shrink between snapshots.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < offers.size(); i++) {
            if (inside(mouseX, mouseY, x + 10, rowsY + i * rowH, w - 20, 27)) {
                selected = scroll + i;
                selectedKind = "ranker_offer";
                return true;
            }
        }
        // Accept needs the offer still open and the player unaffiliated; reject only needs it
        // open.
        if (selectedKind.equals("ranker_offer") && selected >= 0 && selected < offers.size()) {
            CompoundTag chosen = offers.getCompound(selected);
            int gap = 6;
            int bw = Math.max(70, (w - 28 - gap) / 2);
            int by = y + offerH - 26;
            if (inside(mouseX, mouseY, x + 14, by, bw, 19) && chosen.getBoolean("open") && !view.getBoolean("affiliated")) {
                act("RANKER_ACCEPT_OFFER", chosen.getString("shortId"), 0L, "");
                return true;
            }
            if (inside(mouseX, mouseY, x + 14 + bw + gap, by, Math.max(70, w - 28 - bw - gap), 19) && chosen.getBoolean("open")) {
                act("RANKER_REJECT_OFFER", chosen.getString("shortId"), 0L, "");
                return true;
            }
        }
        y += offerH + 8;
        int historyH = Math.max(72, panelY + panelH - 12 - y);
        int browseW = Math.min(128, Math.max(88, w - 28));
        if (!snapshot.getCompound("player").getBoolean("affiliated") && inside(mouseX, mouseY, x + w - 14 - browseW, y + historyH - 27, browseW, 20)) {
            setTab("directory");
            return true;
        }
        return false;
    }

    private boolean clickRankerRaids(double mouseX, double mouseY) {
        CompoundTag view = view();
        boolean affiliated = view.getBoolean("affiliated");
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        if (!affiliated) {
            int gap = 8;
            int half = Math.max(130, (w - gap) / 2);
            if (inside(mouseX, mouseY, x + 14, y + 66, half - 28, 20) && view.getBoolean("independentContractAvailable")) {
                act("RANKER_RAID_CONTRACT", "", 0L, "");
                return true;
            }
            int rx = x + half + gap;
            if (inside(mouseX, mouseY, rx + 14, y + 66, w - half - gap - 28, 20) && view.getBoolean("emergencyContractAvailable")) {
                act("RANKER_EMERGENCY", "", 0L, "");
                return true;
            }
        }
        // Finder rows start lower when a search is active, since that state adds a cancel line;
        // top must track this or row buttons misalign.
        int finderY = rankerRaidFinderY();
        int finderH = rankerRaidFinderHeight();
        CompoundTag finderState = view.contains("finderState", 10) ? view.getCompound("finderState") : new CompoundTag();
        String state = finderState.getString("state");
        int top = finderY + 27;
        if (!state.isBlank() && !"IDLE".equals(state)) {
            if (inside(mouseX, mouseY, x + w - 94, top - 5, 80, 18)) {
                act("RAID_FINDER_CANCEL", "", 0L, "");
                return true;
            }
            top += 21;
        } else {
            top += 19;
        }
        ListTag rows = view.getList("finderRows", 10);
        int rowH = 29;
        int bottom = finderY + finderH - 8;
        // Between one and four rows fit, based on space between top and the bottom margin.
        int capacity = Math.max(1, Math.min(4, (bottom - top) / rowH));
        int maxScroll = Math.max(0, rows.size() - capacity);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < capacity && scroll + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(scroll + i);
            int ry = top + i * rowH;
            // The row button sends an action only for the three known states; any other state
            // makes the click do nothing and return false.
            if (inside(mouseX, mouseY, x + w - 105, ry + 2, 91, 20)) {
                String rowState = row.getString("state");
                if ("FIND_TEAM".equals(rowState)) {
                    act("RAID_FINDER_FIND_TEAM", row.getString("key"), 0L, "");
                    return true;
                }
                if ("REGISTER".equals(rowState)) {
                    act("RAID_FINDER_REGISTER", row.getString("key"), 0L, "");
                    return true;
                }
                if ("JOIN_PARTY".equals(rowState)) {
                    act("RAID_FINDER_JOIN_PARTY", row.getString("key"), 0L, "");
                    return true;
                }
            }
        }
        return false;
    }

    private boolean clickDirectory(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", 10);
        // A new search always restarts at page 1 and marks the screen loading until the reply
        // arrives.
        if (inside(mouseX, mouseY, directorySearchButtonX(), directorySearchY(), directorySearchButtonWidth(), 18)) {
            page = 1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        int y = contentY + 51;
        int bottom = panelY + panelH - 47;
        int tableBottom = bottom - 18;
        // Directory rows are one server page, so row i maps straight to list index i with no
        // scroll offset.
        int visible = Math.max(1, Math.min(rows.size(), Math.max(1, (tableBottom - y) / 23)));
        for (int i = 0; i < visible; i++) {
            if (inside(mouseX, mouseY, contentX + 7, y + i * 23, contentW - 14, 20)) {
                CompoundTag row = rows.getCompound(i);
                String rowKey = row.contains("guildId") ? row.getString("guildId") : row.getString("key");
                // A second click on the same guild opens its profile instead of only selecting it.
                if (isGuildDoubleClick(rowKey)) {
                    openGuildProfile(rowKey);
                    return true;
                }
                selected = i;
                selectedKind = "directory";
                return true;
            }
        }
        int gapBtn = 6;
        int actionsW = Math.min(280, contentW - 16);
        // Prev and next widths stay between 52 and 68; apply takes the rest but at least 72.
        int prevW = Math.max(52, Math.min(68, (actionsW - gapBtn * 2) / 3));
        int nextW = prevW;
        int applyW = Math.max(72, actionsW - prevW - nextW - gapBtn * 2);
        int actionsX = contentX + contentW - 8 - actionsW;
        // Paging reads the page from the snapshot rather than the local field, so it follows what
        // the server actually sent, and clears the selection since the indices change.
        if (inside(mouseX, mouseY, actionsX, bottom, prevW, 20) && view.getInt("page") > 1) {
            page = view.getInt("page") - 1;
            selected = -1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        if (inside(mouseX, mouseY, actionsX + prevW + gapBtn, bottom, nextW, 20) && view.getInt("page") < view.getInt("maxPage")) {
            page = view.getInt("page") + 1;
            selected = -1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        if (inside(mouseX, mouseY, actionsX + prevW + gapBtn + nextW + gapBtn, bottom, applyW, 20) && selectedKind.equals("directory") && selected >= 0 && selected < rows.size()) {
            CompoundTag chosen = rows.getCompound(selected);
            // Affiliated players cannot apply, so the same button opens the guild profile instead.
            if (snapshot.getCompound("player").getBoolean("affiliated")) {
                openGuildProfile(chosen.contains("guildId") ? chosen.getString("guildId") : chosen.getString("key"));
            } else {
                act("APPLY", chosen.getString("key"), 0L, "");
            }
            return true;
        }
        return false;
    }

    private boolean clickMyGuild(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild")) {
            int buttonY = panelY + panelH - 42;
            if (inside(mouseX, mouseY, contentX + contentW - 136, buttonY, 118, 20)) {
                setTab("create_guild");
                return true;
            }
            return false;
        }
        // Management entry point: owners and managers get a dedicated
        // top-right button on the guild tab.
        boolean showManagementButton = (view.getBoolean("owner") || view.getBoolean("manager")) && tab.equals("my_guild");
        if (showManagementButton && inside(mouseX, mouseY, contentX + contentW - 118, contentY + 12, 106, 20)) {
            setTab("management");
            return true;
        }
        // The sort button moves left when the management button occupies the top-right slot.
        int sortButtonX = contentX + contentW - (showManagementButton ? 224 : 112);
        if (inside(mouseX, mouseY, sortButtonX, contentY + 12, 100, 20)) {
            cycleGuildHunterSort();
            return true;
        }
        ListTag hunters = view.getList("hunters", 10);
        // Rows are drawn sorted but selected stores the index in the unsorted server list, so
        // later actions read the right hunter after a re-sort.
        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int bottom = panelY + panelH - 47;
        int tableY = contentY + 18 + 46;
        int rowsStart = tableY + 20;
        int visible = Math.max(1, Math.min(12, (bottom - 8 - rowsStart) / 22));
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            if (inside(mouseX, mouseY, contentX + 7, rowsStart + i * 22, contentW - 15, 19)) {
                CompoundTag hunter = sortedHunters.get(scroll + i);
                int index = findHunterIndex(hunters, hunter.getString("key"));
                if (isHunterDoubleClick(hunter.getString("key"))) {
                    openHunterProfile(hunter.getString("key"));
                    return true;
                }
                selected = index;
                selectedKind = "roster";
                return true;
            }
        }
        boolean hasSelection = selectedKind.equals("roster") && selected >= 0 && selected < hunters.size();
        CompoundTag selectedHunter = hasSelection ? hunters.getCompound(selected) : null;
        boolean canHandleCareer = view.getBoolean("owner") || view.getBoolean("canHandleHunterCareer");
        // A pending resignation takes priority over the owner sale and leave buttons, which share
        // the bottom row.
        if (selectedHunter != null && selectedHunter.getBoolean("resignationPending") && canHandleCareer) {
            int bx = contentX + contentW - 218;
            if (inside(mouseX, mouseY, bx, bottom, 94, 20)) {
                stagedTarget = selectedHunter.getString("key");
                // Retention offer starts from the current salary, at least 1.
                stagedAmount = Math.max(1L, selectedHunter.getLong("salary"));
                stagedSecondAmount = 0L;
                stagedGrade = selectedHunter.getString("guildGrade");
                if (stagedGrade.isBlank()) stagedGrade = "MEMBER";
                openTextModal("retention_grade", stagedTarget, selectedHunter.getString("guildGradeLabel"));
                return true;
            }
            if (inside(mouseX, mouseY, bx + 100, bottom, 106, 20)) {
                act("ACCEPT_HUNTER_RESIGNATION", selectedHunter.getString("key"), 0L, "");
                return true;
            }
        } else if (view.getBoolean("owner")) {
            // Owner-only hunter sale as a direct roster action.
            if (inside(mouseX, mouseY, contentX + contentW - 122, bottom, 110, 20) && hasSelection) {
                CompoundTag h = selectedHunter;
                // Suggested sale price is 10% of value, at least 1, e.g. value 2500 gives 250.
                long suggested = Math.max(1L, Math.round(h.getLong("value") * 0.10D));
                openAmountModal("sell_hunter", h.getString("key"), suggested);
                return true;
            }
        } else {
            // Non-owners without a pending resignation case get a leave button; it does not need a
            // selection.
            if (inside(mouseX, mouseY, contentX + contentW - 102, bottom, 90, 20)) {
                act("LEAVE_GUILD", "", 0L, "");
                return true;
            }
        }
        return false;
    }

    private boolean clickInfirmary(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag injured = view.getList("injured", 10);
        // With no injured hunters nothing is drawn to click, so the click is ignored.
        if (injured.isEmpty()) return false;
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        int bottom = panelY + panelH - 24;
        int gap = 8;
        int bodyY = y + 58;
        int bodyH = Math.max(110, bottom - bodyY);
        // Injury list width is 42% of the panel, held between 210 and 350.
        int leftW = clamp((int) Math.round(w * 0.42D), 210, 350);
        {
            int rowsY = bodyY + 29;
            int rowH = 31;
            int visible = Math.max(1, (bodyH - 38) / rowH);
            int maxScroll = Math.max(0, injured.size() - visible);
            scroll = clamp(scroll, 0, maxScroll);
            for (int i = 0; i < visible && scroll + i < injured.size(); i++) {
                int idx = scroll + i;
                if (inside(mouseX, mouseY, x + 8, rowsY + i * rowH, leftW - 17, 27)) {
                    CompoundTag h = injured.getCompound(idx);
                    if (isHunterDoubleClick(h.getString("key"))) { openHunterProfile(h.getString("key")); return true; }
                    selected = idx;
                    selectedKind = "injury";
                    return true;
                }
            }
        }
        return false;
    }

}
