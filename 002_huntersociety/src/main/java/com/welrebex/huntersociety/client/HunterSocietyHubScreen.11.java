package com.welrebex.huntersociety.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private CompoundTag snapshot;
    private String tab = "overview";
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private boolean confirmDisband = false;
    private String guildHunterSortMode = "name";
    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private void drawHunterScore(GuiGraphics graphics, int x, int y, int w, String label, int score, String tier) {
        Font font = Minecraft.getInstance().font;
        // The score is clamped to 0..100 so the bar fill never exceeds the track width or goes
        // negative. The fill is always at least 1 px wide, so even a zero score shows a sliver of
        // bar.
        int safe = clamp(score, 0, 100);
        String value = safe + "  " + HunterSocietyUiText.tr(tier == null ? "" : tier);
        graphics.drawString(font, HunterSocietyUiText.tr(label), x, y, -6640963, false);
        // The value text is right-aligned within the row and limited to half the row width, but
        // never less than 30 px.
        graphics.drawString(font, fitTextToWidth(value, Math.max(30, w / 2)), x + w - font.width(fitTextToWidth(value, Math.max(30, w / 2))), y, hunterScoreColor(safe), false);
        int barY = y + 11;
        graphics.fill(x, barY, x + w, barY + 3, 1714437449);
        graphics.fill(x, barY, x + Math.max(1, Math.round(w * (safe / 100.0F))), barY + 3, hunterScoreColor(safe));
    }

    /**
     * Thresholds are 70 and 40. For example, a score of 69 gets the middle colour and a score of
     * 39 gets the lowest.
     */
    private static int hunterScoreColor(int score) {
        if (score >= 70) return -9837670;
        if (score >= 40) return -11414;
        return -38022;
    }

    /**
     * The low band is checked first, so 22 and below takes the low colour, 70 and above the high
     * colour, and 23..69 the neutral colour.
     */
    private static int traitColor(int morality) {
        if (morality <= 22) return -38022;
        if (morality >= 70) return -9837670;
        return -11024385;
    }

    /**
     * The tiers use lower bounds of 85, 65, 45 and 25. Anything below 25, including negative
     * scores, is "HOSTILE".
     */
    private static String hunterScoreTier(int score) {
        if (score >= 85) return "EXCELLENT";
        if (score >= 65) return "GOOD";
        if (score >= 45) return "MIXED";
        if (score >= 25) return "POOR";
        return "HOSTILE";
    }

    /**
     * Only 1..6 map to a letter. Zero, negative or larger values read as "None".
     */
    private static String hunterGateRank(int rank) {
        return switch (rank) {
            case 1 -> "E";
            case 2 -> "D";
            case 3 -> "C";
            case 4 -> "B";
            case 5 -> "A";
            case 6 -> "S";
            default -> "None";
        };
    }

    private String guildHunterSortLabel() {
        return switch (guildHunterSortMode) {
            case "rank" -> "Sort: Rank";
            case "class" -> "Sort: Class";
            default -> "Sort: Name";
        };
    }

    private void cycleGuildHunterSort() {
        // The modes cycle name -> rank -> class -> name. Any unexpected value falls back to
        // "name".
        guildHunterSortMode = switch (guildHunterSortMode) {
            case "name" -> "rank";
            case "rank" -> "class";
            default -> "name";
        };
        // Scroll resets to 0 because the rows are reordered and the old offset would point into a
        // different part of the list.
        scroll = 0;
    }

    private List<CompoundTag> sortedGuildHunterRows(ListTag hunters) {
        List<CompoundTag> rows = new ArrayList<>();
        for (int i = 0; i < hunters.size(); i++) rows.add(hunters.getCompound(i));
        Comparator<CompoundTag> byName = Comparator.comparing(row -> row.getString("name"), String.CASE_INSENSITIVE_ORDER);
        Comparator<CompoundTag> comparator = switch (guildHunterSortMode) {
            // Rank sorts from high to low, so the weights are reversed. Hunters with equal weight,
            // including all unknown ranks at weight 10, fall back to a case-insensitive name order
            // so the list order stays stable.
            case "rank" -> Comparator.comparingInt((CompoundTag row) -> hunterRankSortWeight(row.getString("rank"))).reversed().thenComparing(byName);
            // Class sort groups by class name first, then highest rank within each class, then
            // name.
            case "class" -> Comparator.comparing((CompoundTag row) -> row.getString("class"), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Comparator.comparingInt((CompoundTag row) -> hunterRankSortWeight(row.getString("rank"))).reversed())
                    .thenComparing(byName);
            default -> byName;
        };
        rows.sort(comparator);
        return rows;
    }

    /**
     * Unrecognised or null ranks still get a weight, so every row can be compared. Null gives 0,
     * anything unlisted gives 10, and both sort below E. "NATIONAL" and "NATION" are treated as
     * the same rank.
     */
    private static int hunterRankSortWeight(String rank) {
        if (rank == null) return 0;
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "GOD" -> 100;
            case "NATIONAL", "NATION" -> 90;
            case "SS" -> 80;
            case "S" -> 70;
            case "A" -> 60;
            case "B" -> 50;
            case "C" -> 40;
            case "D" -> 30;
            case "E" -> 20;
            default -> 10;
        };
    }

    /**
     * Blank, null or "none" values, and values that are nothing but underscores and spaces, all
     * produce the same placeholder sentence. Otherwise underscores become spaces and only the
     * first letter is capitalised.
     */
    private static String humanizeHunterValue(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) return "No notable event recorded.";
        String clean = value.replace('_', ' ').trim();
        if (clean.isEmpty()) return "No notable event recorded.";
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    private void renderMyGuild(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        if (!view.getBoolean("hasGuild")) {
            int x = contentX + 20;
            int y = contentY + 28;
            graphics.drawString(font, HunterSocietyUiText.tr("§f§lCreate your guild"), x, y, -1444353, false);
            graphics.drawString(font, HunterSocietyUiText.tr("§7Register a new Hunter guild and enter the global ranking."), x, y + 18, -6640963, false);
            y += 54;
            // Requirement rows are packed more tightly when the panel is under 300 px tall, so
            // that the create button at the panel bottom does not overlap them.
            int reqStep = panelH < 300 ? 16 : 20;
            int reqW = Math.max(80, contentW - 40);
            requirement(graphics, x, y, fitTextToWidth(HunterSocietyUiText.tr("Registered SLR Hunter"), reqW), view.getBoolean("registeredHunter"));
            y += reqStep;
            requirement(graphics, x, y, fitTextToWidth(HunterSocietyUiText.tr("No current guild affiliation"), reqW), view.getBoolean("unaffiliated"));
            y += reqStep;
            requirement(graphics, x, y, fitTextToWidth("Registration fee " + money(view.getLong("createFee")) + "  (you: " + money(view.getLong("balance")) + ")", reqW), view.getBoolean("moneyOk"));
            int createButtonY = panelY + panelH - 42;
            drawButton(graphics, contentX + contentW - 136, createButtonY, 118, 20, "Create Guild", mouseX, mouseY, true);
            return;
        }
        int x = contentX + 10;
        int y = contentY + 18;
        graphics.drawString(font, "§b§l" + view.getString("name"), x, y, -11024385, false);
        graphics.drawString(font, fitTextToWidth("Master: " + view.getString("master") + "  •  Rank #" + view.getInt("rank") + "  •  Lv." + view.getInt("level") + "  •  " + count(view.getInt("clears")) + " clears", Math.max(80, contentW - 140)), x, y + 17, -6640963, false);
        // The management button appears only to owners or managers, and only on the my_guild tab.
        // The sort button moves left to make room when it is shown.
        boolean showManagementButton = (view.getBoolean("owner") || view.getBoolean("manager")) && tab.equals("my_guild");
        if (showManagementButton) drawButton(graphics, contentX + contentW - 118, contentY + 12, 106, 20, "Management", mouseX, mouseY, true);
        int sortButtonX = contentX + contentW - (showManagementButton ? 224 : 112);
        drawGhostButton(graphics, sortButtonX, contentY + 12, 100, 20, guildHunterSortLabel(), mouseX, mouseY, true);
        ListTag hunters = view.getList("hunters", 10);
        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int bottom = panelY + panelH - 47;
        int tableY = y + 46;
        int rowsStart = tableY + 20;
        // Rows are 22 px tall and the list holds at least 1 and at most 12 of them. For example,
        // with 200 px between rowsStart and bottom - 8, it shows 9 rows.
        int visible = Math.max(1, Math.min(12, (bottom - 8 - rowsStart) / 22));
        // Scroll is clamped on every frame, so a shrinking roster or a shorter panel can never
        // leave the view scrolled past its last row.
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        renderTableHeader(graphics, tableY, new String[]{"Hunter", "Rank", "Class", "Lv", "Power", "Pot.", "Health", "Value"}, new int[]{col(0), col(220), col(270), col(340), col(380), col(445), col(500), col(580)});
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            CompoundTag row = sortedHunters.get(scroll + i);
            // Selection is stored as the hunter's position in the unsorted list from the snapshot,
            // not its position in the sorted view. Changing the sort mode therefore keeps the same
            // hunter highlighted, and the footer reads the selection straight from the raw list.
            int rawIndex = findHunterIndex(hunters, row.getString("key"));
            int rowY = rowsStart + i * 22;
            boolean sel = selectedKind.equals("roster") && selected == rawIndex;
            // A selected row takes the highlight colour. Unselected rows are striped by their
            // position in the sorted list, not by their raw index.
            if (sel) graphics.fill(contentX + 7, rowY, contentX + contentW - 8, rowY + 19, -1070966668);
            else if ((scroll + i) % 2 == 0) graphics.fill(contentX + 7, rowY, contentX + contentW - 8, rowY + 19, 857285426);
            int base = contentX + 12;
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(20, col(220) - 6)), base, rowY + 5, -1444353, false);
            graphics.drawString(font, row.getString("rank"), base + col(220), rowY + 5, rankColor(row.getString("rank")), false);
            graphics.drawString(font, fitTextToWidth(row.getString("class"), Math.max(18, col(340) - col(270) - 6)), base + col(270), rowY + 5, -11024385, false);
            graphics.drawString(font, Integer.toString(row.getInt("level")), base + col(340), rowY + 5, -9837670, false);
            graphics.drawString(font, compact(row.getLong("power")), base + col(380), rowY + 5, -1444353, false);
            graphics.drawString(font, row.getInt("potential") + "%", base + col(445), rowY + 5, -1444353, false);
            graphics.drawString(font, fitTextToWidth(healthText(row), Math.max(32, col(580) - col(500) - 6)), base + col(500), rowY + 5, healthColor(row), false);
            graphics.drawString(font, fitTextToWidth(money(row.getLong("value")), Math.max(18, contentW - 24 - col(580))), base + col(580), rowY + 5, -11414, false);
        }
        // The bounds check is needed because the snapshot can shrink after a selection is made. A
        // stale index then behaves as if nothing were selected instead of reading past the end of
        // the list.
        boolean hasSelection = selectedKind.equals("roster") && selected >= 0 && selected < hunters.size();
        boolean canHandleCareer = view.getBoolean("owner") || view.getBoolean("canHandleHunterCareer");
        CompoundTag selectedHunter = hasSelection ? hunters.getCompound(selected) : null;
        boolean departureRequest = selectedHunter != null && selectedHunter.getBoolean("resignationPending");
        // The footer text is narrowed by the width of the buttons drawn on its right. That is two
        // buttons (224) when a departure request can be handled, the owner's transfer button (128)
        // with a selection, and otherwise a single button (110).
        int reservedActionWidth = departureRequest && canHandleCareer ? 224 : view.getBoolean("owner") && hasSelection ? 128 : 110;
        if (hasSelection) {
            CompoundTag h = selectedHunter;
            String grade = h.getString("guildGradeLabel");
            if (grade.isBlank()) grade = "Member";
            String info = h.getString("name") + "  •  " + grade + "  •  Salary " + money(h.getLong("salary")) + "/day  •  Career " + h.getInt("careerSatisfaction") + "%";
            if (departureRequest) info += "  •  " + (h.getBoolean("retirementRequested") ? "RETIREMENT" : "RESIGNATION") + ": " + h.getString("resignationReason");
            graphics.drawString(font, fitTextToWidth(info, Math.max(60, contentW - reservedActionWidth)), contentX + 10, bottom + 6, departureRequest ? -11414 : -6640963, false);
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("Select to manage • Double-click a Hunter for the full dossier."), contentX + 10, bottom + 6, -6640963, false);
        }
        if (departureRequest && canHandleCareer) {
            int bx = contentX + contentW - 218;
            drawButton(graphics, bx, bottom, 94, 20, "Retention", mouseX, mouseY, true);
            drawDangerButton(graphics, bx + 100, bottom, 106, 20, "Accept Leave", mouseX, mouseY, true);
        } else if (view.getBoolean("owner")) {
            drawButton(graphics, contentX + contentW - 122, bottom, 110, 20, "Transfer / Sell", mouseX, mouseY, hasSelection);
        } else {
            drawButton(graphics, contentX + contentW - 102, bottom, 90, 20, "Leave Guild", mouseX, mouseY, true);
        }
    }

    private void renderGuildManagement(GuiGraphics graphics, int mouseX, int mouseY, CompoundTag view) {
        Font font = Minecraft.getInstance().font;
        snapshot.getCompound("player");
        int x = contentX + 10;
        int w = contentW - 20;
        int top = contentY + 10;
        int bottom = panelY + panelH - 30;
        ListTag members = view.getList("playerMembers", 10);
        boolean owner = view.getBoolean("owner");
        // Owners count as managers, and every individual permission is also granted to the owner
        // regardless of the flags sent.
        boolean manager = view.getBoolean("manager") || owner;
        boolean canInvite = owner || view.getBoolean("canInvitePlayers");
        boolean canPromote = owner || view.getBoolean("canPromotePlayers");
        boolean canKick = owner || view.getBoolean("canKickPlayers");
        boolean canManageTeams = owner || view.getBoolean("canManagePlayerTeams");
        boolean canTransferLeadership = owner || view.getBoolean("canTransferLeadership");
        int identityH = 68;
        sectionBox(graphics, x, top, w, identityH, "GUILD PROFILE");
        graphics.drawString(font, HunterSocietyUiText.tr("Current name"), x + 14, top + 30, -6640963, false);
        graphics.drawString(font, fitTextToWidth(view.getString("name"), Math.max(60, w - 300)), x + 108, top + 30, -1444353, false);
        String meta = "Rank #" + view.getInt("rank") + "  •  Master " + view.getString("master") + "  •  Your grade: " + view.getString("viewerGrade");
        graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 28)), x + 14, top + 48, -6640963, false);
        drawButton(graphics, x + w - 118, top + 27, 104, 22, "Rename Guild", mouseX, mouseY, owner);

        int gap = 10;
        int membersY = top + identityH + gap;
        // The danger zone takes space only for owners. The member box fills the rest of the panel,
        // but never drops below 120 px tall.
        int dangerH = owner ? 62 : 0;
        int membersH = Math.max(120, bottom - membersY - (owner ? dangerH + gap : 0));
        String membersSectionTitle = "PLAYER MEMBERS";
        // The title pluralises "REQUEST" for every count other than 1.
        if (view.getInt("pendingTeamRequests") > 0) {
            membersSectionTitle += "  •  " + view.getInt("pendingTeamRequests") + " TEAM REQUEST" + (view.getInt("pendingTeamRequests") == 1 ? "" : "S");
        }
        sectionBox(graphics, x, membersY, w, membersH, membersSectionTitle);
        int controlsY = membersY + 28;
        drawButton(graphics, x + 14, controlsY, 104, 20, "Invite Player", mouseX, mouseY, canInvite);
        // The selection applies here only when it was made in the player-member list. A roster
        // selection left over from another view is ignored.
        int selectedIndex = selectedKind.equals("player_member") ? selected : -1;
        boolean hasSelection = selectedIndex >= 0 && selectedIndex < members.size();
        drawButton(graphics, x + 126, controlsY, 82, 20, "Promote", mouseX, mouseY, canPromote && hasSelection);
        drawButton(graphics, x + 214, controlsY, 82, 20, "Demote", mouseX, mouseY, canPromote && hasSelection);
        drawButton(graphics, x + 302, controlsY, 72, 20, "Team", mouseX, mouseY, canManageTeams && hasSelection);
        drawDangerButton(graphics, x + 380, controlsY, 64, 20, "Kick", mouseX, mouseY, canKick && hasSelection);
        if (owner) drawButton(graphics, x + 450, controlsY, 112, 20, "Transfer Master", mouseX, mouseY, canTransferLeadership && hasSelection);
        CompoundTag selectedPlayerMember = hasSelection ? members.getCompound(selectedIndex) : null;
        boolean pendingTeamRequest = selectedPlayerMember != null && selectedPlayerMember.getBoolean("teamRequestPending");
        // When the selected member has a pending team request, the request line takes one extra
        // row (27 px) and pushes the member rows down.
        int requestReserve = pendingTeamRequest ? 27 : 0;
        if (pendingTeamRequest) {
            int requestY = controlsY + 27;
            String requestText = selectedPlayerMember.getString("name") + " requests transfer to " + selectedPlayerMember.getString("teamRequest");
            graphics.drawString(font, fitTextToWidth(requestText, Math.max(80, w - 230)), x + 14, requestY + 6, -11414, false);
            drawButton(graphics, x + w - 202, requestY, 88, 20, "Approve", mouseX, mouseY, canManageTeams);
            drawButton(graphics, x + w - 108, requestY, 94, 20, "Decline", mouseX, mouseY, canManageTeams);
        }
        int rowsY = controlsY + 29 + requestReserve;
        int rowH = 23;
        int rowsBottom = membersY + membersH - 10;
        // At least one row is always reported visible, so maxScroll stays non-negative even in a
        // very short box.
        int visible = Math.max(1, (rowsBottom - rowsY) / rowH);
        int maxScroll = Math.max(0, members.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        if (members.isEmpty()) {
            graphics.drawString(font, HunterSocietyUiText.tr("No additional player members yet."), x + 14, rowsY + 6, -6640963, false);
            graphics.drawString(font, HunterSocietyUiText.tr("Invite an online player to build a shared server guild."), x + 14, rowsY + 24, -6640963, false);
        } else {
            for (int i = 0; i < visible && scroll + i < members.size(); i++) {
                int idx = scroll + i;
                CompoundTag member = members.getCompound(idx);
                int ry = rowsY + i * rowH;
                boolean sel = selectedKind.equals("player_member") && selected == idx;
                graphics.fill(x + 10, ry, x + w - 10, ry + 20, sel ? -1441053087 : idx % 2 == 0 ? 857285426 : 571743274);
                if (sel) graphics.fill(x + 10, ry, x + 13, ry + 20, -11024385);
                graphics.drawString(font, fitTextToWidth(member.getString("name"), 150), x + 18, ry + 6, sel ? -1444353 : -6640963, false);
                graphics.drawString(font, fitTextToWidth(member.getString("gradeLabel"), 130), x + 180, ry + 6, -11024385, false);
                graphics.drawString(font, member.getBoolean("online") ? HunterSocietyUiText.tr("ONLINE") : "ABSENT", x + 320, ry + 6, member.getBoolean("online") ? -9837670 : -6640963, false);
                String teamText = member.getString("team");
                if (member.getBoolean("teamRequestPending")) teamText += " -> " + member.getString("teamRequest");
                graphics.drawString(font, fitTextToWidth(teamText, Math.max(50, w - 430)), x + 395, ry + 6, member.getBoolean("teamRequestPending") ? -11414 : -6640963, false);
            }
            // The scrollbar is drawn only when there are members. Its track is at least 12 px
            // tall.
            drawListScrollbar(graphics, x + w - 6, rowsY, Math.max(12, visible * rowH - 3), members.size(), visible, scroll);
        }
        if (owner) {
            int dangerY = membersY + membersH + gap;
            sectionBox(graphics, x, dangerY, w, dangerH, "DANGER ZONE");
            // Disbanding takes two steps. The first click only switches the section into
            // confirmation mode, which shows a stronger warning and both Cancel and Confirm
            // buttons.
            String danger = confirmDisband
                    ? "This permanently deletes the guild and releases every Hunter."
                    : "Dissolve the guild, release its Hunters and cancel open negotiations.";
            graphics.drawString(font, fitTextToWidth(danger, Math.max(80, w - 250)), x + 14, dangerY + 28, confirmDisband ? -38022 : -6640963, false);
            if (confirmDisband) {
                drawButton(graphics, x + w - 224, dangerY + 24, 70, 20, "Cancel", mouseX, mouseY, true);
                drawDangerButton(graphics, x + w - 146, dangerY + 24, 132, 20, "CONFIRM DISBAND", mouseX, mouseY, true);
            } else {
                drawDangerButton(graphics, x + w - 126, dangerY + 24, 112, 20, "Disband Guild", mouseX, mouseY, true);
            }
        }
    }

}
