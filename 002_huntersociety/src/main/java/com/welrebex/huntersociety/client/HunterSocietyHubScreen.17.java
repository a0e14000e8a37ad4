package com.welrebex.huntersociety.client;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private CompoundTag snapshot;
    private int scroll = 0;
    private int debugFieldScroll = 0;
    private String modalMode = "";
    private int debugHunterSelected = 0;
    private String debugHunterSection = "core";

    private EditBox debugHunterSearchBox;
    private EditBox textBox;
    private EditBox amountBox;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private String trackedFeedback = "";
    private long feedbackSinceMs = 0L;

    private record DebugFieldSpec(String stat, String label, String nbtKey, String format) {
    }

    private void renderDebugGuild(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        CompoundTag guild = view().getCompound("myGuild");
        Font font = Minecraft.getInstance().font;
        // Someone without a guild and a guild member who is not the owner both see a short notice
        // box instead of the editor.
        if (!guild.getBoolean("hasGuild")) {
            sectionBox(graphics, x, y, w, 88, "GUILD DEBUG");
            graphics.drawString(font, HunterSocietyUiText.tr("You do not currently own a guild."), x + 14, y + 34,
                    -6640963, false);
            return;
        }
        if (!guild.getBoolean("owner")) {
            sectionBox(graphics, x, y, w, 88, "GUILD DEBUG");
            graphics.drawString(font, HunterSocietyUiText.tr("Guild debug is only available to the Guild Master."),
                    x + 14, y + 34, -38022, false);
            return;
        }
        int bottom = panelY + panelH - 18;
        // The section stretches to the panel bottom less an 18 pixel margin, but never shorter
        // than 190. On small screens it can run past the panel.
        int boxH = Math.max(190, bottom - y);
        sectionBox(graphics, x, y, w, boxH, "GUILD DEBUG \u2014 " + guild.getString("name"));
        graphics.drawString(font,
                fitTextToWidth(HunterSocietyUiText.tr("Operator-only values. Changes are applied to your live SLHS test world."),
                        Math.max(80, w - 28)), x + 14, y + 28, -6640963, false);
        // A negative last acquisition cycle means no acquisition has happened yet.
        String meta = "World Rank " + (guild.getInt("worldRank") > 0 ? "#" + guild.getInt("worldRank") : "Unranked")
                + "  \u2022  Acquisition last cycle " + (guild.getLong("lastAcquisitionCycle") < 0L ? "never / ready"
                : count(guild.getLong("lastAcquisitionCycle")));
        graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 28)), x + 14, y + 43, -1444353, false);
        int rowY = y + 64;
        int rowH = 25;
        for (int i = 0; i < DEBUG_GUILD_FIELDS.size(); i++) {
            DebugFieldSpec spec = DEBUG_GUILD_FIELDS.get(i);
            drawDebugEditableRow(graphics, guild, spec, x + 12, rowY + i * rowH, w - 24, mouseX, mouseY);
        }
        int actionsY = rowY + DEBUG_GUILD_FIELDS.size() * rowH + 8;
        int actionGap = 7;
        // Two action buttons share the row. The first takes half the width, at least 100, and the
        // second takes the remaining width, at least 90.
        int half = Math.max(100, (w - 24 - actionGap) / 2);
        drawButton(graphics, x + 12, actionsY, half, 22, "Acquisition Test Ready", mouseX, mouseY, true);
        drawButton(graphics, x + 12 + half + actionGap, actionsY, Math.max(90, w - 24 - half - actionGap), 22,
                "Refresh Values", mouseX, mouseY, true);
        graphics.drawString(font,
                fitTextToWidth(HunterSocietyUiText.tr("Preset boosts only your guild; it does not force another guild to become purchasable."),
                        Math.max(80, w - 28)), x + 14, actionsY + 30, -6640963, false);
    }

    private void renderDebugHunters(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        CompoundTag view = view();
        ListTag hunters = view.getList("hunterRows", 10);
        Font font = Minecraft.getInstance().font;
        // The list may hold fewer rows than the server counts, so the header shows sent/total. The
        // max keeps the total from dropping below the rows actually present.
        int total = Math.max(hunters.size(), view.getInt("hunterRowsTotal"));
        int bottom = panelY + panelH - 18;
        int h = Math.max(190, bottom - y);
        int gap = 8;
        // The hunter list takes about a third of the width, held between 165 and 260. For example,
        // w = 600 gives 198. The editor gets the rest, at least 180, so the two boxes can overflow
        // w on narrow screens.
        int leftW = clamp((int) Math.round(w * 0.33), 165, 260);
        int rightX = x + leftW + gap;
        int rightW = Math.max(180, w - leftW - gap);
        sectionBox(graphics, x, y, leftW, h, "ALL HUNTERS \u2014 " + hunters.size() + "/" + total);
        sectionBox(graphics, rightX, y, rightW, h, "HUNTER STAT EDITOR");

        int searchY = y + 29;
        if (debugHunterSearchBox != null) {
            int searchW = Math.max(80, leftW - 24);
            debugHunterSearchBox.setX(x + 12);
            debugHunterSearchBox.setY(searchY);
            debugHunterSearchBox.setWidth(searchW);
            drawInputShell(graphics, x + 12, searchY, searchW, 18, debugHunterSearchBox.isFocused());
        }
        int rowsY = y + 56;
        int rowH = 28;
        int visible = Math.max(1, (h - 65) / rowH);
        if (hunters.isEmpty()) {
            String empty = view.getString("hunterSearch").isBlank() ? "No SLHS Hunter profiles found."
                    : "No Hunter matches this search.";
            graphics.drawString(font, HunterSocietyUiText.tr(empty), x + 14, rowsY + 7, -6640963, false);
            return;
        }
        // Clamped before any row is read, because the list can shrink between snapshots (for
        // example after a new search). A stale index would then point past the end. An empty list
        // returned above, so hunters.size() - 1 is at least 0 here.
        debugHunterSelected = clamp(debugHunterSelected, 0, hunters.size() - 1);
        // With 10 hunters and 4 visible rows, the scroll stays within 0..6, so the last page is
        // always full rather than scrolling into blank rows.
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int idx = scroll + i;
            CompoundTag hunter = hunters.getCompound(idx);
            int ry = rowsY + i * rowH;
            boolean selectedRow = idx == debugHunterSelected;
            graphics.fill(x + 7, ry, x + leftW - 8, ry + 24,
                    selectedRow ? -1441053087 : idx % 2 == 0 ? 857285426 : 571743274);
            if (selectedRow) {
                graphics.fill(x + 7, ry, x + 10, ry + 24, -11024385);
            }
            graphics.drawString(font, fitTextToWidth(hunter.getString("name"), Math.max(52, leftW - 70)), x + 14,
                    ry + 3, selectedRow ? -1444353 : -6640963, false);
            String badge = hunter.getBoolean("dead") ? "DEAD"
                    : hunter.getString("rank") + " " + hunter.getString("class");
            graphics.drawString(font, fitTextToWidth(badge, 54), x + leftW - 62, ry + 3,
                    hunter.getBoolean("dead") ? -38022 : rankColor(hunter.getString("rank")), false);
            // A hunter without a guild falls back to their affiliation string for the second line.
            String guildLine = hunter.getString("guild").isBlank() ? hunter.getString("affiliation")
                    : hunter.getString("guild");
            graphics.drawString(font, fitTextToWidth(guildLine, Math.max(60, leftW - 30)), x + 14, ry + 14, -6640963,
                    false);
        }
        drawListScrollbar(graphics, x + leftW - 6, rowsY, Math.max(12, h - 65), hunters.size(), visible, scroll);

        CompoundTag selectedHunter = hunters.getCompound(debugHunterSelected);
        int rx = rightX + 12;
        int innerW = rightW - 24;
        graphics.drawString(font, fitTextToWidth(selectedHunter.getString("name"), Math.max(80, innerW - 4)), rx,
                y + 29, -11024385, false);
        String subtitle = selectedHunter.getString("rank") + "-Rank " + selectedHunter.getString("class") + "  \u2022  "
                + selectedHunter.getString("state");
        graphics.drawString(font, fitTextToWidth(subtitle, Math.max(80, innerW - 4)), rx, y + 42, -6640963, false);
        String affiliation = selectedHunter.getString("guild").isBlank() ? selectedHunter.getString("affiliation")
                : selectedHunter.getString("guild");
        if (selectedHunter.getBoolean("canonical")) {
            affiliation = affiliation + "  \u2022  CANON";
        }
        if (selectedHunter.getBoolean("operatorOverride")) {
            affiliation = affiliation + "  \u2022  DEBUG OVERRIDE";
        }
        graphics.drawString(font, fitTextToWidth(affiliation, Math.max(80, innerW - 4)), rx, y + 54, -6640963, false);

        int tabsY = y + 69;
        int tabGap = 5;
        // Three tabs share the inner width less two gaps. Dossier takes the remainder so rounding
        // leftovers do not leave a ragged right edge.
        int third = Math.max(44, (innerW - tabGap * 2) / 3);
        int dossierW = Math.max(44, innerW - third * 2 - tabGap * 2);
        drawButton(graphics, rx, tabsY, third, 19, "Core", mouseX, mouseY, debugHunterSection.equals("core"));
        drawButton(graphics, rx + third + tabGap, tabsY, third, 19, "Social", mouseX, mouseY,
                debugHunterSection.equals("social"));
        drawButton(graphics, rx + (third + tabGap) * 2, tabsY, dossierW, 19, "Dossier", mouseX, mouseY, true);

        int forceY = tabsY + 24;
        int forceGap = 6;
        int forceW = Math.max(80, (innerW - forceGap) / 2);
        boolean dead = selectedHunter.getBoolean("dead");
        boolean owner = view.getCompound("myGuild").getBoolean("owner");
        // Force Join is enabled only for a living hunter who is not already in the viewer's guild,
        // and only when the viewer owns a guild. Force Free Agent is enabled only for a living
        // hunter who is not already a free agent.
        boolean canJoin = owner && !dead && !selectedHunter.getBoolean("ownGuild");
        boolean canFreeAgent = !dead && !"FREE_AGENT".equals(selectedHunter.getString("affiliation"));
        drawButton(graphics, rx, forceY, forceW, 20, "Force Join My Guild", mouseX, mouseY, canJoin);
        drawButton(graphics, rx + forceW + forceGap, forceY, Math.max(80, innerW - forceW - forceGap), 20,
                "Force Free Agent", mouseX, mouseY, canFreeAgent);

        List<DebugFieldSpec> specs = debugHunterSection.equals("social") ? DEBUG_HUNTER_SOCIAL_FIELDS
                : DEBUG_HUNTER_CORE_FIELDS;
        int fieldY = forceY + 26;
        int available = Math.max(21, y + h - fieldY - 7);
        int fieldRowH = 21;
        // Example: 150 pixels available at 21 per row gives 7 visible fields. The Math.max floors
        // keep at least one row even in a very short panel.
        int visibleFields = Math.max(1, available / fieldRowH);
        int maxFieldScroll = Math.max(0, specs.size() - visibleFields);
        // The field scroll is clamped per render because switching between Core and Social changes
        // specs.size(). A scroll that was valid for the longer list would otherwise skip rows or
        // show none.
        debugFieldScroll = clamp(debugFieldScroll, 0, maxFieldScroll);
        int editorW = Math.max(80, innerW - 5);
        for (int i = 0; i < visibleFields && debugFieldScroll + i < specs.size(); i++) {
            int index = debugFieldScroll + i;
            drawDebugEditableRow(graphics, selectedHunter, specs.get(index), rx, fieldY + i * fieldRowH, editorW,
                    mouseX, mouseY);
        }
        drawListScrollbar(graphics, rx + innerW - 2, fieldY, Math.max(12, visibleFields * fieldRowH - 2), specs.size(),
                visibleFields, debugFieldScroll);
    }

    private void drawDebugEditableRow(GuiGraphics graphics, CompoundTag target, DebugFieldSpec spec,
            int x, int y, int w, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int rowH = 20;
        graphics.fill(x, y, x + w, y + rowH - 1, 857285426);
        graphics.drawString(font, fitTextToWidth(spec.label(), Math.max(55, w / 2 - 10)),
                x + 7, centeredTextY(y, rowH - 1), -6640963, false);
        int editW = 42;
        // The Edit button is a fixed 42 pixels at the right. The value column starts at the row
        // midpoint, or at least 72 pixels in, and is at least 38 wide even if that overlaps the
        // button.
        int valueRight = x + w - editW - 8;
        int valueLeft = x + Math.max(72, w / 2);
        int valueW = Math.max(38, valueRight - valueLeft);
        graphics.drawString(font, fitTextToWidth(debugDisplayValue(target, spec), valueW),
                valueLeft, centeredTextY(y, rowH - 1), -1444353, false);
        drawButton(graphics, x + w - editW - 3, y + 1, editW, 18, "Edit", mouseX, mouseY, true);
    }

    private String debugDisplayValue(CompoundTag target, DebugFieldSpec spec) {
        // Text fields are read as strings. All other formats are read as longs, so a missing key
        // shows as 0.
        if ("text".equals(spec.format())) return target.getString(spec.nbtKey());
        long value = target.getLong(spec.nbtKey());
        if ("money".equals(spec.format())) return money(value);
        return count(value);
    }

    /**
     * The raw value is the unformatted text placed in the edit box, unlike debugDisplayValue,
     * which adds money or count formatting.
     */
    private String debugRawValue(CompoundTag target, DebugFieldSpec spec) {
        if ("text".equals(spec.format())) return target.getString(spec.nbtKey());
        return Long.toString(target.getLong(spec.nbtKey()));
    }

    private void trackFeedback(CompoundTag source) {
        // A null source clears the tracked text, and so does a missing key, because getString
        // returns an empty string for it.
        String next = source == null ? "" : source.getString("feedback");
        if (next == null) {
            next = "";
        }
        if (!next.equals(trackedFeedback)) {
            trackedFeedback = next;
            // The clock restarts only when the text differs from the last tracked value. Repeating
            // the same message does not show it again, and a blank message clears the timestamp.
            feedbackSinceMs = next.isBlank() ? 0L : System.currentTimeMillis();
        }
    }

    private void renderFeedback(GuiGraphics graphics) {
        String feedback = snapshot.getString("feedback");
        if (feedback != null && !feedback.isBlank()) {
            // Feedback toasts fade out after a short time.
            if (feedbackSinceMs > 0L && System.currentTimeMillis() - feedbackSinceMs > 4200L) {
                return;
            }
            Font font = Minecraft.getInstance().font;
            // Colouring is keyword based. Any text containing "fail", "reject" or "error" in any
            // case is drawn in the failure colour, and everything else in the success colour.
            boolean bad = feedback.toLowerCase(Locale.ROOT).contains("fail")
                    || feedback.toLowerCase(Locale.ROOT).contains("reject")
                    || feedback.toLowerCase(Locale.ROOT).contains("error");
            int maxW = Math.max(180, Math.min(340, contentW - 24));
            // At most two wrapped lines are kept. The 28 pixels reserved cover the left accent bar
            // and padding, and the box height of 34 or 24 depends on this line count.
            List<String> lines = wrapText(feedback, maxW - 28, 2);
            int textW = 0;
            for (String line : lines) {
                textW = Math.max(textW, font.width(line));
            }
            // The toast is as wide as the widest line plus padding, at least 150 and at most maxW.
            // It is anchored to the right edge of the content area.
            int w = Math.min(maxW, Math.max(150, textW + 28));
            int h = lines.size() > 1 ? 34 : 24;
            int x = contentX + contentW - w - 8;
            int y = contentY + 6;
            graphics.fill(x, y, x + w, y + h, -233825755);
            graphics.fill(x, y, x + 3, y + h, bad ? -38022 : -9837670);
            graphics.fill(x, y, x + w, y + 1, -2008850827);
            int ty = y + (lines.size() > 1 ? 7 : 8);
            for (String line : lines) {
                graphics.drawString(font, line, x + 12, ty, bad ? -38022 : -9837670, false);
                ty += 11;
            }
            return;
        }
    }

    private void renderModal(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int x = modalX();
        int y = modalY();
        int w = modalWidth();
        int h = modalHeight();

        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, -1727986680);
        graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, -12812380);
        graphics.fill(x, y, x + w, y + h, -15919325);
        graphics.fill(x, y, x + w, y + 29, -15456968);
        graphics.fill(x, y, x + 3, y + h, -11024385);

        // Unknown modes show the generic CONFIRM ACTION title.
        String title = switch (modalMode) {
            case "create_team" -> "CREATE TEAM";
            case "rename_team" -> "RENAME TEAM";
            case "rename_guild" -> "RENAME GUILD";
            case "invite_player" -> "INVITE PLAYER";
            case "sell_hunter" -> "TRANSFER / SELL HUNTER";
            case "free_agent_grade" -> "RECRUITMENT CONTRACT — GRADE";
            case "free_agent_salary" -> "RECRUITMENT CONTRACT — SALARY";
            case "sign_free_agent" -> "RECRUITMENT CONTRACT — BONUS";
            case "transfer_grade" -> "TRANSFER CONTRACT — GRADE";
            case "transfer_salary" -> "TRANSFER CONTRACT — SALARY";
            case "transfer_bonus" -> "TRANSFER CONTRACT — BONUS";
            case "retention_grade" -> "RETENTION OFFER — GRADE";
            case "retention_salary" -> "RETENTION OFFER — SALARY";
            case "retention_bonus" -> "RETENTION OFFER — BONUS";
            case "buy_hunter" -> "MAKE TRANSFER OFFER";
            case "counter_transfer" -> "COUNTER OFFER";
            case "guild_acquisition" -> "GUILD ACQUISITION OFFER";
            case "guild_acquisition_counter" -> "ACQUISITION COUNTER";
            case "gate_rights_offer" -> "GATE RIGHTS OFFER";
            case "gate_rights_counter" -> "GATE RIGHTS COUNTER";
            case "treasury_deposit" -> "DEPOSIT TO GUILD TREASURY";
            case "treasury_withdraw" -> "WITHDRAW FROM GUILD TREASURY";
            case "sell_guild_crystals" -> "SELL MANA CRYSTALS";
            case "debug_guild_stat" -> "EDIT GUILD STAT";
            case "debug_hunter_stat" -> "EDIT HUNTER STAT";
            default -> "CONFIRM ACTION";
        };
        graphics.drawString(font, HunterSocietyUiText.tr(title), x + 14, y + 10, -11024385, false);
        // Amount modes are checked before grade and text modes. Any mode matching none of the
        // branches falls back to the guild-name label.
        String fieldTitle = isAmountModal() ? amountModalHint()
                : isGradeModal() ? "Proposed internal grade"
                : modalMode.startsWith("debug_") ? "New value"
                : modalMode.equals("invite_player") ? "Player name"
                : modalMode.equals("create_team") || modalMode.equals("rename_team") ? "Team name"
                : "New guild name";
        // Reading amountBox or textBox here assumes the matching box was created before any modal
        // opens; this method does not check for null.
        int fieldLabelX = isAmountModal() ? amountBox.getX() : textBox.getX();
        graphics.drawString(font, HunterSocietyUiText.tr(fieldTitle), fieldLabelX, y + 39, -6640963, false);

        if (isAmountModal()) {
            drawInputShell(graphics, amountBox.getX(), amountBox.getY(), amountBox.getWidth(), amountBox.getHeight(), amountBox.isFocused());
            drawWrappedText(graphics, amountModalDescription(), x + 18, y + 82, Math.max(80, w - 36), -6640963, 2, 11);
        } else {
            drawInputShell(graphics, textBox.getX(), textBox.getY(), textBox.getWidth(), textBox.getHeight(), textBox.isFocused());
            if (isGradeModal()) {
                drawWrappedText(graphics, "Grades: Member, Senior Hunter, Elite Hunter, Officer or Vice Guild Master.", x + 18, y + 82, Math.max(80, w - 36), -6640963, 2, 11);
            }
        }
        drawButton(graphics, x + 18, y + h - 30, 82, 20, "Cancel", mouseX, mouseY, true);
        // Bonus amounts may be zero; other amounts must be positive.
        boolean valid = isAmountModal()
                ? (!(modalMode.equals("sign_free_agent") || modalMode.equals("transfer_bonus") || modalMode.equals("retention_bonus")) ? parseAmount() > 0
                : parseAmount() >= 0)
                : textBox != null && textBox.getValue().trim().length() >= (modalMode.startsWith("debug_") ? 1 : 2);
        drawButton(graphics, x + w - 104, y + h - 30, 86, 20, "Confirm", mouseX, mouseY, valid);
    }

    private int modalWidth() {
        return Math.max(190, Math.min(330, contentW - 24));
    }

    private int modalHeight() {
        // Amount and grade modals are taller by 22 pixels to fit the two-line description drawn at
        // y + 82.
        return (isAmountModal() || isGradeModal()) ? 154 : 132;
    }

    private int modalX() {
        return contentX + (contentW - modalWidth()) / 2;
    }

    private int modalY() {
        // The modal is centred horizontally within the content area but vertically within the
        // whole panel.
        return panelY + (panelH - modalHeight()) / 2;
    }

    private boolean isGradeModal() {
        return modalMode.equals("free_agent_grade") || modalMode.equals("transfer_grade") || modalMode.equals("retention_grade");
    }

    private boolean isAmountModal() {
        return modalMode.equals("sell_hunter") || modalMode.equals("free_agent_salary") || modalMode.equals("sign_free_agent")
                || modalMode.equals("transfer_salary") || modalMode.equals("transfer_bonus") || modalMode.equals("retention_salary")
                || modalMode.equals("retention_bonus")
                || modalMode.equals("buy_hunter") || modalMode.equals("counter_transfer")
                || modalMode.equals("guild_acquisition") || modalMode.equals("guild_acquisition_counter")
                || modalMode.equals("gate_rights_offer") || modalMode.equals("gate_rights_counter")
                || modalMode.equals("treasury_deposit") || modalMode.equals("treasury_withdraw")
                || modalMode.equals("sell_guild_crystals");
    }

    private String amountModalHint() {
        return switch (modalMode) {
            case "sell_hunter" -> "Asking price";
            case "free_agent_salary", "transfer_salary", "retention_salary" -> "Salary / Society day";
            case "sign_free_agent", "transfer_bonus", "retention_bonus" -> "Signing / retention bonus";
            case "buy_hunter" -> "Transfer offer";
            case "counter_transfer" -> "Counter offer";
            case "guild_acquisition" -> "Acquisition offer";
            case "guild_acquisition_counter" -> "Acquisition counter";
            case "gate_rights_offer" -> "Rights offer";
            case "gate_rights_counter" -> "Rights counter";
            case "treasury_deposit" -> "Gold to deposit";
            case "treasury_withdraw" -> "Gold to withdraw";
            case "sell_guild_crystals" -> "Crystals to sell";
            default -> "Offer amount";
        };
    }

}
