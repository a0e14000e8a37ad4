package com.welrebex.huntersociety.client;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private int selectedTeam = -1;
    private int selectedTeamHunter = -1;
    private boolean tabletTeamRosterView = false;

    /**
     * Desktop layout: team detail on the left and the guild roster beside it. Management adds
     * rename, delete, auto-raid and rank controls, and owners also get reorder and join buttons.
     * Players who are not managers only see a transfer request button.
     */
    private void renderComputerTeamWorkspace(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        ListTag teams,
        CompoundTag team,
        ListTag hunters,
        ListTag members,
        int detailX,
        int rosterX,
        int top,
        int bottom,
        int detailW,
        int rosterW,
        boolean management
    ) {
        Font font = Minecraft.getInstance().font;
        int h = bottom - top;

        sectionBox(graphics, detailX, top, detailW, h, "TEAM DETAIL");
        sectionBox(graphics, rosterX, top, rosterW, h, "GUILD ROSTER  " + hunters.size() + " HUNTERS");

        int innerX = detailX + 12;
        int innerW = detailW - 24;
        int dy = top + 29;
        String state = HunterSocietyUiText.tr(team.getBoolean("deployed") ? "DEPLOYED" : "READY");
        int stateX = detailX + detailW - 12 - font.width(state);
        graphics.drawString(
            font, fitTextToWidth("§f§l" + team.getString("name"), Math.max(36, stateX - innerX - 8)),
            innerX, dy, 0xFFE9F5FF, false
        );
        graphics.drawString(
            font, state, stateX, dy,
            team.getBoolean("deployed") ? 0xFFFFD36A : 0xFF69E39A, false
        );

        String availability = "Power " + compact(team.getLong("power"))
            + "  •  " + team.getInt("fit") + " " + HunterSocietyUiText.tr("FIT")
            + "  •  " + team.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED");
        // Player counts are added only when the team has player members, so teams made only of
        // hunters keep the shorter line.
        if (team.getInt("onlinePlayers") > 0 || team.getInt("absentPlayers") > 0) {
            availability += "  •  " + team.getInt("onlinePlayers") + " "
                + HunterSocietyUiText.tr("ONLINE")
                + "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        graphics.drawString(
            font, fitTextToWidth(availability, innerW),
            innerX, dy + 16, 0xFF9AAABD, false
        );

        int membersY;
        if (management) {
            int controlsY = dy + 34;
            int buttonGap = 6;
            int half = Math.max(58, (innerW - buttonGap) / 2);
            drawButton(
                graphics, innerX, controlsY, half, 19, "Rename", mouseX, mouseY,
                !team.getBoolean("deployed")
            );
            drawDangerButton(
                graphics, innerX + half + buttonGap, controlsY, Math.max(52, innerW - half - buttonGap), 19,
                "Delete", mouseX, mouseY, !team.getBoolean("deployed") && teams.size() > 1
            );
            drawButton(
                graphics, innerX, controlsY + 24, innerW, 19,
                team.getBoolean("autoRaid") ? "Auto Raid: ON" : "Auto Raid: OFF",
                mouseX, mouseY, true
            );
            drawButton(
                graphics, innerX, controlsY + 48, 24, 19, "<", mouseX, mouseY,
                team.getInt("maxRank") > 1
            );
            String rankLabel = "Max Gate Rank: " + team.getString("maxRankLabel");
            graphics.drawString(
                font, fitTextToWidth(rankLabel, Math.max(36, innerW - 62)),
                innerX + 31, controlsY + 54, 0xFF57C7FF, false
            );
            drawButton(
                graphics, innerX + innerW - 24, controlsY + 48, 24, 19, ">", mouseX, mouseY,
                team.getInt("maxRank") < 6
            );
            if (view.getBoolean("owner")) {
                int ownerY = controlsY + 72;
                int arrowW = 24;
                int joinX = innerX + arrowW + 5;
                int joinW = Math.max(46, innerW - arrowW * 2 - 10);
                // Moving up needs a team above this one, so the first team has it disabled; moving
                // down needs a team below.
                drawButton(
                    graphics, innerX, ownerY, arrowW, 19, "↑", mouseX, mouseY,
                    selectedTeam > 0 && !team.getBoolean("deployed")
                );
                boolean currentTeam = team.getBoolean("viewerInTeam");
                // Joining requires a free slot, judged by the team's "members" count, not by the
                // size of the members list.
                boolean canJoin = !currentTeam
                    && !team.getBoolean("deployed")
                    && team.getInt("members") < view.getInt("maxTeamSize");
                drawButton(
                    graphics, joinX, ownerY, joinW, 19,
                    currentTeam ? "My Team" : "Join this Team",
                    mouseX, mouseY, currentTeam || canJoin
                );
                drawButton(
                    graphics, innerX + innerW - arrowW, ownerY, arrowW, 19, "↓",
                    mouseX, mouseY,
                    selectedTeam >= 0 && selectedTeam < teams.size() - 1
                        && !team.getBoolean("deployed")
                );
                // Vertical offsets follow the stacked 19-pixel buttons spaced 24 apart; owners add
                // one more row, which pushes the members box down 24 pixels.
                membersY = controlsY + 101;
            } else {
                membersY = controlsY + 77;
            }
        } else if (view.getBoolean("canRequestTeamChange")) {
            int requestY = dy + 34;
            boolean currentTeam = team.getBoolean("viewerInTeam");
            boolean requestedTeam = team.getBoolean("viewerRequestedTeam");
            String requestLabel = currentTeam
                ? "Current Team"
                : requestedTeam
                    ? "Cancel Transfer Request"
                    : "Request Transfer to " + team.getString("name");
            drawButton(
                graphics, innerX, requestY, innerW, 20,
                fitTextToWidth(requestLabel, Math.max(40, innerW - 12)),
                mouseX, mouseY, !currentTeam
            );
            membersY = requestY + 29;
        } else {
            membersY = dy + 40;
        }

        // The members box keeps at least 92 pixels, even if that pushes it past the bottom edge on
        // short screens.
        int membersH = Math.max(92, bottom - membersY - 10);
        String membersTitle = "MEMBERS  " + members.size() + "/" + view.getInt("maxTeamSize");
        if (team.getInt("absentPlayers") > 0) {
            membersTitle += "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        sectionBox(graphics, innerX, membersY, innerW, membersH, membersTitle);
        renderTeamMemberRows(
            graphics, mouseX, mouseY, view, hunters, members, innerX + 5,
            membersY + 27, innerW - 10, Math.max(18, membersH - 32)
        );

        renderGuildRosterPanel(
            graphics, mouseX, mouseY, view, team, hunters, rosterX, top, rosterW, h, management, false
        );
    }

    /**
     * Tablet layout uses a single column. Managers switch between team detail and the full guild
     * roster through tabletTeamRosterView, which is ignored when the viewer cannot manage.
     */
    private void renderTabletTeamWorkspace(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        ListTag teams,
        CompoundTag team,
        ListTag hunters,
        ListTag members,
        int x,
        int top,
        int bottom,
        int width,
        boolean management
    ) {
        Font font = Minecraft.getInstance().font;
        int h = bottom - top;

        // Roster mode returns early, so only the roster and its back button are drawn.
        if (tabletTeamRosterView && management) {
            sectionBox(
                graphics, x, top, width, h,
                "GUILD ROSTER  " + hunters.size() + " HUNTERS"
            );
            drawButton(
                graphics, x + width - 84, top + 6, 70, 18, "< Team", mouseX, mouseY, true
            );
            renderGuildRosterPanel(
                graphics, mouseX, mouseY, view, team, hunters, x, top, width, h, true, true
            );
            return;
        }

        sectionBox(graphics, x, top, width, h, "TEAM DETAIL");
        int innerX = x + 13;
        int innerW = width - 26;
        int dy = top + 29;
        String state = HunterSocietyUiText.tr(team.getBoolean("deployed") ? "DEPLOYED" : "READY");
        int stateX = x + width - 13 - font.width(state);
        graphics.drawString(
            font,
            fitTextToWidth("§f§l" + team.getString("name"), Math.max(36, stateX - innerX - 8)),
            innerX, dy, 0xFFE9F5FF, false
        );
        graphics.drawString(
            font, state, stateX, dy,
            team.getBoolean("deployed") ? 0xFFFFD36A : 0xFF69E39A, false
        );
        String availability = "Power " + compact(team.getLong("power"))
            + "  •  " + team.getInt("fit") + " " + HunterSocietyUiText.tr("FIT")
            + "  •  " + team.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED");
        if (team.getInt("onlinePlayers") > 0 || team.getInt("absentPlayers") > 0) {
            availability += "  •  " + team.getInt("onlinePlayers") + " "
                + HunterSocietyUiText.tr("ONLINE")
                + "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        graphics.drawString(
            font, fitTextToWidth(availability, innerW), innerX, dy + 16, 0xFF9AAABD, false
        );

        int membersY;
        if (management) {
            int controlsY = dy + 34;
            int gap = 6;
            int half = Math.max(48, (innerW - gap) / 2);
            drawButton(
                graphics, innerX, controlsY, half, 19, "Rename", mouseX, mouseY,
                !team.getBoolean("deployed")
            );
            drawDangerButton(
                graphics, innerX + half + gap, controlsY, Math.max(46, innerW - half - gap), 19,
                "Delete", mouseX, mouseY, !team.getBoolean("deployed") && teams.size() > 1
            );
            drawButton(
                graphics, innerX, controlsY + 24, innerW, 19,
                team.getBoolean("autoRaid") ? "Auto Raid: ON" : "Auto Raid: OFF", mouseX, mouseY,
                true
            );
            drawButton(
                graphics, innerX, controlsY + 48, 24, 19, "<", mouseX, mouseY,
                team.getInt("maxRank") > 1
            );
            graphics.drawString(
                font,
                fitTextToWidth("Max Gate Rank: " + team.getString("maxRankLabel"), Math.max(32, innerW - 62)),
                innerX + 31, controlsY + 54, 0xFF57C7FF, false
            );
            drawButton(
                graphics, innerX + innerW - 24, controlsY + 48, 24, 19, ">", mouseX, mouseY,
                team.getInt("maxRank") < 6
            );
            if (view.getBoolean("owner")) {
                int ownerY = controlsY + 72;
                int arrowW = 24;
                int joinX = innerX + arrowW + 5;
                int joinW = Math.max(46, innerW - arrowW * 2 - 10);
                drawButton(
                    graphics, innerX, ownerY, arrowW, 19, "↑", mouseX, mouseY,
                    selectedTeam > 0 && !team.getBoolean("deployed")
                );
                boolean currentTeam = team.getBoolean("viewerInTeam");
                boolean canJoin = !currentTeam
                    && !team.getBoolean("deployed")
                    && team.getInt("members") < view.getInt("maxTeamSize");
                drawButton(
                    graphics, joinX, ownerY, joinW, 19,
                    currentTeam ? "My Team" : "Join this Team",
                    mouseX, mouseY, currentTeam || canJoin
                );
                drawButton(
                    graphics, innerX + innerW - arrowW, ownerY, arrowW, 19, "↓",
                    mouseX, mouseY,
                    selectedTeam >= 0 && selectedTeam < teams.size() - 1
                        && !team.getBoolean("deployed")
                );
                membersY = controlsY + 101;
            } else {
                membersY = controlsY + 77;
            }
        } else if (view.getBoolean("canRequestTeamChange")) {
            int requestY = dy + 34;
            boolean currentTeam = team.getBoolean("viewerInTeam");
            boolean requestedTeam = team.getBoolean("viewerRequestedTeam");
            String requestLabel = currentTeam
                ? "Current Team"
                : requestedTeam
                    ? "Cancel Transfer Request"
                    : "Request Transfer to " + team.getString("name");
            drawButton(
                graphics, innerX, requestY, innerW, 20,
                fitTextToWidth(requestLabel, Math.max(40, innerW - 12)),
                mouseX, mouseY, !currentTeam
            );
            membersY = requestY + 29;
        } else {
            membersY = dy + 40;
        }

        // Managers reserve 31 pixels at the bottom for the "Open Guild Roster" button, which is
        // drawn 24 pixels above the bottom edge.
        int rosterButtonReserve = management ? 31 : 8;
        int membersH = Math.max(88, bottom - membersY - rosterButtonReserve);
        String membersTitle = "TEAM MEMBERS  " + members.size() + "/" + view.getInt("maxTeamSize");
        if (team.getInt("absentPlayers") > 0) {
            membersTitle += "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        sectionBox(graphics, innerX, membersY, innerW, membersH, membersTitle);
        renderTeamMemberRows(
            graphics, mouseX, mouseY, view, hunters, members, innerX + 5,
            membersY + 27, innerW - 10, Math.max(18, membersH - 32)
        );
        if (management) {
            drawButton(
                graphics, innerX, bottom - 24, innerW, 20,
                "Open Guild Roster  (" + hunters.size() + ")", mouseX, mouseY, true
            );
        }
    }

    private void renderTeamMemberRows(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        ListTag hunters,
        ListTag members,
        int x,
        int y,
        int width,
        int height
    ) {
        Font font = Minecraft.getInstance().font;
        // maxTeamSize is floored at 1 so the row-height division never divides by zero when the
        // view lacks the key.
        int maxSlots = Math.max(1, view.getInt("maxTeamSize"));
        // If the team holds more members than maxTeamSize, every member still gets a slot rather
        // than being cut off.
        int displaySlots = Math.max(maxSlots, members.size());
        // Row height shares the box height evenly between slots but stays within 14..20; with
        // height 100 and 4 slots each row is 20, and with 10 slots each row is 14.
        int rowH = Math.max(14, Math.min(20, height / Math.max(1, displaySlots)));
        // At the 14-pixel floor not every slot may fit, and the rows that do not fit are not
        // drawn; there is no scrolling in this list.
        int visibleSlots = Math.max(1, Math.min(displaySlots, height / rowH));

        for (int slot = 0; slot < visibleSlots; slot++) {
            int ry = y + slot * rowH;
            if (slot < members.size()) {
                CompoundTag h = members.getCompound(slot);
                // Member selection compares keys against the roster entry at selectedTeamHunter,
                // because that index points into hunters and not into members.
                boolean selectedMember = selectedTeamHunter >= 0
                    && selectedTeamHunter < hunters.size()
                    && hunters.getCompound(selectedTeamHunter).getString("key")
                        .equals(h.getString("key"));
                boolean hover = inside(mouseX, mouseY, x, ry, width, rowH - 1);
                if (selectedMember) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0xC02A5874);
                } else if (hover) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0x661B3346);
                } else if (slot % 2 == 0) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0x33192332);
                }

                boolean playerMember = h.getBoolean("player");
                // Player members show online or absent status in place of health, and their rank
                // is replaced by "PLAYER".
                String state = playerMember
                    ? h.getBoolean("online")
                        ? HunterSocietyUiText.tr("ONLINE")
                        : "ABSENT"
                    : healthText(h);
                int stateColor = playerMember
                    ? h.getBoolean("online") ? 0xFF69E39A : 0xFF9AAABD
                    : healthColor(h);
                int healthX = x + width - 5 - font.width(state);
                String rankClass = playerMember
                    ? "PLAYER • " + h.getString("class")
                    : h.getString("rank") + " " + h.getString("class");
                // The rank column takes a quarter of the row, but at least 30 pixels, while
                // leaving about 48 pixels for the name before the state text.
                int rankW = Math.min(
                    Math.max(30, width / 4),
                    Math.max(30, healthX - (x + 5) - 48)
                );
                // The rank column never starts left of the name column, even when the state text
                // is very wide.
                int rankX = Math.max(x + 5, healthX - rankW - 8);
                graphics.drawString(
                    font,
                    fitTextToWidth(h.getString("name"), Math.max(26, rankX - (x + 5) - 7)),
                    x + 5, ry + 4,
                    playerMember && !h.getBoolean("online") ? 0xFF9AAABD : 0xFFE9F5FF, false
                );
                graphics.drawString(
                    font, fitTextToWidth(rankClass, rankW), rankX, ry + 4,
                    playerMember ? 0xFF57C7FF : rankColor(h.getString("rank")), false
                );
                graphics.drawString(
                    font, state, healthX, ry + 4, stateColor, false
                );
            } else {
                if (slot % 2 == 0) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0x22192332);
                }
                graphics.drawString(
                    font, HunterSocietyUiText.tr("Empty Slot"), x + 5,
                    ry + 4, 0xFF9AAABD, false
                );
            }
        }
    }

    private void renderGuildRosterPanel(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        CompoundTag team,
        ListTag hunters,
        int x,
        int top,
        int width,
        int height,
        boolean management,
        boolean tabletMode
    ) {
        Font font = Minecraft.getInstance().font;
        int headerY = top + 30;
        int innerX = x + 10;
        int innerW = Math.max(90, width - 20);
        // Below 260 pixels of inner width the TEAM column is dropped and the health column runs to
        // the right edge instead.
        boolean showAssignment = innerW >= 260;
        // Column starts are a percentage of the inner width with a pixel floor; at innerW 300
        // class starts at 105, health at 186 and team at 237 past innerX.
        int classX = innerX + Math.max(68, innerW * 35 / 100);
        int healthX = innerX + Math.max(128, innerW * 62 / 100);
        int assignmentX = showAssignment
            ? innerX + Math.max(188, innerW * 79 / 100)
            : x + width - 10;
        graphics.drawString(
            font, HunterSocietyUiText.tr("HUNTER"), innerX, headerY, 0xFF9AAABD, false
        );
        graphics.drawString(
            font, HunterSocietyUiText.tr("RANK / CLASS"), classX, headerY, 0xFF9AAABD, false
        );
        graphics.drawString(
            font, HunterSocietyUiText.tr("HEALTH"), healthX, headerY, 0xFF9AAABD, false
        );
        if (showAssignment) {
            graphics.drawString(
                font, HunterSocietyUiText.tr("TEAM"), assignmentX, headerY, 0xFF9AAABD, false
            );
        }

        int sortW = 86;
        // In tablet mode the sort button moves 78 pixels left so it clears the "< Team" button
        // drawn at the top right by the tablet workspace.
        int sortX = x + width - sortW - 10 - (tabletMode ? 78 : 0);
        // The sort button is skipped when the panel is too narrow to place it inside the left
        // border.
        if (sortX > x + 8) {
            drawGhostButton(
                graphics, sortX, top + 5, sortW, 18, guildHunterSortLabel(),
                mouseX, mouseY, true
            );
        }

        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int actionReserve = management ? 29 : 7;
        int rowsY = headerY + 13;
        int rowsBottom = top + height - actionReserve;
        int rowH = 19;
        // Visible rows are capped at 14 and never drop below 1, so a very short panel still draws
        // one row even if it overflows the bottom.
        int visible = Math.max(1, Math.min(14, (rowsBottom - rowsY) / rowH));
        int maxScroll = Math.max(0, sortedHunters.size() - visible);
        // Scroll is clamped on every frame because the roster can shrink or the panel can lose
        // rows between frames; with 30 hunters and 10 visible rows the offset stays within 0..20.
        scroll = clamp(scroll, 0, maxScroll);

        // Rows come from the sorted copy, but selection, striping and hit-testing use idx, the
        // hunter's position in the unsorted hunters list found by key, so the selected hunter
        // stays highlighted whatever the sort order.
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            CompoundTag h = sortedHunters.get(scroll + i);
            int idx = findHunterIndex(hunters, h.getString("key"));
            int ry = rowsY + i * rowH;
            boolean selectedRow = selectedTeamHunter == idx;
            boolean inTeam = h.getString("teamId").equals(team.getString("key"));
            boolean hover = inside(mouseX, mouseY, x + 6, ry, width - 15, rowH - 1);
            if (selectedRow) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0xC02A5874);
            } else if (inTeam) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0x551B4E3C);
            } else if (hover) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0x661B3346);
            } else if (idx % 2 == 0) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0x33192332);
            }

            String assignment = h.getString("team");
            // A missing or blank team name is shown as "Unassigned".
            if (assignment == null || assignment.isBlank()) {
                assignment = "Unassigned";
            }

            int nameW = Math.max(24, classX - innerX - 6);
            int classW = Math.max(28, healthX - classX - 6);
            int healthW = showAssignment
                ? Math.max(34, assignmentX - healthX - 6)
                : Math.max(34, x + width - 14 - healthX);
            graphics.drawString(
                font, fitTextToWidth(h.getString("name"), nameW),
                innerX, ry + 5, 0xFFE9F5FF, false
            );
            graphics.drawString(
                font, fitTextToWidth(h.getString("rank") + " " + h.getString("class"), classW),
                classX, ry + 5, rankColor(h.getString("rank")), false
            );
            graphics.drawString(
                font, fitTextToWidth(healthText(h), healthW),
                healthX, ry + 5, healthColor(h), false
            );
            if (showAssignment) {
                graphics.drawString(
                    font, fitTextToWidth(assignment, Math.max(28, x + width - 14 - assignmentX)),
                    assignmentX, ry + 5,
                    inTeam ? 0xFF69E39A : 0xFF9AAABD, false
                );
            }
        }

        // The scrollbar is sized from hunters.size(), which is the same count as the sorted rows
        // as long as the sort keeps every hunter.
        if (hunters.size() > visible) {
            drawListScrollbar(
                graphics, x + width - 6, rowsY,
                Math.max(12, rowsBottom - rowsY - 2), hunters.size(), visible, scroll
            );
        }
        if (hunters.isEmpty()) {
            drawCentered(
                graphics, font, "No Hunter signed to this guild.", x + width / 2,
                rowsY + 10
            );
        }

        if (management) {
            int actionY = top + height - 24;
            // The index is range-checked because the selection can outlive a roster update that
            // removed hunters.
            if (selectedTeamHunter >= 0 && selectedTeamHunter < hunters.size()) {
                CompoundTag h = hunters.getCompound(selectedTeamHunter);
                boolean inTeam = h.getString("teamId").equals(team.getString("key"));
                String label = inTeam
                    ? "Remove from Team"
                    : h.getString("teamId").isBlank()
                        ? "Assign to " + team.getString("name")
                        : "Move to " + team.getString("name");
                // Assigning or moving a hunter needs a free slot, but removing one does not;
                // nothing can change while the team is deployed.
                boolean enabled = !team.getBoolean("deployed")
                    && (inTeam || team.getInt("members") < view.getInt("maxTeamSize"));
                drawButton(
                    graphics, x + 10, actionY, width - 20, 20,
                    fitTextToWidth(label, Math.max(40, width - 32)),
                    mouseX, mouseY, enabled
                );
            } else if (!tabletMode) {
                graphics.drawString(
                    font, HunterSocietyUiText.tr("Select a Hunter to manage this team."),
                    x + 10, actionY + 6, 0xFF9AAABD, false
                );
            }
        }
    }
}
