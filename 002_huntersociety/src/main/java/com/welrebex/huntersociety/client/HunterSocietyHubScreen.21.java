package com.welrebex.huntersociety.client;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0, selected = -1;
    private String selectedKind = "";
    private String gateSection = "available";

    private String transferMode = "market";
    private int selectedGateTeam = 0;

    private String selectedGateTeamGateKey = "";
    private long stagedAmount = 0L, stagedSecondAmount = 0L;
    private String stagedTarget = "", stagedGrade = "MEMBER";

    private EditBox transferSearchBox;

    private int panelY, panelH, contentX, contentY, contentW;

    // Handles clicks on the gate tab: section buttons, the gate list and the detail panel actions.
    private boolean clickGates(double mouseX, double mouseY) {
        CompoundTag view = view();
        // Only the owner of a guild can act on gates; returning false lets the click fall through
        // to other handlers.
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")) return false;

        ListTag available = view.getList("available", Tag.TAG_COMPOUND);
        ListTag traffic = view.getList("traffic", Tag.TAG_COMPOUND);
        ListTag active = view.getList("activeOps", Tag.TAG_COMPOUND);
        ListTag owned = view.getList("owned", Tag.TAG_COMPOUND);
        ListTag rightsDeals = view.getList("rightsDeals", Tag.TAG_COMPOUND);
        ListTag history = view.getList("history", Tag.TAG_COMPOUND);
        ListTag teams = view.getList("teams", Tag.TAG_COMPOUND);

        int x = contentX + 10;
        int y = contentY + 16;
        int w = contentW - 20;
        int gap = 4;
        int segW = Math.max(42, (w - gap * 5) / 6);
        String[] sections = {"available", "traffic", "active", "owned", "rights", "history"};
        for (int i = 0; i < sections.length; i++) {
            // The last segment takes up the remaining width
            int sw = i == sections.length - 1 ? Math.max(42, w - (segW + gap) * 5) : segW;
            if (inside(mouseX, mouseY, x + i * (segW + gap), y, sw, 22)) {
                // Switching section clears the selection, the chosen owned-gate team key and the
                // scroll, since indexes from one list are meaningless in another.
                gateSection = sections[i]; selectedGateTeamGateKey = ""; selected = -1; selectedKind = ""; scroll = 0; return true;
            }
        }

        int top = y + 47;
        int leftW = gateListWidth(w);
        int rightX = x + leftW + 8;
        int rightW = Math.max(120, w - leftW - 8);
        int h = panelY + panelH - 38 - top;
        // Detail layouts use smaller offsets when the panel is under 175 px tall, and every hit
        // box below must use the same offsets as the drawing code.
        boolean compactDetail = h < 175;
        ListTag list = switch (gateSection) { case "traffic" -> traffic; case "active" -> active; case "owned" -> owned; case "rights" -> rightsDeals; case "history" -> history; default -> available; };
        int rowsY = top + 29;
        // Rows are 27 px apart and at most 11 fit; at least one row is always tried so a very
        // short panel still accepts a click on the first row.
        int visible = Math.max(1, Math.min(11, (h - 39) / 27));
        for (int i = 0; i < visible && scroll + i < list.size(); i++) {
            if (inside(mouseX, mouseY, x + 8, rowsY + i * 27, leftW - 16, 23)) {
                // Picking a different owned gate drops the team key tied to the previously
                // selected gate.
                selected = scroll + i; selectedKind = gateSelectionKind(); if (gateSection.equals("owned")) selectedGateTeamGateKey = ""; return true;
            }
        }
        // A row-area click that hit no row falls through here; the selection only counts if it was
        // made in this same section (kind matches) and still indexes into the list, since the
        // server view can shrink between refreshes.
        if (selected < 0 || !selectedKind.equals(gateSelectionKind()) || selected >= list.size()) return false;
        if (gateSection.equals("history")) return false;
        CompoundTag row = list.getCompound(selected);
        int dx = rightX + 14;

        if (gateSection.equals("available")) {
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), ty = metricsY + (compactDetail ? 31 : 33);
            int cardY = ty + (compactDetail ? 12 : 14);
            int teamCardH = compactDetail ? 30 : 34;
            CompoundTag team = null;
            // The team index is clamped before use because the team list can change size between
            // view refreshes; the arrow buttons wrap around, so with 3 teams stepping back from 0
            // lands on 2, and they do nothing with a single team.
            if (!teams.isEmpty()) { selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1); team = teams.getCompound(selectedGateTeam); if (inside(mouseX, mouseY, rightX + rightW - 66, cardY + 4, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam - 1 + teams.size()) % teams.size(); return true; } if (inside(mouseX, mouseY, rightX + rightW - 40, cardY + 4, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam + 1) % teams.size(); return true; } }
            int actionsY = cardY + teamCardH + 5;
            int actionsGap = 6;
            int half = Math.max(44, (rightW - 28 - actionsGap) / 2);
            if (team != null && inside(mouseX, mouseY, dx, actionsY, half, 20) && team.getBoolean("available") && team.getInt("members") > 0) { act("DEPLOY_GATE", row.getString("key"), 0L, team.getString("key")); return true; }
            if (inside(mouseX, mouseY, dx + half + actionsGap, actionsY, Math.max(44, rightW - 28 - half - actionsGap), 20)) { act("CLAIM_GATE", row.getString("key"), 0L, ""); return true; }
            return false;
        }

        if (gateSection.equals("traffic")) {
            // The rights offer button is only live on gates owned by another guild whose rights
            // can be transferred.
            if (!row.getBoolean("owned") || row.getBoolean("ownedByGuild") || !row.getBoolean("transferableRights")) return false;
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27);
            // The suggested offer never starts below 500.
            if (inside(mouseX, mouseY, dx, metricsY + 121, rightW - 28, 20)) { openAmountModal("gate_rights_offer", row.getString("key"), Math.max(500L, row.getLong("rightsValue"))); return true; }
            return false;
        }

        if (gateSection.equals("rights")) {
            // Only open deals accept actions; the button set depends on whose turn it is, with
            // withdraw as the single full-width button otherwise.
            if (!"OPEN".equals(row.getString("status"))) return false;
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), actionsY = metricsY + 93;
            int actionGap = 5;
            if (row.getBoolean("yourTurn")) {
                int third = Math.max(42, (rightW - 28 - actionGap * 2) / 3);
                if (inside(mouseX, mouseY, dx, actionsY, third, 20) && row.getBoolean("canAccept")) { act("ACCEPT_GATE_RIGHTS", row.getString("key"), 0L, ""); return true; }
                if (inside(mouseX, mouseY, dx + third + actionGap, actionsY, third, 20) && row.getBoolean("canCounter")) { openAmountModal("gate_rights_counter", row.getString("key"), Math.max(1L, row.getLong("amount"))); return true; }
                // The last button takes the leftover width so the three buttons fill the row
                // exactly.
                if (inside(mouseX, mouseY, dx + (third + actionGap) * 2, actionsY, Math.max(42, rightW - 28 - third * 2 - actionGap * 2), 20) && row.getBoolean("canReject")) { act("REJECT_GATE_RIGHTS", row.getString("key"), 0L, ""); return true; }
            } else if (inside(mouseX, mouseY, dx, actionsY, rightW - 28, 20) && row.getBoolean("canWithdraw")) { act("WITHDRAW_GATE_RIGHTS", row.getString("key"), 0L, ""); return true; }
            return false;
        }

        if (gateSection.equals("active")) {
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), controlY = metricsY + (compactDetail ? 62 : 69);
            if (inside(mouseX, mouseY, dx, controlY + 14, rightW - 28, 20)) { act("RECALL_GATE", row.getString("key"), 0L, ""); return true; }
            return false;
        }

        if (gateSection.equals("owned")) {
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), teamY = metricsY + (compactDetail ? 61 : 68), teamH = 28;
            CompoundTag miningTeam = null;
            if (!row.getBoolean("mining") && !teams.isEmpty()) {
                selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1);
                miningTeam = teams.getCompound(selectedGateTeam);
                if (inside(mouseX, mouseY, rightX + rightW - 66, teamY + 5, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam - 1 + teams.size()) % teams.size(); return true; }
                if (inside(mouseX, mouseY, rightX + rightW - 40, teamY + 5, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam + 1) % teams.size(); return true; }
            }
            int actionsY = teamY + teamH + 5;
            int actionsGap = 5;
            int actionsW = Math.max(96, rightW - 28);
            int bw = Math.max(30, (actionsW - actionsGap * 2) / 3);
            // Stopping mining is always allowed; starting needs a free team with at least
            // requiredCrew members and a reserve above zero.
            boolean canToggleMining = row.getBoolean("mining") || (miningTeam != null && miningTeam.getBoolean("available") && miningTeam.getInt("members") >= row.getInt("requiredCrew") && row.getInt("reserve") > 0);
            // When mining is already on, the toggle sends an empty team key; otherwise
            // canToggleMining guarantees miningTeam is non-null here, so getString on it cannot
            // hit a null team.
            if (inside(mouseX, mouseY, dx, actionsY, bw, 20) && canToggleMining) { act("TOGGLE_GATE_MINING", row.getString("key"), 0L, row.getBoolean("mining") ? "" : miningTeam.getString("key")); return true; }
            if (inside(mouseX, mouseY, dx + bw + actionsGap, actionsY, bw, 20) && row.getInt("stored") > 0) { act("COLLECT_GATE_CRYSTALS", row.getString("key"), 0L, ""); return true; }
            if (inside(mouseX, mouseY, dx + (bw + actionsGap) * 2, actionsY, Math.max(30, actionsW - bw * 2 - actionsGap * 2), 20)) { act("RELEASE_GATE", row.getString("key"), 0L, ""); return true; }
            return false;
        }
        return false;
    }

    // Handles clicks on the free agent list and its sign button.
    private boolean clickRecruitment(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", Tag.TAG_COMPOUND);
        int startY = contentY + 64;
        // Rows are 22 px apart and at most 10 fit, with at least one always tried.
        int visible = Math.max(1, Math.min(10, (panelY + panelH - 60 - startY) / 22));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            if (inside(mouseX, mouseY, contentX + 7, startY + i * 22, contentW - 15, 19)) {
                int index = scroll + i; CompoundTag hunter = rows.getCompound(index);
                // A second click on the same hunter opens the profile instead of changing the
                // selection.
                if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; }
                selected = index; selectedKind = "free_agent"; return true;
            }
        }
        int bottom = panelY + panelH - 47;
        if (inside(mouseX, mouseY, contentX + contentW - 102, bottom, 90, 20) && selectedKind.equals("free_agent") && selected >= 0 && selected < rows.size()) {
            CompoundTag row = rows.getCompound(selected);
            // Staged values carry the ask and expected salary into the grade modal that follows;
            // salary is kept at least 1 and the ask at least 0, and the grade starts at MEMBER.
            stagedSecondAmount = Math.max(0L, row.getLong("ask"));
            stagedAmount = Math.max(1L, row.getLong("expectedSalary"));
            stagedTarget = row.getString("key");
            stagedGrade = "MEMBER";
            openTextModal("free_agent_grade", row.getString("key"), "Member");
            return true;
        }
        return false;
    }

    // Handles clicks on the transfer tab: mode buttons, market search, offer lists and offer actions.
    private boolean clickTransfers(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag incoming = view.getList("incoming", Tag.TAG_COMPOUND); ListTag outgoing = view.getList("outgoing", Tag.TAG_COMPOUND); ListTag history = view.getList("history", Tag.TAG_COMPOUND); ListTag scout = view.getList("scout", Tag.TAG_COMPOUND);

        int navY = contentY + 3;
        int gap = 5;
        int tabW = Math.max(72, Math.min(104, (contentW - 16 - gap * 3) / 4));
        String[] modes = {"market", "incoming", "outgoing", "history"};
        for (int i = 0; i < modes.length; i++) {
            if (inside(mouseX, mouseY, contentX + 8 + i * (tabW + gap), navY, tabW, 21)) {
                // Changing mode resets selection and scroll and updates widget visibility, which
                // shows or hides the search box that only the market uses.
                transferMode = modes[i]; scroll = 0; selected = -1; selectedKind = ""; updateWidgetVisibility(); return true;
            }
        }

        if (transferMode.equals("market")) {
            if (transferSearchBox != null && transferSearchBox.visible) {
                int searchBtnX = transferSearchBox.getX() + transferSearchBox.getWidth() + 6;
                if (inside(mouseX, mouseY, searchBtnX, transferSearchBox.getY(), 64, 18)) {
                    scroll = 0; selected = -1; selectedKind = "";
                    // Searching asks the server for fresh data rather than filtering locally, so
                    // the selection is cleared first.
                    requestCurrent();
                    return true;
                }
            }
            int y = contentY + 81; int bottom = panelY + panelH - 47; int visible = Math.max(1, (bottom - y - 5) / 22);
            for (int i = 0; i < visible && scroll + i < scout.size(); i++) if (inside(mouseX, mouseY, contentX + 8, y + i * 22, contentW - 16, 20)) { int index = scroll + i; CompoundTag hunter = scout.getCompound(index); if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; } selected = index; selectedKind = "scout"; return true; }
            // A click on the buy button for a non-transferable hunter is consumed without opening
            // the modal.
            if (selectedKind.equals("scout") && selected >= 0 && selected < scout.size() && inside(mouseX, mouseY, contentX + contentW - 106, bottom, 94, 20)) { CompoundTag row = scout.getCompound(selected); if (!row.getBoolean("transferable")) return true; openAmountModal("buy_hunter", row.getString("key"), Math.max(1L, row.getLong("ask"))); return true; }
            return false;
        }

        // Any mode other than incoming or outgoing reads the history list, whose rows can be
        // selected but get no actions.
        ListTag rows = transferMode.equals("incoming") ? incoming : transferMode.equals("outgoing") ? outgoing : history;
        String kind = transferMode.equals("incoming") ? "incoming_offer" : transferMode.equals("outgoing") ? "outgoing_offer" : "history_offer";
        int y = contentY + 51;
        int bottom = panelY + panelH - 47;
        int rowH = 34;
        int visible = Math.max(1, (bottom - y - 5) / rowH);
        // The profile shortcut only applies to offers that carry a hunterKey.
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) if (inside(mouseX, mouseY, contentX + 8, y + i * rowH, contentW - 16, rowH - 2)) { int index = scroll + i; CompoundTag offer = rows.getCompound(index); if (offer.contains("hunterKey") && isHunterDoubleClick(offer.getString("hunterKey"))) { openHunterProfile(offer.getString("hunterKey")); return true; } selected = index; selectedKind = kind; return true; }
        if (transferMode.equals("history") || !selectedKind.equals(kind) || selected < 0 || selected >= rows.size()) return false;

        CompoundTag chosen = rows.getCompound(selected); String id = chosen.getString("id");
        // Outgoing offers made as buyer get an extra button for editing the contract terms
        boolean outgoingTerms = transferMode.equals("outgoing") && chosen.getBoolean("viewerBuyer");
        // Buyer-side outgoing offers show four buttons in up to 340 px, others three in up to 254,
        // capped by the content width.
        int actionsW = Math.min(outgoingTerms ? 340 : 254, contentW - 20);
        int gapBtn = 5;
        int countButtons = outgoingTerms ? 4 : 3;
        int bw = Math.max(46, (actionsW - gapBtn * (countButtons - 1)) / countButtons);
        int bx = contentX + contentW - actionsW - 8;

        if (inside(mouseX, mouseY, bx, bottom, bw, 20)) { act("ACCEPT_TRANSFER", id, 0L, ""); return true; }
        if (inside(mouseX, mouseY, bx + bw + gapBtn, bottom, bw, 20)) { openAmountModal("counter_transfer", id, Math.max(1L, chosen.getLong("amount"))); return true; }
        if (outgoingTerms) {
            // Editing terms stages the current bonus, salary and grade, falling back to MEMBER and
            // the label Member when the offer has none.
            if (inside(mouseX, mouseY, bx + (bw + gapBtn) * 2, bottom, bw, 20)) { stagedSecondAmount = Math.max(0L, chosen.getLong("signingBonus")); stagedAmount = Math.max(1L, chosen.getLong("salaryOffer")); stagedTarget = id; stagedGrade = chosen.getString("proposedGrade"); if (stagedGrade.isBlank()) stagedGrade = "MEMBER"; String gradeLabel = chosen.getString("proposedGradeLabel"); openTextModal("transfer_grade", id, gradeLabel.isBlank() ? "Member" : gradeLabel); return true; }
            int lastW = Math.max(46, actionsW - bw * 3 - gapBtn * 3);
            if (inside(mouseX, mouseY, bx + (bw + gapBtn) * 3, bottom, lastW, 20)) { act("WITHDRAW_TRANSFER", id, 0L, ""); return true; }
        } else {
            int thirdW = Math.max(46, actionsW - bw * 2 - gapBtn * 2);
            // The third button rejects an incoming offer but withdraws an outgoing one.
            if (inside(mouseX, mouseY, bx + (bw + gapBtn) * 2, bottom, thirdW, 20)) { act(transferMode.equals("incoming") ? "REJECT_TRANSFER" : "WITHDRAW_TRANSFER", id, 0L, ""); return true; }
        }
        return false;
    }

}
