package com.welrebex.huntersociety.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private String gateSection = "available";
    private int selectedGateTeam = 0;
    private String selectedGateTeamGateKey = "";
    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private void renderGates(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 16;
        int w = contentW - 20;
        // Without a guild, or without ownership of it, only the access notice is drawn. The method
        // returns before any list is read or any button is drawn.
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")) {
            sectionBox(graphics, x, y, w, 105, "GATE OPERATIONS");
            graphics.drawString(font, HunterSocietyUiText.tr("§7Guild Master access is required to deploy teams or acquire Gate rights."), x + 14, y + 38, 0xFF9AAABD, false);
            return;
        }
        ListTag available = view.getList("available", Tag.TAG_COMPOUND);
        ListTag traffic = view.getList("traffic", Tag.TAG_COMPOUND);
        ListTag active = view.getList("activeOps", Tag.TAG_COMPOUND);
        ListTag owned = view.getList("owned", Tag.TAG_COMPOUND);
        ListTag rightsDeals = view.getList("rightsDeals", Tag.TAG_COMPOUND);
        ListTag history = view.getList("history", Tag.TAG_COMPOUND);
        ListTag teams = view.getList("teams", Tag.TAG_COMPOUND);

        // ── Gate section tabs ───────────────────────────────────
        int segY = y;
        int gap = 4;
        // Six tabs share the width minus five 4 px gaps, with no tab narrower than 42 px. On
        // narrow screens the floor can push the strip past w.
        int segW = Math.max(42, (w - gap * 5) / 6);
        String[] sections = {"available", "traffic", "active", "owned", "rights", "history"};
        String[] labels = {
            "AVAILABLE " + available.size(), "TRAFFIC " + traffic.size(), "ACTIVE " + active.size(),
            "MINING " + owned.size(), "DEALS " + rightsDeals.size(), "HISTORY " + history.size()
        };
        for (int i = 0; i < sections.length; i++) {
            // The last tab takes whatever width the first five leave, so the strip ends flush with
            // the content edge. Example: w = 400 gives segW = (400 - 20) / 6 = 63, and the last
            // tab is 400 - 67 * 5 = 65 wide.
            int sw = i == sections.length - 1 ? Math.max(42, w - (segW + gap) * 5) : segW;
            drawGateSegment(graphics, x + i * (segW + gap), segY, sw, labels[i], gateSection.equals(sections[i]), mouseX, mouseY);
        }
        int treasuryY = segY + 27;
        graphics.fill(x, treasuryY, x + w, treasuryY + 14, 0x7714212F);
        graphics.drawString(font, HunterSocietyUiText.tr("GUILD TREASURY"), x + 8, treasuryY + 4, 0xFF9AAABD, false);
        String trafficSummary = HunterSocietyUiText.tr("Live traffic") + " " + traffic.size() + "  •  " + HunterSocietyUiText.tr("Recent operations") + " " + history.size();
        // The summary starts at a quarter of the width, but no less than 105 px, to clear the
        // treasury label. It is trimmed to half the width so it does not run into the gold amount.
        graphics.drawString(font, fitTextToWidth(trafficSummary, Math.max(40, w / 2)), x + Math.max(105, w / 4), treasuryY + 4, 0xFF9AAABD, false);
        String goldText = money(view.getLong("gold"));
        // The gold amount is right-aligned 8 px from the box edge, using its measured width.
        graphics.drawString(font, goldText, x + w - 8 - font.width(goldText), treasuryY + 4, 0xFFFFD36A, false);

        int top = y + 47;
        int leftW = gateListWidth(w);
        int rightX = x + leftW + 8;
        int rightW = Math.max(120, w - leftW - 8);
        // The panel height runs from the list top down to 38 px above the panel's bottom edge.
        // Below 175 px the detail pane switches to tighter vertical spacing.
        int h = (panelY + panelH) - 38 - top;
        boolean compactDetail = h < 175;
        String sectionTitle;
        switch (gateSection) {
            case "traffic": sectionTitle = "LIVE GATE TRAFFIC"; break;
            case "active": sectionTitle = "ACTIVE OPERATIONS"; break;
            case "owned": sectionTitle = "OWNED / MINING RIGHTS"; break;
            case "rights": sectionTitle = "GATE RIGHTS MARKET"; break;
            case "history": sectionTitle = "OPERATION HISTORY"; break;
            default: sectionTitle = "NEARBY SLR GATES"; break;
        }
        sectionBox(graphics, x, top, leftW, h, sectionTitle);
        sectionBox(graphics, rightX, top, rightW, h,
            gateSection.equals("history") ? "OPERATION REPORT" : gateSection.equals("rights") ? "NEGOTIATION DETAIL" : "OPERATION DETAIL");
        // Each section name selects its own list. Any value not named here, including "available",
        // falls back to the available Gates.
        ListTag list = gateSection.equals("traffic") ? traffic : gateSection.equals("active") ? active : gateSection.equals("owned") ? owned : gateSection.equals("rights") ? rightsDeals : gateSection.equals("history") ? history : available;
        int rowsY = top + 29;
        // Each row takes 27 px and the header plus padding takes 39 px. Between 1 and 11 rows are
        // shown. Example: h = 200 gives (200 - 39) / 27 = 5 rows.
        int visible = Math.max(1, Math.min(11, (h - 39) / 27));
        int maxScroll = Math.max(0, list.size() - visible);
        // The list can shrink after a refresh or a section switch, so the scroll is clamped on
        // every frame. Example: with 3 rows and 5 visible, maxScroll is 0 and any leftover scroll
        // snaps back to the top.
        scroll = clamp(scroll, 0, maxScroll);
        if (list.isEmpty()) {
            String empty = gateSection.equals("traffic") ? "No occupied, reserved or assigned Gate is visible nearby." : gateSection.equals("active") ? "No team is currently deployed." : gateSection.equals("owned") ? "No Gate is currently owned by your guild." : gateSection.equals("rights") ? "No Gate-rights negotiation is currently recorded." : gateSection.equals("history") ? "No raid or mining operation has been recorded yet." : "No deployable SLR Gate found within 512 blocks.";
            graphics.drawString(font, HunterSocietyUiText.tr(empty), x + 14, rowsY + 8, 0xFF9AAABD, false);
            // The extra hint applies only to the available section, which is the only one filled
            // by walking near portals.
            if (gateSection.equals("available")) graphics.drawString(font, HunterSocietyUiText.tr("Move closer to a portal, then Refresh."), x + 14, rowsY + 25, 0xFF9AAABD, false);
        }
        // The loop stops at the visible row count or at the end of the list, whichever comes
        // first. Row colours alternate on the absolute index, so the striping stays tied to each
        // entry while scrolling.
        for (int i = 0; i < visible && scroll + i < list.size(); i++) {
            int idx = scroll + i;
            CompoundTag row = list.getCompound(idx);
            int ry = rowsY + i * 27;
            // The selected index is shared by every section, so a row counts as selected only when
            // the stored kind also matches this section. Otherwise index 2 picked under TRAFFIC
            // would light up row 2 under HISTORY.
            boolean sel = selected == idx && selectedKind.equals(gateSelectionKind());
            boolean hover = inside(mouseX, mouseY, x + 8, ry, leftW - 16, 23);
            if (sel) graphics.fill(x + 8, ry, x + leftW - 8, ry + 23, 0xC02A5874);
            else if (hover) graphics.fill(x + 8, ry, x + leftW - 8, ry + 23, 0x661B3346);
            else if (idx % 2 == 0) graphics.fill(x + 8, ry, x + leftW - 8, ry + 23, 0x33192332);
            if (gateSection.equals("active")) {
                graphics.drawString(font, trim(row.getString("team"), 16), x + 14, ry + 4, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel"), x + Math.max(130, leftW / 2), ry + 4, rankColor(row.getString("rankLabel")), false);
                String time = formatTime(row.getLong("remaining"));
                graphics.drawString(font, time, x + leftW - 16 - font.width(time), ry + 4, 0xFFFFD36A, false);
                graphics.drawString(font, trim(row.getString("gate"), 28), x + 14, ry + 14, 0xFF9AAABD, false);
            } else if (gateSection.equals("rights")) {
                String rank = row.getString("rankLabel");
                graphics.drawString(font, rank, x + 14, ry + 4, rankColor(rank), false);
                graphics.drawString(font, fitTextToWidth(row.getString("otherGuild"), Math.max(40, leftW - 155)), x + 42, ry + 4, 0xFFE9F5FF, false);
                String amount = money(row.getLong("amount"));
                graphics.drawString(font, amount, x + leftW - 16 - font.width(amount), ry + 4, 0xFFFFD36A, false);
                String state = row.getString("direction") + " • " + row.getString("status") + " • R" + row.getInt("round");
                graphics.drawString(font, fitTextToWidth(state, Math.max(40, leftW - 58)), x + 42, ry + 14, 0xFF9AAABD, false);
            } else if (gateSection.equals("history")) {
                String outcome = humanizeHunterValue(row.getString("outcome"));
                // A history row is green only when nobody died and the outcome does not contain
                // FAIL. The match ignores case, and Locale.ROOT keeps the uppercasing from
                // depending on the user's locale.
                int outcomeColor = row.getInt("deaths") <= 0 && !row.getString("outcome").toUpperCase(Locale.ROOT).contains("FAIL") ? 0xFF69E39A : 0xFFFF6B7A;
                graphics.drawString(font, fitTextToWidth(humanizeHunterValue(row.getString("type")), Math.max(34, leftW - 150)), x + 14, ry + 4, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel"), x + Math.max(100, leftW / 2), ry + 4, rankColor(row.getString("rankLabel")), false);
                // The outcome is right-aligned by measuring the already-trimmed text, so the full
                // string never shifts the x position.
                graphics.drawString(font, fitTextToWidth(outcome, 82), x + leftW - 16 - font.width(fitTextToWidth(outcome, 82)), ry + 4, outcomeColor, false);
                graphics.drawString(font, fitTextToWidth(row.getString("team") + " • " + cleanGateLabel(row.getString("gate")), Math.max(40, leftW - 30)), x + 14, ry + 14, 0xFF9AAABD, false);
            } else {
                String rank = row.getString("rankLabel");
                graphics.drawString(font, rank, x + 14, ry + 5, rankColor(rank), false);
                graphics.drawString(font, fitTextToWidth(gateDisplayLabel(row), Math.max(30, leftW - 112)), x + 42, ry + 5, 0xFFE9F5FF, false);
                if (gateSection.equals("owned")) {
                    String state = row.getBoolean("mining") ? "MINING" : "PAUSED";
                    String visibleState = HunterSocietyUiText.tr(state);
                    graphics.drawString(font, visibleState, x + leftW - 16 - font.width(visibleState), ry + 5, row.getBoolean("mining") ? 0xFF69E39A : 0xFF9AAABD, false);
                    graphics.drawString(font, fitTextToWidth(row.getInt("stored") + " overflow / " + row.getInt("reserve") + " reserve", Math.max(30, leftW - 58)), x + 42, ry + 15, 0xFF9AAABD, false);
                } else if (gateSection.equals("traffic")) {
                    String trafficState = row.getBoolean("occupied") ? "OCCUPIED" : row.getBoolean("reserved") ? "RESERVED" : "ASSIGNED";
                    String holder = row.getBoolean("occupied") ? row.getString("occupiedGuild") : row.getString("assignedGuild");
                    // Falls back to the party type when neither an occupying nor an assigned guild
                    // name is present.
                    if (holder.isBlank()) holder = row.getString("partyType");
                    graphics.drawString(font, HunterSocietyUiText.tr(trafficState), x + leftW - 16 - font.width(HunterSocietyUiText.tr(trafficState)), ry + 5, 0xFFFFD36A, false);
                    graphics.drawString(font, fitTextToWidth(holder + " • " + Math.round(row.getDouble("distance")) + "m", Math.max(30, leftW - 58)), x + 42, ry + 15, 0xFF9AAABD, false);
                } else {
                    String dist = Math.round(row.getDouble("distance")) + "m";
                    graphics.drawString(font, dist, x + leftW - 16 - font.width(dist), ry + 5, 0xFF9AAABD, false);
                    graphics.drawString(font, fitTextToWidth("Position " + row.getInt("x") + ", " + row.getInt("z"), Math.max(30, leftW - 58)), x + 42, ry + 15, 0xFF9AAABD, false);
                }
            }
        }
        // The track height is held at 12 px or more so the scrollbar still draws in very short
        // panels.
        drawListScrollbar(graphics, x + leftW - 8, rowsY, Math.max(12, h - 38), list.size(), visible, scroll);

        int dx = rightX + 14;
        int dy = top + (compactDetail ? 27 : 31);
        // The index and kind check is repeated against the current list size because the stored
        // selection can point past the end after the data shrinks. In that case the detail pane
        // falls back to the hint.
        if (selected >= 0 && selectedKind.equals(gateSelectionKind()) && selected < list.size()) {
            CompoundTag row = list.getCompound(selected);
            if (gateSection.equals("available")) {
                graphics.drawString(font, fitTextToWidth("§f§l" + gateDisplayLabel(row), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel") + "-RANK GATE", dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                drawMetricCard(graphics, dx, metricsY, metricW, "DISTANCE", Math.round(row.getDouble("distance")) + "m", 0xFF9AAABD);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, Math.max(48, rightW - 28 - metricW - metricGap), "POSITION", row.getInt("x") + ", " + row.getInt("z"), 0xFFE9F5FF);

                int ty = metricsY + (compactDetail ? 31 : 33);
                graphics.drawString(font, HunterSocietyUiText.tr("ASSIGNED TEAM"), dx, ty, 0xFF57C7FF, false);
                int cardY = ty + (compactDetail ? 12 : 14);
                int teamCardH = compactDetail ? 30 : 34;
                CompoundTag team = null;
                if (teams.isEmpty()) {
                    graphics.fill(dx, cardY, rightX + rightW - 14, cardY + teamCardH, 0x77152331);
                    graphics.drawString(font, HunterSocietyUiText.tr("No team configured."), dx + 8, cardY + 11, 0xFFFF6B7A, false);
                } else {
                    // The team list can shrink between refreshes, so the remembered index is
                    // clamped each frame before it is read.
                    selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1);
                    team = teams.getCompound(selectedGateTeam);
                    graphics.fill(dx, cardY, rightX + rightW - 14, cardY + teamCardH, 0x99152331);
                    graphics.drawString(font, fitTextToWidth(team.getString("name"), Math.max(30, rightW - 104)), dx + 8, cardY + 5, 0xFFE9F5FF, false);
                    graphics.drawString(font, fitTextToWidth(team.getInt("fit") + " " + HunterSocietyUiText.tr("FIT") + " • " + team.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED") + " • " + compact(team.getLong("power")) + " power", Math.max(30, rightW - 46)), dx + 8, cardY + 18, 0xFF9AAABD, false);
                    drawButton(graphics, rightX + rightW - 66, cardY + 4, 20, 18, "<", mouseX, mouseY, teams.size() > 1);
                    drawButton(graphics, rightX + rightW - 40, cardY + 4, 20, 18, ">", mouseX, mouseY, teams.size() > 1);
                }

                int actionsY = cardY + teamCardH + 5;
                int actionsGap = 6;
                int half = Math.max(44, (rightW - 28 - actionsGap) / 2);
                // Deploy needs a selected team that is available and has at least one member.
                // Acquire Rights is always enabled.
                boolean deployOk = team != null && team.getBoolean("available") && team.getInt("members") > 0;
                drawButton(graphics, dx, actionsY, half, 20, "Deploy Team", mouseX, mouseY, deployOk);
                drawButton(graphics, dx + half + actionsGap, actionsY, Math.max(44, rightW - 28 - half - actionsGap), 20, "Acquire Rights", mouseX, mouseY, true);
            } else if (gateSection.equals("traffic")) {
                graphics.drawString(font, fitTextToWidth("§f§l" + gateDisplayLabel(row), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("rankLabel") + "-RANK • LIVE TRAFFIC", Math.max(40, rightW - 28)), dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                String state = row.getBoolean("occupied") ? "OCCUPIED" : row.getBoolean("reserved") ? "RESERVED" : "ASSIGNED";
                String holder = row.getBoolean("occupied") ? row.getString("occupiedGuild") : row.getString("assignedGuild");
                // In the detail view a blank controller reads "Unknown party" instead of the party
                // type.
                if (holder.isBlank()) holder = "Unknown party";
                drawMetricCard(graphics, dx, metricsY, metricW, "STATUS", HunterSocietyUiText.tr(state), 0xFFFFD36A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, Math.max(48, rightW - 28 - metricW - metricGap), "DISTANCE", Math.round(row.getDouble("distance")) + "m", 0xFF9AAABD);
                drawMetricCard(graphics, dx, metricsY + 35, metricW, "PARTY TYPE", row.getString("partyType").isBlank() ? "Guild" : row.getString("partyType"), 0xFF57C7FF);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + 35, Math.max(48, rightW - 28 - metricW - metricGap), "CONTROLLED BY", holder, 0xFFE9F5FF);
                graphics.drawString(font, fitTextToWidth("Position " + row.getInt("x") + ", " + row.getInt("y") + ", " + row.getInt("z"), Math.max(60, rightW - 28)), dx, metricsY + 75, 0xFF9AAABD, false);
                // The rights block and offer button appear only for Gates owned by some other
                // guild. The offer button is enabled only when the rights are marked transferable.
                if (row.getBoolean("owned") && !row.getBoolean("ownedByGuild")) {
                    // Falls back to the controlling party when no rights owner name is recorded.
                    String rightsHolder = row.getString("rightsOwner").isBlank() ? holder : row.getString("rightsOwner");
                    graphics.drawString(font, HunterSocietyUiText.tr("RIGHTS HOLDER") + ": " + fitTextToWidth(rightsHolder, Math.max(40, rightW - 140)), dx, metricsY + 90, 0xFF57C7FF, false);
                    graphics.drawString(font, HunterSocietyUiText.tr("MARKET VALUE") + ": " + money(row.getLong("rightsValue")), dx, metricsY + 104, 0xFFFFD36A, false);
                    drawButton(graphics, dx, metricsY + 121, rightW - 28, 20, "Make Rights Offer", mouseX, mouseY, row.getBoolean("transferableRights"));
                }
            } else if (gateSection.equals("rights")) {
                graphics.drawString(font, fitTextToWidth("§f§l" + row.getString("gate"), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel") + "-RANK • " + row.getString("direction"), dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                int metricW2 = Math.max(48, rightW - 28 - metricW - metricGap);
                drawMetricCard(graphics, dx, metricsY, metricW, "CURRENT OFFER", money(row.getLong("amount")), 0xFFFFD36A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, metricW2, "STATUS", row.getString("status"), "OPEN".equals(row.getString("status")) ? 0xFF57C7FF : 0xFF9AAABD);
                drawMetricCard(graphics, dx, metricsY + 35, metricW, "OTHER GUILD", row.getString("otherGuild"), 0xFFE9F5FF);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + 35, metricW2, "ROUND", Integer.toString(row.getInt("round")), 0xFF9AAABD);

                int infoY = metricsY + 75;
                // Action buttons exist only for OPEN negotiations. Accept, Counter and Reject
                // appear on your turn, and Withdraw appears otherwise. Each button is enabled by
                // its own server flag.
                if ("OPEN".equals(row.getString("status"))) {
                    String turn = row.getBoolean("yourTurn") ? "Your response is required." : "Waiting for the other guild to respond.";
                    graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(turn), Math.max(40, rightW - 28)), dx, infoY, row.getBoolean("yourTurn") ? 0xFFFFD36A : 0xFF9AAABD, false);
                    int actionsY = infoY + 18;
                    int actionGap = 5;
                    if (row.getBoolean("yourTurn")) {
                        int third = Math.max(42, (rightW - 28 - actionGap * 2) / 3);
                        drawButton(graphics, dx, actionsY, third, 20, "Accept", mouseX, mouseY, row.getBoolean("canAccept"));
                        drawButton(graphics, dx + third + actionGap, actionsY, third, 20, "Counter", mouseX, mouseY, row.getBoolean("canCounter"));
                        // The Reject button takes the remaining width, so the three buttons fill
                        // the row exactly despite rounding in the thirds.
                        drawButton(graphics, dx + (third + actionGap) * 2, actionsY, Math.max(42, rightW - 28 - third * 2 - actionGap * 2), 20, "Reject", mouseX, mouseY, row.getBoolean("canReject"));
                    } else drawButton(graphics, dx, actionsY, rightW - 28, 20, "Withdraw", mouseX, mouseY, row.getBoolean("canWithdraw"));
                } else {
                    graphics.drawString(font, HunterSocietyUiText.tr("Negotiation closed."), dx, infoY, 0xFF9AAABD, false);
                }
            } else if (gateSection.equals("history")) {
                String title = humanizeHunterValue(row.getString("type")) + " • " + row.getString("rankLabel") + "-RANK";
                graphics.drawString(font, fitTextToWidth("§f§l" + title, Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("team") + " • " + cleanGateLabel(row.getString("gate")), Math.max(40, rightW - 28)), dx, dy + 13, 0xFF57C7FF, false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                // This uses the same FAIL test as the row colour in the list, so the list and the
                // report agree.
                boolean failed = row.getString("outcome").toUpperCase(Locale.ROOT).contains("FAIL");
                drawMetricCard(graphics, dx, metricsY, metricW, "OUTCOME", humanizeHunterValue(row.getString("outcome")), failed ? 0xFFFF6B7A : 0xFF69E39A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, Math.max(48, rightW - 28 - metricW - metricGap), "DAY", day(row.getLong("cycle")), 0xFF9AAABD);
                drawMetricCard(graphics, dx, metricsY + 35, metricW, "REWARDS", "+" + compact(row.getLong("xp")) + " XP • " + money(row.getLong("gold")), 0xFF69E39A);
                // The losses colour is red when there are any deaths, amber when there are only
                // injuries, and green when there are none.
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + 35, Math.max(48, rightW - 28 - metricW - metricGap), "LOSSES", row.getInt("injuries") + " injured • " + row.getInt("deaths") + " dead", row.getInt("deaths") > 0 ? 0xFFFF6B7A : row.getInt("injuries") > 0 ? 0xFFFFD36A : 0xFF69E39A);
                int infoY = metricsY + 76;
                // Each optional line below the metric cards moves the next one down by 14 px. The
                // crystals line appears only when the count is positive.
                if (row.getInt("crystals") > 0) {
                    graphics.drawString(font, HunterSocietyUiText.tr("Crystals recovered") + ": " + row.getInt("crystals"), dx, infoY, 0xFF57C7FF, false);
                    infoY += 14;
                }
                if (row.getBoolean("playerAssisted")) {
                    graphics.drawString(font, HunterSocietyUiText.tr("Player assistance recorded — rewards shared."), dx, infoY, 0xFF69E39A, false);
                    infoY += 14;
                }
                // The note is drawn only if at least one line fits above the panel's bottom
                // margin, and it is capped at 3 wrapped lines.
                if (!row.getString("note").isBlank() && infoY + 12 < top + h - 10) {
                    drawWrappedText(graphics, row.getString("note"), dx, infoY, Math.max(60, rightW - 28), 0xFF9AAABD, 3, 12);
                }
            } else if (gateSection.equals("active")) {
                graphics.drawString(font, "§f§l" + trim(row.getString("team"), 24), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("gate"), Math.max(40, rightW - 28)), dx, dy + 13, 0xFF57C7FF, false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                int metricW2 = Math.max(48, rightW - 28 - metricW - metricGap);
                int metricRowGap = compactDetail ? 31 : 35;
                drawMetricCard(graphics, dx, metricsY, metricW, "GATE RANK", row.getString("rankLabel"), rankColor(row.getString("rankLabel")));
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, metricW2, "TEAM POWER", compact(row.getLong("power")), 0xFF69E39A);
                drawMetricCard(graphics, dx, metricsY + metricRowGap, metricW, "TIME", formatTime(row.getLong("remaining")), 0xFFFFD36A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + metricRowGap, metricW2, "GUILD XP", "+" + compact(row.getLong("xp")), 0xFF69E39A);
                int controlY = metricsY + (compactDetail ? 62 : 69);
                graphics.drawString(font, HunterSocietyUiText.tr("TEAM CONTROL"), dx, controlY, 0xFF57C7FF, false);
                drawButton(graphics, dx, controlY + 14, rightW - 28, 20, "Recall Team", mouseX, mouseY, true);
            } else {
                graphics.drawString(font, fitTextToWidth("§f§l" + gateDisplayLabel(row), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("rankLabel") + "-RANK • GUILD MINING RIGHT", Math.max(40, rightW - 28)), dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                int metricW2 = Math.max(48, rightW - 28 - metricW - metricGap);
                int metricRowGap = compactDetail ? 31 : 35;
                drawMetricCard(graphics, dx, metricsY, metricW, "STATUS", row.getBoolean("mining") ? "ACTIVE" : "PAUSED", row.getBoolean("mining") ? 0xFF69E39A : 0xFF9AAABD);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, metricW2, "RESERVE", count(row.getInt("reserve")), 0xFF57C7FF);
                // When mining is paused, the cost is prefixed with FROM instead of shown bare.
                String operatingCost = row.getBoolean("mining") ? money(row.getLong("operatingCost")) : HunterSocietyUiText.tr("FROM") + " " + money(row.getLong("operatingCost"));
                drawMetricCard(graphics, dx, metricsY + metricRowGap, metricW, "COST / 5 MIN", operatingCost, 0xFFFFD36A);
                String crewValue = row.getBoolean("mining") ? row.getInt("miningCrew") + " Hunters" : "Min " + row.getInt("requiredCrew");
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + metricRowGap, metricW2, "CREW", crewValue, row.getBoolean("mining") ? 0xFF69E39A : 0xFF9AAABD);

                int teamY = metricsY + (compactDetail ? 61 : 68);
                int teamH = 28;
                CompoundTag miningTeam = null;
                String gateTeamKey = row.getString("key");
                // When a different Gate is shown, preselect the team already assigned to it.
                if (!gateTeamKey.equals(selectedGateTeamGateKey)) {
                    selectedGateTeamGateKey = gateTeamKey;
                    String assignedTeamKey = row.getString("miningTeamKey");
                    if (!assignedTeamKey.isBlank()) {
                        for (int teamIndex = 0; teamIndex < teams.size(); teamIndex++) {
                            if (assignedTeamKey.equals(teams.getCompound(teamIndex).getString("key"))) {
                                selectedGateTeam = teamIndex;
                                break;
                            }
                        }
                    }
                    // Pins the index into range, or to 0 when there are no teams, so the later
                    // getCompound(selectedGateTeam) never reads past the list.
                    selectedGateTeam = teams.isEmpty() ? 0 : clamp(selectedGateTeam, 0, teams.size() - 1);
                }
                // An active mining operation shows the team recorded on the Gate, not the locally
                // selected one. In that branch miningTeam stays null.
                if (row.getBoolean("mining")) {
                    graphics.fill(dx, teamY, rightX + rightW - 14, teamY + teamH, 0x99152331);
                    String teamName = row.getString("miningTeam");
                    if (teamName.isBlank()) teamName = "Mining Team";
                    graphics.drawString(font, fitTextToWidth(teamName, Math.max(40, rightW - 48)), dx + 8, teamY + 5, 0xFFE9F5FF, false);
                    String miningStatus = HunterSocietyUiText.tr("MINING") + " • " + row.getInt("miningCrew") + " Hunters";
                    long nextExtraction = row.getLong("nextExtraction");
                    // The next extraction time is shown only when the server sends a positive
                    // value.
                    if (nextExtraction > 0L) miningStatus += " • " + HunterSocietyUiText.tr("NEXT") + " " + formatTime(nextExtraction);
                    graphics.drawString(font, fitTextToWidth(miningStatus, Math.max(40, rightW - 48)), dx + 8, teamY + 17, 0xFF69E39A, false);
                } else if (teams.isEmpty()) {
                    graphics.fill(dx, teamY, rightX + rightW - 14, teamY + teamH, 0x77152331);
                    graphics.drawString(font, HunterSocietyUiText.tr("No team configured."), dx + 8, teamY + 10, 0xFFFF6B7A, false);
                } else {
                    selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1);
                    miningTeam = teams.getCompound(selectedGateTeam);
                    graphics.fill(dx, teamY, rightX + rightW - 14, teamY + teamH, 0x99152331);
                    graphics.drawString(font, fitTextToWidth(miningTeam.getString("name"), Math.max(30, rightW - 112)), dx + 8, teamY + 4, 0xFFE9F5FF, false);
                    String teamState = miningTeam.getString("operationState");
                    // The state colour is green when the team is available, amber when RECOVERING,
                    // grey when EMPTY, and red for any other state.
                    int stateColor = miningTeam.getBoolean("available") ? 0xFF69E39A : "RECOVERING".equals(teamState) ? 0xFFFFD36A : "EMPTY".equals(teamState) ? 0xFF9AAABD : 0xFFFF6B7A;
                    graphics.drawString(font, fitTextToWidth(miningTeam.getInt("fit") + " " + HunterSocietyUiText.tr("FIT") + " • " + miningTeam.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED") + " • " + HunterSocietyUiText.tr(teamState), Math.max(30, rightW - 112)), dx + 8, teamY + 16, stateColor, false);
                    drawButton(graphics, rightX + rightW - 66, teamY + 5, 20, 18, "<", mouseX, mouseY, teams.size() > 1);
                    drawButton(graphics, rightX + rightW - 40, teamY + 5, 20, 18, ">", mouseX, mouseY, teams.size() > 1);
                }

                int actionsY = teamY + teamH + 5;
                int actionsGap = 5;
                int actionsW = Math.max(96, rightW - 28);
                int bw = Math.max(30, (actionsW - actionsGap * 2) / 3);
                // While mining, the button acts as Pause and stays enabled. Starting needs an
                // available team with at least the required crew and a reserve above zero.
                boolean miningStartOk = row.getBoolean("mining") || (miningTeam != null && miningTeam.getBoolean("available") && miningTeam.getInt("members") >= row.getInt("requiredCrew") && row.getInt("reserve") > 0);
                drawButton(graphics, dx, actionsY, bw, 20, row.getBoolean("mining") ? "Pause" : "Start", mouseX, mouseY, miningStartOk);
                String collectLabel = row.getInt("stored") > 0 ? HunterSocietyUiText.tr("Collect") + " " + count(row.getInt("stored")) : "Collect";
                // Collect is enabled only when stored overflow is positive. The label shows the
                // amount only in that case.
                drawButton(graphics, dx + bw + actionsGap, actionsY, bw, 20, collectLabel, mouseX, mouseY, row.getInt("stored") > 0);
                drawButton(graphics, dx + (bw + actionsGap) * 2, actionsY, Math.max(30, actionsW - bw * 2 - actionsGap * 2), 20, "Release", mouseX, mouseY, true);
            }
        } else {
            String emptyTitle = gateSection.equals("history") ? "SELECT A REPORT" : "SELECT AN OPERATION";
            String hint = gateSection.equals("traffic") ? "Inspect which guild or party currently controls each nearby Gate." : gateSection.equals("owned") ? "Choose a claimed Gate to manage crystal extraction." : gateSection.equals("rights") ? "Review Gate-rights offers, counter offers and completed negotiations." : gateSection.equals("active") ? "Choose an active raid to inspect or recall its team." : gateSection.equals("history") ? "Choose a completed raid, emergency or mining operation to read its report." : "Choose a Gate to deploy a team or secure mining rights.";
            // Centers the empty-state title vertically, but never less than 48 px below the panel
            // top, so it clears the header in short panels.
            int centerY = top + Math.max(48, h / 2 - 16);
            String visibleEmptyTitle = HunterSocietyUiText.tr(emptyTitle);
            graphics.drawString(font, visibleEmptyTitle, rightX + (rightW - font.width(visibleEmptyTitle)) / 2, centerY, 0xFF57C7FF, false);
            drawWrappedCentered(graphics, hint, rightX + 18, centerY + 18, Math.max(40, rightW - 36), 0xFF9AAABD, 3, 12);
        }
    }

}
