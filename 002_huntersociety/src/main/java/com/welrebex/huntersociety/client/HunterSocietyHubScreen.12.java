package com.welrebex.huntersociety.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private String transferMode = "market";
    private EditBox transferSearchBox;
    private int panelY;
    private int panelH;

    private int contentX;
    private int contentY;
    private int contentW;

    private void renderRecruitment(GuiGraphics g, int mx, int my) {
        CompoundTag v = view();
        Font f = Minecraft.getInstance().font;
        int py = contentY + 20;
        // Only contract managers see the recruitment table; everyone else gets the permission
        // notice plus any server "message", and nothing below this point is drawn or clickable for
        // them.
        if (!v.getBoolean("contractManager")) {
            g.drawString(f, HunterSocietyUiText.tr("§7Guild Master or Vice Guild Master permission is required to recruit Hunters."),
                    contentX + 14, py, 0xFF9AAABD, false);
            if (v.contains("message")) g.drawString(f, fitTextToWidth(v.getString("message"), Math.max(80, contentW - 28)), contentX + 14, py + 18, 0xFF9AAABD, false);
            return;
        }

        g.drawString(f, fitTextToWidth("Primary need: §b" + v.getString("need") + " §7(" + v.getInt("urgency") + "%)",
                Math.max(80, contentW / 2)), contentX + 10, py, 0xFFE9F5FF, false);
        String recruitSummary = "Free Agents: " + count(v.getInt("freeAgentCount")) + "  •  Roster: " + count(v.getInt("roster"));
        String visibleRecruitSummary = fitTextToWidth(recruitSummary, Math.max(50, contentW / 2));
        g.drawString(f, visibleRecruitSummary,
                contentX + contentW - 10 - f.width(visibleRecruitSummary), py, 0xFF9AAABD, false);
        py += 24;

        int[] offsets = {col(0), col(230), col(285), col(365), col(415), col(490), col(545), col(600)};
        renderTableHeader(g, py, new String[]{"Hunter", "Rank", "Class", "Lv", "Power", "Pot.", "Fit", "Ask"}, offsets);
        py += 20;
        ListTag rows = v.getList("rows", Tag.TAG_COMPOUND);
        // Row count fits the space between the table top and the bottom action strip at 22 px per
        // row, capped at 10 and never below 1. Example: panelY 40, panelH 300, py 120 gives
        // (340-60-120)/22 = 7 rows.
        int visible = Math.max(1, Math.min(10, (panelY + panelH - 60 - py) / 22));
        int maxScroll = Math.max(0, rows.size() - visible);
        // Scroll is re-clamped every frame because the row list comes from the latest view and can
        // shrink between frames; without this, a stale scroll would leave the table empty past the
        // end.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            // The visible window can reach past the list end when fewer rows than slots remain, so
            // stop instead of reading missing entries.
            if (index >= rows.size()) break;
            CompoundTag r = rows.getCompound(index);
            int y = py + i * 22;
            // Selection is shared across tabs, so an index only counts as selected when its kind
            // matches this table; otherwise a row picked elsewhere would highlight here.
            boolean sel = selectedKind.equals("free_agent") && selected == index;
            if (sel) g.fill(contentX + 7, y, contentX + contentW - 8, y + 19, 0xC02A5874);
            else if (i % 2 == 0) g.fill(contentX + 7, y, contentX + contentW - 8, y + 19, 0x33192332);
            int px = contentX + 12;
            // Column widths come from the gaps between header offsets, so text is fitted to the
            // next column's start to avoid overdrawing it; the minimums keep very narrow panels
            // readable.
            g.drawString(f, fitTextToWidth(r.getString("name"), Math.max(20, offsets[1] - 6)),
                    px, y + 5, 0xFFE9F5FF, false);
            g.drawString(f, r.getString("rank"), px + offsets[1], y + 5, rankColor(r.getString("rank")), false);
            g.drawString(f, fitTextToWidth(r.getString("class"), Math.max(18, offsets[3] - offsets[2] - 6)),
                    px + offsets[2], y + 5, 0xFF57C7FF, false);
            g.drawString(f, Integer.toString(r.getInt("level")), px + offsets[3], y + 5, 0xFF69E39A, false);
            g.drawString(f, compact(r.getLong("power")), px + offsets[4], y + 5, 0xFFE9F5FF, false);
            g.drawString(f, r.getInt("potential") + "%", px + offsets[5], y + 5, 0xFFE9F5FF, false);
            int fit = r.getInt("fit");
            g.drawString(f, fit + "%", px + offsets[6], y + 5, fit >= 75 ? 0xFF69E39A : 0xFF9AAABD, false);
            g.drawString(f, fitTextToWidth(money(r.getLong("ask")), Math.max(18, contentW - 24 - offsets[7])),
                    px + offsets[7], y + 5, 0xFFFFD36A, false);
        }

        // The bottom strip sits 47 px above the panel's lower edge; the summary line and action
        // button share this y so they line up.
        int bottom = panelY + panelH - 47;
        // Bounds-check the selection against the current rows, since the list may have shrunk
        // after the player picked a row.
        boolean recruitSelected = selectedKind.equals("free_agent") && selected >= 0 && selected < rows.size();
        boolean pendingOffer = false;
        if (recruitSelected) {
            CompoundTag chosen = rows.getCompound(selected);
            pendingOffer = chosen.getBoolean("offerPending");
            String health = chosen.getString("contractHealth");
            String salary = trim(chosen.getString("name"), 20) + "  •  Expected salary "
                    + money(chosen.getLong("expectedSalary")) + "/day  •  " + health.replace('_', ' ');
            // A pending offer changes both the summary text and the button label, so an existing
            // offer is updated rather than a second one sent.
            if (pendingOffer) salary += "  •  THINKING until day " + day(chosen.getLong("decisionCycle"));
            // Salary health drives the colour: red for UNSUSTAINABLE, amber for RISKY, grey
            // otherwise, including blank.
            int color = health.equals("UNSUSTAINABLE") ? 0xFFFF6B7A : health.equals("RISKY") ? 0xFFFFD36A : 0xFF9AAABD;
            g.drawString(f, fitTextToWidth(salary, Math.max(50, contentW - 132)),
                    contentX + 10, bottom + 6, color, false);
        } else {
            g.drawString(f, HunterSocietyUiText.tr("Select to negotiate • Double-click a Hunter for the full dossier."),
                    contentX + 10, bottom + 6, 0xFF9AAABD, false);
        }
        // The button is drawn active only when a valid free agent is selected.
        drawButton(g, contentX + contentW - 112, bottom, 100, 20, pendingOffer ? "Update Offer" : "Contract",
                mx, my, recruitSelected);

    }

    private void renderTransfers(GuiGraphics g, int mx, int my) {
        CompoundTag v = view();
        Font f = Minecraft.getInstance().font;
        if (!v.getBoolean("contractManager")) {
            g.drawString(f, HunterSocietyUiText.tr("§7Transfers are managed by the Guild Master or Vice Guild Master."),
                    contentX + 14, contentY + 22, 0xFF9AAABD, false);
            return;
        }
        ListTag incoming = v.getList("incoming", Tag.TAG_COMPOUND);
        ListTag outgoing = v.getList("outgoing", Tag.TAG_COMPOUND);
        ListTag history = v.getList("history", Tag.TAG_COMPOUND);
        ListTag scout = v.getList("scout", Tag.TAG_COMPOUND);

        int py = contentY + 3;
        int navGap = 5;
        // Four tabs share the width minus margins and three gaps, clamped to 72..104 px. Example:
        // contentW 500 gives (500-16-15)/4 = 117, clamped to 104.
        int tabW = Math.max(72, Math.min(104, (contentW - 16 - navGap * 3) / 4));
        String[] modes = {"market", "incoming", "outgoing", "history"};
        String[] labels = {"Market", "Incoming " + incoming.size(), "Outgoing " + outgoing.size(), "History"};
        for (int i = 0; i < modes.length; i++) {
            // The current tab is drawn inactive and underlined instead, so it reads as selected
            // and is not offered as a button.
            drawButton(g, contentX + 8 + i * (tabW + navGap), py, tabW, 21, labels[i], mx, my, !transferMode.equals(modes[i]));
            if (transferMode.equals(modes[i])) g.fill(contentX + 8 + i * (tabW + navGap), py + 20, contentX + 8 + i * (tabW + navGap) + tabW, py + 21, 0xFF57C7FF);
        }

        if (transferMode.equals("market")) {
            // The search box may not exist yet or may be hidden; its frame and the Search button
            // are drawn only when it is visible so they track the widget's real position.
            if (transferSearchBox != null && transferSearchBox.visible) {
                drawInputShell(g, transferSearchBox.getX(), transferSearchBox.getY(),
                        transferSearchBox.getWidth(), transferSearchBox.getHeight(), transferSearchBox.isFocused());
                int searchButtonX = transferSearchBox.getX() + transferSearchBox.getWidth() + 6;
                drawButton(g, searchButtonX, transferSearchBox.getY(), 64, 18, "Search", mx, my, true);
            }
            String sale = HunterSocietyUiText.tr(v.getInt("marketCount") + " Hunters");
            g.drawString(f, sale, contentX + contentW - 10 - f.width(sale), contentY + 40, 0xFF9AAABD, false);
            py = contentY + 62;
            renderTableHeader(g, py, new String[]{"Hunter", "Rank / Class", "Guild", "Interest", "Fit", "Est. Ask"},
                    new int[]{col(0), col(165), col(295), col(455), col(520), col(575)});
            py += 19;
            int bottom = panelY + panelH - 47;
            // Market rows fill whatever height remains above the bottom strip, with no upper cap
            // unlike the recruitment table.
            int visible = Math.max(1, (bottom - py - 5) / 22);
            int maxScroll = Math.max(0, scout.size() - visible);
            scroll = clamp(scroll, 0, maxScroll);
            for (int i = 0; i < visible; i++) {
                int index = scroll + i;
                if (index >= scout.size()) break;
                CompoundTag row = scout.getCompound(index);
                int y = py + i * 22;
                boolean selectedRow = selectedKind.equals("scout") && selected == index;
                if (selectedRow) g.fill(contentX + 8, y, contentX + contentW - 8, y + 20, 0xC02A5874);
                else if (i % 2 == 0) g.fill(contentX + 8, y, contentX + contentW - 8, y + 20, 0x33192332);
                int px = contentX + 14;
                // Non-transferable Hunters stay listed but are greyed, and the Make Offer button
                // is disabled for them.
                int nameColor = row.getBoolean("transferable") ? 0xFFE9F5FF : 0xFF6E7D8D;
                g.drawString(f, fitTextToWidth(row.getString("name"), Math.max(20, col(165) - 20)), px, y + 6, nameColor, false);
                g.drawString(f, fitTextToWidth(row.getString("rank") + " " + row.getString("class"),
                        Math.max(18, col(295) - col(165) - 8)), contentX + col(165), y + 6, 0xFF57C7FF, false);
                g.drawString(f, fitTextToWidth(row.getString("seller"), Math.max(20, col(455) - col(295) - 8)),
                        contentX + col(295), y + 6, 0xFF9AAABD, false);
                int interest = row.getInt("interest");
                // Interest colour bands: 70 and up green, 45 to 69 amber, below 45 red.
                g.drawString(f, interest + "%", contentX + col(455), y + 6,
                        interest >= 70 ? 0xFF69E39A : interest >= 45 ? 0xFFFFD36A : 0xFFFF6B7A, false);
                g.drawString(f, row.getInt("fit") + "%", contentX + col(520), y + 6,
                        row.getInt("fit") >= 75 ? 0xFF69E39A : 0xFF9AAABD, false);
                String ask = money(row.getLong("ask"));
                g.drawString(f, fitTextToWidth(ask, Math.max(24, contentW - 20 - col(575))),
                        contentX + col(575), y + 6, row.getBoolean("transferable") ? 0xFFFFD36A : 0xFF7C8794, false);
            }
            drawListScrollbar(g, contentX + contentW - 9, py, visible * 22, scout.size(), visible, scroll);
            if (selectedKind.equals("scout") && selected >= 0 && selected < scout.size()) {
                CompoundTag row = scout.getCompound(selected);
                String summary = row.getString("availability") + "  •  " + healthText(row)
                        + "  •  Interest " + row.getInt("interest") + "%  •  Value " + money(row.getLong("value"));
                g.drawString(f, fitTextToWidth(summary, Math.max(60, contentW - 132)),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
                drawButton(g, contentX + contentW - 106, bottom, 94, 20, "Make Offer",
                        mx, my, row.getBoolean("transferable"));
            } else {
                g.drawString(f, HunterSocietyUiText.tr("Select a Hunter • Double-click for the full dossier."),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
            }
            // The market view has its own layout and actions, so it returns here instead of
            // falling into the negotiation list below.
            return;
        }

        // Any mode other than incoming or outgoing is treated as history.
        ListTag rows = transferMode.equals("incoming") ? incoming : transferMode.equals("outgoing") ? outgoing : history;
        py = contentY + 34;
        int bottom = panelY + panelH - 47;
        String label = transferMode.equals("incoming") ? "OFFERS RECEIVED"
                : transferMode.equals("outgoing") ? "YOUR NEGOTIATIONS" : "RECENT TRANSFER HISTORY";
        g.drawString(f, "§b" + HunterSocietyUiText.tr(label), contentX + 10, py, 0xFF57C7FF, false);
        py += 17;
        int rowH = 34;
        // Negotiation rows are two lines tall, 34 px, so fewer fit than in the single-line tables.
        int visible = Math.max(1, (bottom - py - 5) / rowH);
        int maxScroll = Math.max(0, rows.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        // The empty-state message is drawn where the first row would be; the loop below then draws
        // nothing.
        if (rows.isEmpty()) {
            String message = transferMode.equals("incoming") ? "No guild is currently negotiating for one of your Hunters."
                    : transferMode.equals("outgoing") ? "You have no open transfer negotiations." : "No completed or closed transfer negotiations yet.";
            g.drawString(f, fitTextToWidth(message, Math.max(80, contentW - 30)), contentX + 14, py + 14, 0xFF9AAABD, false);
        }
        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            if (index >= rows.size()) break;
            CompoundTag row = rows.getCompound(index);
            int y = py + i * rowH;
            String kind = transferMode.equals("incoming") ? "incoming_offer" : transferMode.equals("outgoing") ? "outgoing_offer" : "history_offer";
            boolean selectedRow = selectedKind.equals(kind) && selected == index;
            if (selectedRow) g.fill(contentX + 8, y, contentX + contentW - 8, y + rowH - 2, 0xC02A5874);
            else if (i % 2 == 0) g.fill(contentX + 8, y, contentX + contentW - 8, y + rowH - 2, 0x33192332);
            String hunter = row.getString("hunter");
            String desc = row.getString("rank") + " " + row.getString("class") + "  •  " + healthText(row) + "  •  " + row.getString("counterparty");
            g.drawString(f, fitTextToWidth(hunter, Math.max(40, contentW - 250)), contentX + 14, y + 5, 0xFFE9F5FF, false);
            g.drawString(f, fitTextToWidth(desc, Math.max(40, contentW - 250)), contentX + 14, y + 18, 0xFF9AAABD, false);
            String state = friendlyTransferState(row);
            int stateColor = transferStateColor(row);
            int stateW = f.width(state);
            // The width is measured after translation because the translated label is what is
            // drawn, right-aligned to the panel edge.
            String visibleState = HunterSocietyUiText.tr(state);
            stateW = f.width(visibleState);
            g.drawString(f, visibleState, contentX + contentW - 14 - stateW, y + 5, stateColor, false);
            // The round suffix is shown only for rounds above zero.
            String value = money(row.getLong("amount")) + (row.getInt("round") > 0 ? "  R" + row.getInt("round") : "");
            int valueW = f.width(value);
            g.drawString(f, value, contentX + contentW - 14 - valueW, y + 18, 0xFFFFD36A, false);
        }
        drawListScrollbar(g, contentX + contentW - 9, py, visible * rowH, rows.size(), visible, scroll);
        CompoundTag selectedRow = null;
        String selectedKindForMode = transferMode.equals("incoming") ? "incoming_offer" : transferMode.equals("outgoing") ? "outgoing_offer" : "history_offer";
        if (selectedKind.equals(selectedKindForMode) && selected >= 0 && selected < rows.size()) selectedRow = rows.getCompound(selected);
        if (selectedRow != null) {
            ListTag transcript = selectedRow.getList("negotiationHistory", Tag.TAG_COMPOUND);
            // The last transcript entry is the newest status; with no transcript, the derived
            // state label is shown instead.
            String status = transcript.isEmpty() ? friendlyTransferState(selectedRow) : transcript.getCompound(transcript.size() - 1).getString("text");
            String terms = "Salary " + money(selectedRow.getLong("salaryOffer")) + "/" + money(selectedRow.getLong("hunterDemandSalary"))
                    + " • Bonus " + money(selectedRow.getLong("signingBonus")) + "/" + money(selectedRow.getLong("hunterDemandBonus"))
                    + (selectedRow.getInt("competingGuilds") > 0 ? " • " + selectedRow.getInt("competingGuilds") + " rival guild(s)" : "");
            if (!transferMode.equals("history")) {
                // Only on the outgoing tab, when this guild is the buyer, is the extra Contract
                // button shown, so four buttons in a wider strip instead of three.
                boolean sellerControls = transferMode.equals("outgoing") && selectedRow.getBoolean("viewerBuyer");
                int actionsW = Math.min(sellerControls ? 340 : 254, contentW - 20);
                int gap = 5;
                int buttonCount = sellerControls ? 4 : 3;
                int buttonW = Math.max(46, (actionsW - gap * (buttonCount - 1)) / buttonCount);
                int buttonX = contentX + contentW - actionsW - 8;
                int textW = Math.max(60, contentW - actionsW - 28);
                g.drawString(f, fitTextToWidth(terms + " • " + status, textW),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
                drawButton(g, buttonX, bottom, buttonW, 20, "Accept", mx, my, true);
                drawButton(g, buttonX + buttonW + gap, bottom, buttonW, 20, "Counter", mx, my, true);
                if (sellerControls) {
                    drawButton(g, buttonX + (buttonW + gap) * 2, bottom, buttonW, 20, "Contract", mx, my, true);
                    // The last button takes the width left after the others, so rounding from the
                    // integer division does not leave a gap at the strip's right end; it never
                    // drops below 46 px.
                    drawButton(g, buttonX + (buttonW + gap) * 3, bottom, Math.max(46, actionsW - buttonW * 3 - gap * 3), 20, "Withdraw", mx, my, true);
                } else {
                    // The third button rejects incoming offers and withdraws this guild's own
                    // outgoing ones.
                    drawButton(g, buttonX + (buttonW + gap) * 2, bottom, Math.max(46, actionsW - buttonW * 2 - gap * 2), 20,
                            transferMode.equals("incoming") ? "Reject" : "Withdraw", mx, my, true);
                }
            } else {
                g.drawString(f, fitTextToWidth(terms + " • " + status, Math.max(60, contentW - 24)),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
            }
        } else {
            String muted = transferMode.equals("history") ? "Select a record to inspect the final state." : "Select a negotiation • Double-click the Hunter for dossier.";
            g.drawString(f, fitTextToWidth(muted, Math.max(60, contentW - 24)), contentX + 10, bottom + 6, 0xFF9AAABD, false);
        }
    }

    /**
     * Maps the server's last negotiation action to a display label; unknown actions fall back to
     * the status with underscores shown as spaces, or NEGOTIATING when the status is blank.
     */
    private String friendlyTransferState(CompoundTag row) {
        String action = row.getString("lastAction");
        return switch (action) {
            case "buyer_offer", "player_sale_listing" -> "OFFER RECEIVED";
            case "seller_counter", "seller_final_counter" -> "SELLER COUNTER";
            case "buyer_counter", "buyer_final_counter" -> "BUYER COUNTER";
            case "seller_accepted" -> "SELLER ACCEPTED";
            case "buyer_accepted" -> "BUYER ACCEPTED";
            case "hunter_declined" -> "HUNTER DECLINED";
            case "player_rejected", "buyer_walked_away", "seller_walked_away" -> "REJECTED";
            case "player_withdrew" -> "WITHDRAWN";
            case "player_accepted" -> "COMPLETED";
            case "expired" -> "EXPIRED";
            default -> row.getString("status").isBlank() ? "NEGOTIATING" : row.getString("status").replace('_', ' ');
        };
    }

    /**
     * Colours come from the derived label, not the raw action, so fallback status text gets
     * coloured too when it contains these words; anything else is blue.
     */
    private int transferStateColor(CompoundTag row) {
        String state = friendlyTransferState(row);
        if (state.contains("ACCEPTED") || state.equals("COMPLETED")) return 0xFF69E39A;
        // The substring checks also catch any status text from the fallback that contains REJECT
        // or DECLINED.
        if (state.contains("REJECT") || state.contains("DECLINED") || state.equals("EXPIRED") || state.equals("WITHDRAWN")) return 0xFFFF6B7A;
        if (state.contains("COUNTER")) return 0xFFFFD36A;
        return 0xFF57C7FF;
    }

}
