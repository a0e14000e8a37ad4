package com.welrebex.huntersociety.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private static final int TEAM_SELECTOR_ROW = 25;
    private static final int TEAM_SELECTOR_ROW_TOP = 28;
    private static final int TEAM_SELECTOR_FOOTER_HEIGHT = 38;
    private CompoundTag snapshot;

    private int scroll = 0;
    private int raidHistoryScroll = 0;

    private int selectedTeam = -1;

    private boolean tabletTeamRosterView = false;

    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private void renderRankerCareer(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        CompoundTag player = snapshot.getCompound("player");
        boolean affiliated = player.getBoolean("affiliated");
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        int gap = 8;
        // Four stat cards share the row with three gaps between them, each at least 72 px.
        // Example: w 400 gives (400-24)/4 = 94 px per card.
        int cardW = Math.max(72, (w - gap * 3) / 4);
        statCard(graphics, x, y, cardW, 52, "GRADE", view.getString("grade"),
                affiliated ? "Guild career" : HunterSocietyUiText.tr("Independent career"));
        statCard(graphics, x + cardW + gap, y, cardW, 52, "FAME", count(view.getInt("fame")), "Career visibility");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 52, "DUTIES",
                count(view.getInt("dutiesCompleted")) + "/" + count(view.getInt("dutiesMissed")), "Done / missed");
        // The last card takes whatever width remains, so rounding leftovers from the division go
        // to it.
        statCard(graphics, x + (cardW + gap) * 3, y, Math.max(72, w - cardW * 3 - gap * 3), 52, "EARNINGS",
                money(view.getLong("careerEarnings")), "Career rewards");

        y += 64;
        // The section boxes stretch to 22 px above the panel bottom but never get shorter than 142
        // px, so they can run past the panel on small screens.
        int h = Math.max(142, panelY + panelH - 22 - y);
        int leftW = Math.max(170, (w - gap) / 2);
        int rightW = Math.max(170, w - leftW - gap);

        sectionBox(graphics, x, y, leftW, h, "RANKER CAREER");
        sectionBox(graphics, x + leftW + gap, y, rightW, h,
                affiliated ? "CURRENT GUILD DUTY" : HunterSocietyUiText.tr("INDEPENDENT STATUS"));

        int ry = y + 31;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Status", view.getString("status")); ry += 17;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Guild", view.getString("guild")); ry += 17;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Assigned Team", view.getString("assignedTeam")); ry += 17;
        // Reputation, quota and warnings only mean something for a guild member; independents see
        // a dash.
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Guild Reputation", affiliated ? view.getInt("reputation") + "/100" : "—"); ry += 17;
        if (view.getBoolean("contracted")) {
            drawKVAt(graphics, x + 14, ry, leftW - 28, "Contract salary", money(view.getLong("contractSalary")) + "/day"); ry += 17;
        }
        String quota = view.getInt("quotaCompleted") + "/" + view.getInt("quotaRequired");
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Duty Quota", affiliated ? quota + " / 10 " + HunterSocietyUiText.tr("days") : "—"); ry += 17;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Warnings", affiliated ? count(view.getInt("warnings")) : "—"); ry += 17;
        if (view.getBoolean("leadershipOffer")) {
            drawKVAt(graphics, x + 14, ry, leftW - 28, "Leadership Offer",
                    view.getString("leadershipGuild") + " • until " + day(view.getLong("leadershipExpires")));
        }

        int rx = x + leftW + gap + 14;
        int rw = rightW - 28;
        // An active duty is drawn only when the flag is set and the tag holds an actual compound,
        // since type 10 is NBT's compound id; a flag without a duty compound falls back to the "no
        // active duty" text.
        boolean activeDuty = affiliated && view.getBoolean("hasActiveDuty") && view.contains("activeDuty", 10);
        if (activeDuty) {
            CompoundTag duty = view.getCompound("activeDuty");
            graphics.drawString(font, fitTextToWidth("§f§l" + duty.getString("title"), Math.max(40, rw)), rx, y + 33, 0xFFE9F5FF, false);
            String meta = HunterSocietyUiText.tr(duty.getString("type")) + " • "
                    + HunterSocietyUiText.tr("Deadline") + ": " + day(duty.getLong("dueCycle"));
            graphics.drawString(font, fitTextToWidth(meta, Math.max(40, rw)), rx, y + 48,
                    duty.getLong("daysLeft") <= 1L ? 0xFFFF6B7A : 0xFFFFD36A, false);
            drawWrappedText(graphics, duty.getString("detail"), rx, y + 65, Math.max(60, rw), 0xFF9AAABD, 3, 11);
            String reward = money(duty.getLong("rewardGold")) + " • +" + duty.getInt("rewardReputation") + " "
                    + HunterSocietyUiText.tr("rep.") + " • +" + duty.getInt("rewardFame") + " "
                    + HunterSocietyUiText.tr("fame");
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Reward") + ": " + reward, Math.max(40, rw)),
                    rx, y + 102, 0xFF69E39A, false);
        } else if (affiliated) {
            graphics.drawString(font, HunterSocietyUiText.tr("No active guild duty."), rx, y + 36, 0xFF9AAABD, false);
            long next = view.getLong("nextDutyCycle");
            // A zero or missing next cycle means nothing is scheduled, so that line is left out.
            if (next > 0L) {
                graphics.drawString(font, HunterSocietyUiText.tr("Next assignment") + ": " + day(next), rx, y + 54,
                        0xFF57C7FF, false);
            }
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Stay available: your guild can issue raids, support orders or mandatory training."),
                    Math.max(40, rw)), rx, y + 73, 0xFF9AAABD, false);
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("No guild obligations."), rx, y + 36, 0xFFE9F5FF, false);
            drawWrappedText(graphics,
                    HunterSocietyUiText.tr("Join a Guild to receive assignments, salary, team placement and career promotions."),
                    rx, y + 55, Math.max(60, rw), 0xFF9AAABD, 3, 11);
        }

        // The buttons sit 27 px above the box bottom, so they follow the stretched height from
        // above.
        int by = y + h - 27;
        int bw = Math.min(150, Math.max(92, rightW - 28));
        // The label changes only while the active duty itself is TRAINING; in every other case it
        // reads as optional.
        String trainLabel = activeDuty && "TRAINING".equals(view.getCompound("activeDuty").getString("type"))
                ? "Complete Training" : "Optional Training";
        drawButton(graphics, x + leftW + gap + 14, by, bw, 20, trainLabel, mouseX, mouseY, true);
        // A pending leadership offer takes the left button slot in place of Browse Guilds, even
        // for independents.
        if (view.getBoolean("leadershipOffer")) {
            int halfW = Math.max(70, (leftW - 34) / 2);
            drawButton(graphics, x + 14, by, halfW, 20, "Accept Master", mouseX, mouseY, true);
            drawButton(graphics, x + 20 + halfW, by, halfW, 20, "Decline", mouseX, mouseY, true);
        } else if (!affiliated) {
            int browseW = Math.min(140, Math.max(100, leftW - 28));
            drawButton(graphics, x + 14, by, browseW, 20, "Browse Guilds", mouseX, mouseY, true);
        }
    }

    private void careerEvent(GuiGraphics graphics, int x, int y, String title, String detail) {
        Font font = Minecraft.getInstance().font;
        // The text width runs to 18 px inside the content's right edge from the text start, with
        // 50 px as a minimum.
        int maxW = Math.max(50, contentX + contentW - 18 - (x + 16));
        graphics.fill(x - 3, y + 2, x + 5, y + 10, 0xFF57C7FF);
        graphics.drawString(font, fitTextToWidth(title, maxW), x + 16, y, 0xFF57C7FF, false);
        graphics.drawString(font, fitTextToWidth(detail, maxW), x + 16, y + 12, 0xFFE9F5FF, false);
    }

    private void renderRankerRaids(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        boolean affiliated = view.getBoolean("affiliated");
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;

        if (!affiliated) {
            int gap = 8;
            int half = Math.max(130, (w - gap) / 2);
            sectionBox(graphics, x, y, half, 96, "INDEPENDENT RAID CONTRACT");
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Career raids: " + count(view.getLong("careerWins")) + "/" + count(view.getLong("careerRaids"))), Math.max(40, half - 28)),
                    x + 14, y + 31, 0xFFE9F5FF, false);
            drawButton(graphics, x + 14, y + 66, half - 28, 20, "Accept Raid Contract", mouseX, mouseY,
                    view.getBoolean("independentContractAvailable"));
            int rx = x + half + gap;
            sectionBox(graphics, rx, y, w - half - gap, 96, "EMERGENCY RESPONSE");
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Responses: " + count(view.getLong("emergencies"))), Math.max(40, w - half - gap - 28)),
                    rx + 14, y + 31, 0xFFE9F5FF, false);
            drawButton(graphics, rx + 14, y + 66, w - half - gap - 28, 20, "Respond to Emergency", mouseX, mouseY,
                    view.getBoolean("emergencyContractAvailable"));
        } else {
            sectionBox(graphics, x, y, w, 96, "ACTIVE GUILD RAIDS");
            graphics.drawString(font, "§b" + view.getString("guild"), x + 14, y + 29, 0xFF57C7FF, false);
            ListTag active = view.getList("rows", 10);
            if (active.isEmpty()) graphics.drawString(font, HunterSocietyUiText.tr("No active guild raid."), x + 14, y + 51, 0xFF9AAABD, false);
            else {
                // At most two active raids fit in the 96 px box; any more are not listed.
                int visible = Math.min(2, active.size());
                for (int i = 0; i < visible; i++) {
                    CompoundTag row = active.getCompound(i);
                    String line = row.getString("team") + " • " + row.getString("gate") + " • " + row.getString("rankLabel") + " • " + formatTime(row.getLong("remaining"));
                    graphics.drawString(font, fitTextToWidth(line, w - 28), x + 14, y + 48 + i * 17, i == 0 ? 0xFFE9F5FF : 0xFF9AAABD, false);
                }
            }
        }

        int finderY = rankerRaidFinderY();
        int finderH = rankerRaidFinderHeight();
        sectionBox(graphics, x, finderY, w, finderH, "RAID FINDER");
        // When there is no compound here, an empty tag is used, so its state reads as blank and
        // the idle hint is shown.
        CompoundTag finderState = view.contains("finderState", 10) ? view.getCompound("finderState") : new CompoundTag();
        String state = finderState.getString("state");
        int top = finderY + 27;
        if (state.isBlank() || "IDLE".equals(state)) {
            graphics.drawString(font, HunterSocietyUiText.tr("Choose a Gate before travelling. Coordinates are shown directly."),
                    x + 14, top, 0xFF9AAABD, false);
            top += 19;
        } else {
            String stateLine = state;
            if (finderState.contains("x")) {
                stateLine += " • " + finderState.getString("rankLabel")
                        + " • X " + finderState.getInt("x") + " / Y " + finderState.getInt("y") + " / Z " + finderState.getInt("z");
            }
            if ("READY".equals(state) && finderState.getLong("remaining") > 0L) stateLine += " • " + formatTime(finderState.getLong("remaining"));
            // 116 px on the right is kept for the Cancel button drawn on the same line.
            graphics.drawString(font, fitTextToWidth(stateLine, Math.max(40, w - 116)), x + 14, top,
                    "READY".equals(state) ? 0xFF69E39A : 0xFFFFD36A, false);
            drawGhostButton(graphics, x + w - 94, top - 5, 80, 18, "Cancel", mouseX, mouseY, true);
            top += 21;
        }

        ListTag finderRows = view.getList("finderRows", 10);
        int rowH = 29;
        int bottom = finderY + finderH - 8;
        // Rows that fit between the state line and the box bottom, capped at 4 and never below 1,
        // so the loop and the scrollbar always have at least one slot even in a very short panel.
        // Example: 90 px free / 29 px per row gives 3 rows.
        int capacity = Math.max(1, Math.min(4, (bottom - top) / rowH));
        // Scroll can advance until the last row sits in the last visible slot; with 6 rows and
        // capacity 4 the largest offset is 2, and with fewer rows than slots it stays 0.
        int maxScroll = Math.max(0, finderRows.size() - capacity);
        // The stored offset is clamped on every frame because the row list can shrink between
        // snapshots; without this a stale offset would start past the end and show an empty list.
        scroll = clamp(scroll, 0, maxScroll);
        // Only the rows at scroll..scroll+capacity-1 are drawn; the second bound stops a short
        // list from reading past its end when there are fewer rows than slots.
        for (int i = 0; i < capacity && scroll + i < finderRows.size(); i++) {
            CompoundTag row = finderRows.getCompound(scroll + i);
            int ry = top + i * rowH;
            // Striping keys on the absolute row index, not the slot, so a row keeps the same shade
            // while the list scrolls.
            if (((scroll + i) & 1) == 0) graphics.fill(x + 9, ry - 2, x + w - 9, ry + rowH - 3, 0x33192332);
            String coords = "X " + row.getInt("x") + " Y " + row.getInt("y") + " Z " + row.getInt("z");
            String title = row.getString("rankLabel") + " • " + cleanGateLabel(row.getString("label"));
            String meta = coords + " • " + row.getInt("distance") + "m";
            if (row.getBoolean("occupied") && !row.getString("raidGuild").isBlank()) meta += " • " + row.getString("raidGuild");
            if (row.getBoolean("playerLobby")) {
                meta += " • PARTY " + row.getInt("playerLobbyPlayers") + "/" + row.getInt("playerLobbyMaxPlayers")
                        + " • " + row.getString("playerLobbyAccess");
            }
            graphics.drawString(font, fitTextToWidth(title, Math.max(80, w - 235)), x + 14, ry + 1, 0xFFE9F5FF, false);
            graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 235)), x + 14, ry + 13, 0xFF9AAABD, false);
            String rowState = row.getString("state");
            // Any state not named here, including an empty one, shows as "Locked"; only FIND_TEAM,
            // REGISTER and JOIN_PARTY below get an enabled button.
            String label = switch (rowState) {
                case "REGISTER" -> "Register";
                case "SEARCHING" -> "Searching";
                case "READY" -> "Reserved";
                case "REGISTERED" -> "Registered";
                case "FIND_TEAM" -> "Find Team";
                case "JOIN_PARTY" -> "Join Party";
                case "TRAVEL_PARTY" -> "Travel";
                case "PARTY_MEMBER" -> "In Party";
                case "PARTY_LOCKED" -> "Locked";
                default -> "Locked";
            };
            boolean enabled = "FIND_TEAM".equals(rowState)
                    || "REGISTER".equals(rowState)
                    || "JOIN_PARTY".equals(rowState);
            drawButton(graphics, x + w - 105, ry + 2, 91, 20, label, mouseX, mouseY, enabled);
        }
        drawListScrollbar(graphics, x + w - 7, top, Math.max(14, capacity * rowH - 4), finderRows.size(), capacity, scroll);
        if (finderRows.isEmpty()) {
            graphics.drawString(font, HunterSocietyUiText.tr("No loaded Gate is currently visible to the Raid Finder."),
                    x + 14, top + 8, 0xFF9AAABD, false);
        }

        ListTag history = view.getList("history", 10);
        int hy = rankerRaidHistoryY();
        int hh = Math.max(62, panelY + panelH - 18 - hy);
        sectionBox(graphics, x, hy, w, hh, "RECENT OPERATIONS");
        int ry = hy + 28;
        // Up to 3 history lines of 18 px each, after 35 px for the box header and padding; always
        // at least 1 so the clamp below has a valid window.
        int visibleHistory = Math.max(1, Math.min(3, (hh - 35) / 18));
        int maxHistoryScroll = Math.max(0, history.size() - visibleHistory);
        // Same clamp as the finder list: the history can be shorter on the next snapshot than the
        // saved offset.
        raidHistoryScroll = clamp(raidHistoryScroll, 0, maxHistoryScroll);
        for (int i = 0; i < visibleHistory && raidHistoryScroll + i < history.size(); i++) {
            CompoundTag row = history.getCompound(raidHistoryScroll + i);
            String line = row.getString("type") + " • " + row.getString("guild") + " • " + row.getString("rankLabel") + " • " + row.getString("outcome");
            graphics.drawString(font, fitTextToWidth(line, w - 38), x + 14, centeredTextY(ry + i * 18, 16),
                    "SUCCESS".equals(row.getString("outcome")) ? 0xFF69E39A : 0xFFFF6B7A, false);
        }
        // The scrollbar track spans visibleHistory × 18 px minus 2, with a 12 px minimum.
        drawListScrollbar(graphics, x + w - 7, ry, Math.max(12, visibleHistory * 18 - 2), history.size(), visibleHistory, raidHistoryScroll);
        if (history.isEmpty()) graphics.drawString(font, HunterSocietyUiText.tr("No recent operation record."), x + 14, ry, 0xFF9AAABD, false);
    }

    private void renderTeams(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 4;
        if (!view.getBoolean("hasGuild")) {
            graphics.drawString(font, HunterSocietyUiText.tr("§7You are not affiliated with a guild."), x, y + 6, 0xFF9AAABD, false);
            return;
        }

        ListTag teams = view.getList("rows", 10);
        // Management controls need both the server's flag and the guild master hub mode; either
        // one alone leaves the view read-only.
        boolean management = view.getBoolean("management") && hubMode().equals("GUILD_MASTER");
        int totalW = Math.max(260, contentW - 20);
        graphics.drawString(font, "§b§l" + view.getString("guild"), x, y + 4, 0xFF57C7FF, false);

        boolean autoOrganizeOwner = management && view.getBoolean("owner");
        boolean anyTeamDeployed = false;
        // Auto Organize is enabled only while no team is deployed; a single deployed team is
        // enough to disable it.
        for (int i = 0; i < teams.size(); i++) if (teams.getCompound(i).getBoolean("deployed")) { anyTeamDeployed = true; break; }
        int refreshX = x + totalW - 76;
        if (autoOrganizeOwner) {
            drawGhostButton(graphics, refreshX - 120, y - 1, 112, 18, "Auto Organize", mouseX, mouseY,
                    !teams.isEmpty() && !anyTeamDeployed);
        }
        drawGhostButton(graphics, refreshX, y - 1, 76, 18, "Refresh", mouseX, mouseY, true);

        int top = y + 20;
        int bottom = panelY + panelH - 24;
        int gap = 8;
        int teamW = clamp((int) Math.round(totalW * 0.20), 108, 160);
        int detailW = clamp((int) Math.round(totalW * 0.33), 165, 260);
        int rosterW = totalW - teamW - detailW - gap * 2;
        // When the fixed-ratio columns leave the roster narrower than 120 px, width is taken from
        // the detail column first (down to 155 px), then from the team column (down to 100 px).
        // Example: totalW 400 gives team 108, detail 165, roster 111; 9 px is taken from detail,
        // leaving 156 and a 120 px roster.
        if (rosterW < 120) {
            int need = 120 - rosterW;
            int shrinkDetail = Math.min(need, Math.max(0, detailW - 155)); detailW -= shrinkDetail; need -= shrinkDetail;
            if (need > 0) { teamW -= Math.min(need, Math.max(0, teamW - 100)); }
            // Recomputed from the shrunk columns; when both reach their floors the roster can
            // still end up under 120.
            rosterW = totalW - teamW - detailW - gap * 2;
        }
        // The selection index can outlive a shorter team list from a new snapshot, so it snaps
        // back to the first team, or to -1 when there are none.
        if (selectedTeam >= teams.size()) selectedTeam = teams.isEmpty() ? -1 : 0;
        // With teams present, some team is always selected so the workspace has a row to show.
        if (selectedTeam < 0 && !teams.isEmpty()) selectedTeam = 0;
        tabletTeamRosterView = false;

        renderTeamSelector(graphics, mouseX, mouseY, view, teams, x, top, teamW, bottom, management);
        if (teams.isEmpty() || selectedTeam < 0 || selectedTeam >= teams.size()) {
            int workspaceX = x + teamW + gap;
            int workspaceW = Math.max(120, totalW - teamW - gap);
            sectionBox(graphics, workspaceX, top, workspaceW, bottom - top, "TEAM WORKSPACE");
            graphics.drawString(font, HunterSocietyUiText.tr("No team configured."), workspaceX + 14, top + 34,
                    0xFF9AAABD, false);
            return;
        }

        CompoundTag team = teams.getCompound(selectedTeam);
        ListTag hunters = view.getList("hunters", 10);
        ListTag members = team.getList("memberRows", 10);
        int detailX = x + teamW + gap;
        int rosterX = detailX + detailW + gap;
        renderComputerTeamWorkspace(graphics, mouseX, mouseY, view, teams, team, hunters, members, detailX, rosterX, top, bottom,
                detailW, rosterW, management);
    }

    private void renderTeamSelector(GuiGraphics graphics, int mouseX, int mouseY, CompoundTag view,
                                    ListTag teams, int x, int top, int width, int bottom, boolean management) {
        Font font = Minecraft.getInstance().font;
        sectionBox(graphics, x, top, width, bottom - top, "TEAMS  " + teams.size() + "/" + view.getInt("maxTeams"));
        int rowsY = top + TEAM_SELECTOR_ROW_TOP;
        int rowH = TEAM_SELECTOR_ROW;
        int footerReserve = management ? TEAM_SELECTOR_FOOTER_HEIGHT : 8;
        // Visible team rows fill the space between the row top and the footer, capped at 10 and
        // never below 1. The management footer keeps 38 px for the Create button; otherwise only 8
        // px is kept. Teams beyond this count are not drawn.
        int visible = Math.max(1, Math.min(10, (bottom - rowsY - footerReserve) / rowH));
        for (int i = 0; i < visible && i < teams.size(); i++) {
            CompoundTag row = teams.getCompound(i);
            int ry = rowsY + i * rowH;
            boolean selectedRow = selectedTeam == i;
            boolean hover = inside(mouseX, mouseY, x + 7, ry, width - 14, 21);
            if (selectedRow) graphics.fill(x + 7, ry, x + width - 7, ry + 21, 0xC02A5874);
            else if (hover) graphics.fill(x + 7, ry, x + width - 7, ry + 21, 0x661B3346);
            String count = row.getInt("members") + "/" + view.getInt("maxTeamSize");
            // The member count is right-aligned, and the team name is trimmed to the space left of
            // it, with 28 px as a minimum.
            int countX = x + width - 12 - font.width(count);
            String teamLabel = row.getString("name");
            if (row.getBoolean("viewerInTeam")) teamLabel += " [YOU]";
            else if (row.getBoolean("viewerRequestedTeam")) teamLabel += " [REQUEST]";
            graphics.drawString(font, fitTextToWidth(teamLabel, Math.max(28, countX - (x + 12) - 6)), x + 12, ry + 5,
                    selectedRow ? 0xFF57C7FF : 0xFFE9F5FF, false);
            graphics.drawString(font, count, countX, ry + 5, row.getBoolean("deployed") ? 0xFFFFD36A : 0xFF9AAABD, false);
        }
        if (management) {
            // Creating a team is enabled only while the guild is below its team limit.
            drawButton(graphics, x + 9, bottom - 29, width - 18, 20, "+ Create Team", mouseX, mouseY,
                    teams.size() < view.getInt("maxTeams"));
        }
    }

}
