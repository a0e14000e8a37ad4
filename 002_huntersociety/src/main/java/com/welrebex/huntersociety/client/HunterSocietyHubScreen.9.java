package com.welrebex.huntersociety.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Hub screen whose pages are drawn from the NBT compound returned by view(); scroll, selected and
 * selectedKind are shared across pages, so every list page re-clamps scroll against its own row
 * count before use.
 */
public final class HunterSocietyHubScreen extends Screen {
    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private String rankingMode = "hunters";

    private void renderGuildProfile(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 10;
        int y = contentY + 5;
        int w = contentW - 20;
        int bottom = panelY + panelH - 18;
        if (!view.getBoolean("found")) {
            sectionBox(graphics, x, y, w, Math.max(96, bottom - y), "GUILD PROFILE");
            String message = view.getString("message");
            // A blank message falls back to fixed text, so the panel never shows an empty line.
            if (message == null || message.isBlank()) {
                message = "Guild profile unavailable.";
            }
            graphics.drawString(font, fitTextToWidth(message, Math.max(60, w - 28)), x + 14, y + 34, -38022, false);
            drawButton(graphics, x + 14, y + 58, 86, 20, "Back", mouseX, mouseY, true);
            return;
        }
        // Short panels, under 340 px, get a 70 px header without the status line; the check
        // against 80 below relies on these two values.
        int headerH = panelH < 340 ? 70 : 82;
        sectionBox(graphics, x, y, w, headerH, "GUILD PROFILE");
        String name = view.getString("name");
        String meta = "Master " + view.getString("master") + "  \u2022  " + view.getString("country") + "  \u2022  World #" + view.getInt("rank") + "  \u2022  Lv." + view.getInt("level") + "  \u2022  " + count(view.getInt("hunterCount")) + " Hunters";
        graphics.drawString(font, fitTextToWidth("\u00a7f\u00a7l" + name, Math.max(80, w - 130)), x + 14, y + 28, -1444353, false);
        graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 130)), x + 14, y + 44, -11024385, false);
        if (headerH >= 80) {
            String status = view.getString("activity") + "  \u2022  Reputation " + view.getInt("reputation") + "  \u2022  " + count(view.getInt("clears")) + " clears";
            graphics.drawString(font, fitTextToWidth(status, Math.max(80, w - 130)), x + 14, y + 59, -6640963, false);
        }
        drawButton(graphics, x + w - 104, y + headerH - 27, 90, 20, "Back", mouseX, mouseY, true);
        int metricsY = y + headerH + 7;
        int metricGap = 6;
        // Four metric cards share the width with three 6 px gaps, none narrower than 76 px; at w =
        // 400 each card is (400 - 18) / 4 = 95 px.
        int metricW = Math.max(76, (w - metricGap * 3) / 4);
        drawMetricCard(graphics, x, metricsY, metricW, "REPUTATION", Integer.toString(view.getInt("reputation")), hunterScoreColor(view.getInt("reputation")));
        drawMetricCard(graphics, x + metricW + metricGap, metricsY, metricW, "RAID CLEARS", count(view.getLong("successfulRaids")), -1444353);
        drawMetricCard(graphics, x + (metricW + metricGap) * 2, metricsY, metricW, "ACTIVITY", humanizeHunterValue(view.getString("activity")), -11024385);
        // The last card takes the leftover width so the row ends flush with w, with a 60 px floor;
        // at w = 400 that is 400 - 3 * 101 = 97 px.
        int lastMetricW = Math.max(60, w - (metricW + metricGap) * 3);
        drawMetricCard(graphics, x + (metricW + metricGap) * 3, metricsY, lastMetricW, "STRATEGY", humanizeHunterValue(view.getString("strategy")), -11414);
        ListTag profileTeams = view.getList("teams", 10);
        ListTag profileOperations = view.getList("operations", 10);
        // The context line names the team with the highest power.
        CompoundTag strongestTeam = null;
        for (int i = 0; i < profileTeams.size(); i++) {
            CompoundTag candidate = profileTeams.getCompound(i);
            if (strongestTeam == null || candidate.getLong("power") > strongestTeam.getLong("power")) {
                strongestTeam = candidate;
            }
        }
        String teamBrief = strongestTeam == null ? "No registered teams"
                : strongestTeam.getString("name") + " \u2022 " + strongestTeam.getInt("fit") + "/" + strongestTeam.getInt("members") + " FIT \u2022 " + compact(strongestTeam.getLong("power")) + " power";
        String recentBrief = "No recent operations";
        if (!profileOperations.isEmpty()) {
            // Only the first entry of operations is shown as the most recent one.
            CompoundTag op = profileOperations.getCompound(0);
            recentBrief = humanizeHunterValue(op.getString("type")) + " " + op.getString("rankLabel") + " \u2022 " + humanizeHunterValue(op.getString("outcome"));
        }
        int contextY = metricsY + 36;
        String contextLine = "Top team: " + teamBrief + "   \u2022   Finance: " + humanizeHunterValue(view.getString("financialHealth")) + " (\u2248" + money(view.getLong("treasury")) + ")   \u2022   Recent: " + recentBrief;
        graphics.drawString(font, fitTextToWidth(contextLine, Math.max(80, w - 16)), x + 8, contextY + 3, -6640963, false);
        int contextH = 16;
        // Compound type 10 is checked, so a missing or non-compound entry becomes an empty tag and
        // every flag read from it is false, hiding the panel.
        CompoundTag acquisition = view.contains("acquisition", 10) ? view.getCompound("acquisition") : new CompoundTag();
        boolean showAcquisition = acquisition.getBoolean("opportunity") || acquisition.getBoolean("negotiating");
        // The 59 px panel plus a 5 px gap; this height is added into rosterY below.
        int acquisitionH = showAcquisition ? 64 : 0;
        if (showAcquisition) {
            int ay = metricsY + 36 + contextH;
            graphics.fill(x, ay, x + w, ay + 59, -1189862864);
            graphics.fill(x, ay, x + 3, ay + 59, -11414);
            graphics.drawString(font, HunterSocietyUiText.tr("STRATEGIC ACQUISITION"), x + 12, ay + 7, -11414, false);
            String acqStatus;
            if (acquisition.getBoolean("negotiating")) {
                String status = acquisition.getString("status");
                if ("COUNTERED".equals(status)) {
                    acqStatus = "Counter " + money(acquisition.getLong("counterOffer")) + "  \u2022  Round " + acquisition.getInt("rounds") + "/4";
                } else {
                    acqStatus = "Your offer " + money(acquisition.getLong("playerOffer")) + "  \u2022  " + humanizeHunterValue(status);
                }
            } else {
                acqStatus = "Association window  \u2022  Est. value " + money(acquisition.getLong("valuation")) + "  \u2022  " + day(acquisition.getLong("daysRemaining")) + " days left";
            }
            // Three buttons during a countered negotiation need more right-hand room, so the
            // status text is clipped more tightly there.
            int actionArea = acquisition.getBoolean("negotiating") ? 250 : 140;
            graphics.drawString(font, fitTextToWidth(acqStatus, Math.max(70, w - actionArea - 28)), x + 12, ay + 22, -6640963, false);
            int bx = x + w - 132;
            if (acquisition.getBoolean("negotiating")) {
                String status = acquisition.getString("status");
                if ("COUNTERED".equals(status)) {
                    int bw = 68;
                    drawButton(graphics, x + w - 226, ay + 9, bw, 20, "Accept", mouseX, mouseY, computerAccess());
                    drawButton(graphics, x + w - 152, ay + 9, bw, 20, "Counter", mouseX, mouseY, computerAccess());
                    drawButton(graphics, x + w - 78, ay + 9, 68, 20, "Withdraw", mouseX, mouseY, computerAccess());
                } else {
                    drawButton(graphics, bx, ay + 9, 122, 20, "Withdraw Talks", mouseX, mouseY, computerAccess());
                }
            } else if (acquisition.getBoolean("eligible")) {
                drawButton(graphics, bx, ay + 9, 122, 20, computerAccess() ? "Propose Acquisition" : "HQ Computer", mouseX, mouseY, computerAccess());
            } else {
                String reason = acquisition.getString("reason");
                graphics.drawString(font, fitTextToWidth(reason, 126), x + w - 136, ay + 15, -38022, false);
            }
            String currentPlan = acquisition.getString("formerMasterPlan");
            // A missing or blank plan is treated as AUTO, so the Auto button is marked as chosen.
            if (currentPlan == null || currentPlan.isBlank()) {
                currentPlan = "AUTO";
            }
            graphics.drawString(font, HunterSocietyUiText.tr("Former Guild Master"), x + 12, ay + 43, -6640963, false);
            String[] planKeys = { "AUTO", "STAY", "STAFF", "LEAVE" };
            String[] planLabels = { "Auto", "Stay", "Staff", "Leave" };
            int planX = x + 132;
            int planGap = 4;
            // Four plan buttons fill the width left after the 132 px label column, each held
            // between 42 and 62 px.
            int planW = Math.max(42, Math.min(62, (w - 144 - planGap * 3) / 4));
            for (int i = 0; i < planKeys.length; i++) {
                // The chosen plan is marked with a leading bullet; the keys and labels arrays must
                // stay the same length and in the same order.
                String label = currentPlan.equals(planKeys[i]) ? "\u2022 " + planLabels[i] : planLabels[i];
                drawButton(graphics, planX + i * (planW + planGap), ay + 37, planW, 18, label, mouseX, mouseY, computerAccess());
            }
        }
        // The roster starts below the metrics row (36 px), the context line and the acquisition
        // panel, whose height is 0 when hidden, so the roster takes that space back.
        int rosterY = metricsY + 36 + contextH + acquisitionH;
        int footerH = 33;
        // At least 70 px of roster is kept even when the header and acquisition panel push it past
        // bottom, so the box may overflow the footer on short panels.
        int rosterH = Math.max(70, bottom - rosterY - footerH - 4);
        sectionBox(graphics, x, rosterY, w, rosterH, "GUILD ROSTER  \u2022  " + count(view.getInt("hunterCount")) + " HUNTERS");
        int tableY = rosterY + 26;
        renderTableHeader(graphics, tableY, new String[] { "Hunter", "Rank", "Class", "Health", "Power", "Rep.", "Transfer" }, new int[] { col(0), col(225), col(280), col(365), col(445), col(515), col(555) });
        int rowsY = tableY + 18;
        ListTag hunters = view.getList("hunters", 10);
        int rowH = 21;
        // Rows that fit between the header and the box bottom, at 21 px each, held between 1 and
        // 14; with an 80 px gap, 80 / 21 gives 3 rows.
        int visible = Math.max(1, Math.min(14, (rosterY + rosterH - 7 - rowsY) / rowH));
        int maxScroll = Math.max(0, hunters.size() - visible);
        // scroll is shared with other lists, so it is clamped to this roster first; with 20
        // hunters and 8 visible rows, maxScroll is 12 and a larger value left over from another
        // page drops to 12.
        scroll = clamp(scroll, 0, maxScroll);
        // The loop stops at the list end, so a short list draws fewer than visible rows.
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int index = scroll + i;
            CompoundTag row = hunters.getCompound(index);
            int ry = rowsY + i * rowH;
            // A row is highlighted only when the selection was made on this roster, since selected
            // is an index shared with other pages and means nothing without selectedKind
            // "guild_roster".
            boolean selectedRow = selectedKind.equals("guild_roster") && selected == index;
            boolean hover = inside(mouseX, mouseY, x + 7, ry, w - 14, rowH - 2);
            if (selectedRow) {
                graphics.fill(x + 7, ry, x + w - 7, ry + rowH - 2, -1070966668);
            } else if (hover) {
                graphics.fill(x + 7, ry, x + w - 7, ry + rowH - 2, 2048600636);
            } else if (index % 2 == 0) {
                graphics.fill(x + 7, ry, x + w - 7, ry + rowH - 2, 857285426);
            }
            int base = x + 12;
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(24, col(225) - 6)), base, ry + 5, -1444353, false);
            graphics.drawString(font, row.getString("rank"), base + col(225), ry + 5, rankColor(row.getString("rank")), false);
            graphics.drawString(font, fitTextToWidth(row.getString("class"), Math.max(18, col(365) - col(280) - 6)), base + col(280), ry + 5, -6640963, false);
            graphics.drawString(font, fitTextToWidth(healthText(row), Math.max(24, col(445) - col(365) - 6)), base + col(365), ry + 5, healthColor(row), false);
            graphics.drawString(font, compact(row.getLong("power")), base + col(445), ry + 5, -1444353, false);
            graphics.drawString(font, Integer.toString(row.getInt("professionalRep")), base + col(515), ry + 5, hunterScoreColor(row.getInt("professionalRep")), false);
            String transfer;
            int transferColor;
            // In the player's own guild every row reads YOUR GUILD, ahead of any negotiation or
            // scouting state.
            if (view.getBoolean("ownGuild")) {
                transfer = "YOUR GUILD";
                transferColor = -6640963;
            } else if (!row.getString("negotiationId").isBlank()) {
                transfer = "NEGOTIATING";
                transferColor = -11414;
            } else if (row.getBoolean("scouted")) {
                // Interest is shown only for scouted hunters; the colour tells transferable
                // hunters apart from those that are not.
                transfer = row.getString("availability") + " " + row.getInt("interest") + "%";
                transferColor = row.getBoolean("transferable") ? -9837670 : -38022;
            } else {
                transfer = row.getString("availability");
                transferColor = -6640963;
            }
            graphics.drawString(font, fitTextToWidth(transfer, Math.max(18, contentW - 30 - col(555))), base + col(555), ry + 5, transferColor, false);
        }
        drawListScrollbar(graphics, x + w - 9, rowsY, Math.max(10, rosterY + rosterH - rowsY - 8), hunters.size(), visible, scroll);
        int footerY = bottom - 25;
        graphics.fill(x, footerY - 4, x + w, footerY - 3, -14073507);
        // Guarding selected against hunters.size() matters because the selection can outlive a
        // roster refresh; a stale index past the end of the new list would otherwise be read.
        if (selectedKind.equals("guild_roster") && selected >= 0 && selected < hunters.size()) {
            CompoundTag row = hunters.getCompound(selected);
            String summary = row.getString("name") + "  \u2022  " + row.getString("rank") + "-Rank " + row.getString("class") + "  \u2022  " + healthText(row) + "  \u2022  Value " + money(row.getLong("value"));
            if (row.getBoolean("scouted")) {
                summary = summary + "  \u2022  Interest " + row.getInt("interest") + "%";
            }
            int actionsW = Math.min(250, Math.max(170, w / 3));
            graphics.drawString(font, fitTextToWidth(summary, Math.max(60, w - actionsW - 28)), x + 8, footerY + 5, -6640963, false);
            int gapBtn = 6;
            int dossierW = 94;
            int actionW = Math.max(92, actionsW - dossierW - gapBtn);
            int actionX = x + w - actionsW;
            drawButton(graphics, actionX, footerY, dossierW, 20, "Open Dossier", mouseX, mouseY, hubMode().equals("GUILD_MASTER"));
            String negotiationId = row.getString("negotiationId");
            boolean existing = !negotiationId.isBlank();
            // With no negotiation and no computer access the button names the HQ Computer, and the
            // rule on the next line leaves it disabled.
            String label = existing ? "Open Negotiation" : computerAccess() ? "Start Transfer" : "HQ Computer";
            // Transfers are offered only in guild-master mode and never for the player's own
            // guild; an existing negotiation can always be reopened, while a new one also needs
            // computer access and a transferable hunter.
            boolean enabled = hubMode().equals("GUILD_MASTER") && !view.getBoolean("ownGuild") && (existing || computerAccess() && row.getBoolean("transferable"));
            drawButton(graphics, actionX + dossierW + gapBtn, footerY, actionW, 20, label, mouseX, mouseY, enabled);
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("Select a Hunter \u2022 Double-click to open the Hunter Dossier."), x + 8, footerY + 5, -6640963, false);
        }
    }

    private void renderRanking(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int modeY = contentY + 8;
        drawButton(graphics, contentX + 8, modeY, 86, 20, rankingMode.equals("hunters") ? "\u2022 Hunters" : "Hunters", mouseX, mouseY, true);
        drawButton(graphics, contentX + 100, modeY, 86, 20, rankingMode.equals("guilds") ? "\u2022 Guilds" : "Guilds", mouseX, mouseY, true);
        // The summary follows the chosen mode; any value other than "guilds" draws the hunter
        // table, as the branch below does.
        String summary = rankingMode.equals("hunters") ? count(view.getInt("totalHunters")) + " ranked Hunters" : count(view.getInt("totalGuilds")) + " ranked guilds";
        int right = contentX + contentW - 12;
        String clippedSummary = fitTextToWidth(summary, Math.max(40, contentW - 212));
        // The clipped summary is right-aligned by measuring its drawn width, so it ends 12 px from
        // the content edge.
        graphics.drawString(font, clippedSummary, right - font.width(clippedSummary), centeredTextY(modeY, 20), -6640963, false);
        if (rankingMode.equals("guilds")) {
            renderGuildRankingTable(graphics, view);
        } else {
            renderHunterRankingTable(graphics, view);
        }
    }

    private void renderHunterRankingTable(GuiGraphics graphics, CompoundTag view) {
        Font font = Minecraft.getInstance().font;
        ListTag rows = view.getList("hunterRows", 10);
        int y = contentY + 40;
        renderTableHeader(graphics, y, new String[] { "#", "Hunter", "Rank", "Class", "Status", "Affiliation", "Power" }, new int[] { col(0), col(50), col(235), col(285), col(370), col(430), col(590) });
        y += 20;
        // The footer that shows the player's own rank takes the bottom 67 px when present, so
        // fewer rows fit; this must match the footer drawn at panelH - 48 below.
        int footerTop = view.getBoolean("ownHunterOutside") ? panelY + panelH - 67 : panelY + panelH - 31;
        int visible = Math.max(1, Math.min(16, (footerTop - y) / 21));
        int maxScroll = Math.max(0, rows.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(scroll + i);
            int rowY = y + i * 21;
            boolean own = row.getBoolean("player");
            boolean nation = row.getBoolean("nation");
            boolean canonical = row.getBoolean("canonical");
            if (own) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, -1523881082);
            } else if (nation) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, 1429942549);
            } else if ((scroll + i) % 2 == 0) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, 857285426);
            }
            int base = contentX + 12;
            int worldRank = row.getInt("rank");
            // Ranks 1 to 3 get their own colours; every other rank, including 0 when the key is
            // missing, gets the default grey.
            int worldColor = worldRank == 1 ? -11414 : worldRank == 2 ? -3814188 : worldRank == 3 ? -1729677 : -6640963;
            graphics.drawString(font, "#" + worldRank, base, rowY + 5, worldColor, false);
            // Name colour priority is own hunter, then nation, then canonical, then default, in
            // the same order as the row backgrounds above.
            int nameColor = own ? -11024385 : nation ? -11414 : canonical ? -2627341 : -1444353;
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(20, col(235) - col(50) - 6)), base + col(50), rowY + 5, nameColor, false);
            graphics.drawString(font, row.getString("hunterRank"), base + col(235), rowY + 5, rankColor(row.getString("hunterRank")), false);
            graphics.drawString(font, fitTextToWidth(row.getString("class"), Math.max(18, col(370) - col(285) - 6)), base + col(285), rowY + 5, hunterClassColor(row.getString("class")), false);
            graphics.drawString(font, nation ? "NATION" : "", base + col(370), rowY + 5, nation ? -11414 : -6640963, false);
            graphics.drawString(font, fitTextToWidth(row.getString("affiliation"), Math.max(20, col(590) - col(430) - 6)), base + col(430), rowY + 5, -6640963, false);
            graphics.drawString(font, fitTextToWidth(compact(row.getLong("power")), Math.max(18, contentW - 24 - col(590))), base + col(590), rowY + 5, -1444353, false);
        }
        // The scrollbar track height is sized to the rows drawn, 21 px each less a 3 px gap, never
        // under 12 px.
        drawListScrollbar(graphics, contentX + contentW - 9, y, Math.max(12, visible * 21 - 3), rows.size(), visible, scroll);
        if (view.getBoolean("ownHunterOutside")) {
            int footer = panelY + panelH - 48;
            graphics.fill(contentX + 8, footer - 10, contentX + contentW - 8, footer - 9, -14073507);
            graphics.fill(contentX + 8, footer - 5, contentX + contentW - 8, footer + 18, -1978392015);
            graphics.drawString(font, HunterSocietyUiText.tr("YOUR HUNTER RANK"), contentX + 14, footer + 3, -6640963, false);
            String own = "#" + view.getInt("ownHunterRank") + "  " + view.getString("ownHunterName")
                    + "  \u2022  " + view.getString("ownHunterAwakeningRank")
                    + (view.getString("ownHunterClass").isBlank() ? "" : " " + view.getString("ownHunterClass"))
                    + (view.getBoolean("ownHunterNation") ? "  \u2022  NATION" : "");
            graphics.drawString(font, fitTextToWidth(own, Math.max(40, contentW - 144)), contentX + 132, footer + 3, -11024385, false);
        }
    }

    private void renderGuildRankingTable(GuiGraphics graphics, CompoundTag view) {
        Font font = Minecraft.getInstance().font;
        // Keys are read with fallbacks ("guildRows" or "rows", and the "ownGuild*" or "own*" names
        // on later lines), so the table renders from a view under either set of names.
        ListTag rows = view.contains("guildRows") ? view.getList("guildRows", 10) : view.getList("rows", 10);
        int y = contentY + 40;
        renderTableHeader(graphics, y, new String[] { "#", "Guild", "Level", "Clears", "Hunters" }, new int[] { col(0), col(52), col(430), col(505), col(585) });
        y += 20;
        // When the player's guild is outside the visible rows, a footer is drawn and the list
        // bottom moves up from 31 to 67 px above the panel edge to leave room for it.
        boolean ownOutside = view.contains("ownGuildOutside") ? view.getBoolean("ownGuildOutside") : view.getBoolean("ownOutside");
        int footerTop = ownOutside ? panelY + panelH - 67 : panelY + panelH - 31;
        int visible = Math.max(1, Math.min(16, (footerTop - y) / 21));
        int maxScroll = Math.max(0, rows.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(scroll + i);
            int rowY = y + i * 21;
            boolean own = row.getBoolean("own");
            if (own) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, -1523881082);
            } else if ((scroll + i) % 2 == 0) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, 857285426);
            }
            int base = contentX + 12;
            int guildRank = row.getInt("rank");
            int color = guildRank == 1 ? -11414 : guildRank == 2 ? -3814188 : guildRank == 3 ? -1729677 : -6640963;
            graphics.drawString(font, "#" + guildRank, base, rowY + 5, color, false);
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(20, col(430) - col(52) - 6)), base + col(52), rowY + 5, own ? -11024385 : -1444353, false);
            graphics.drawString(font, "Lv." + row.getInt("level"), base + col(430), rowY + 5, -9837670, false);
            graphics.drawString(font, count(row.getInt("clears")), base + col(505), rowY + 5, -1444353, false);
            graphics.drawString(font, count(row.getInt("hunters")), base + col(585), rowY + 5, -1444353, false);
        }
        drawListScrollbar(graphics, contentX + contentW - 9, y, Math.max(12, visible * 21 - 3), rows.size(), visible, scroll);
        if (ownOutside) {
            int footer = panelY + panelH - 48;
            graphics.fill(contentX + 8, footer - 10, contentX + contentW - 8, footer - 9, -14073507);
            graphics.fill(contentX + 8, footer - 5, contentX + contentW - 8, footer + 18, -1978392015);
            graphics.drawString(font, HunterSocietyUiText.tr("YOUR GUILD"), contentX + 14, footer + 3, -6640963, false);
            int ownRank = view.contains("ownGuildRank") ? view.getInt("ownGuildRank") : view.getInt("ownRank");
            String ownName = view.contains("ownGuildName") ? view.getString("ownGuildName") : view.getString("ownName");
            graphics.drawString(font, fitTextToWidth("#" + ownRank + "  " + ownName, Math.max(40, contentW - 128)), contentX + 116, footer + 3, -11024385, false);
        }
    }

}
