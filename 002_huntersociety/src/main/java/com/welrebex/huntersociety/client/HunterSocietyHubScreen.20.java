package com.welrebex.huntersociety.client;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private boolean confirmDisband = false;
    private int selectedTeam = -1;
    private int selectedTeamHunter = -1;
    private boolean tabletTeamRosterView = false;
    private int selectedHqRoom = 0;
    private int selectedHqHunter = -1;

    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    /**
     * Hit boxes are rebuilt from panelY, panelH, contentX, contentY and contentW on every click,
     * so they follow resizing. Any offset changed here has to match where the controls are laid
     * out, or clicks land on the wrong control.
     */
    private boolean clickHeadquarters(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")
            || !view.getBoolean("hasHQ") || !view.getBoolean("territoryDefined")) return false;
        ListTag rooms = view.getList("rooms", 10);
        if (rooms.isEmpty()) return false;
        int x = contentX + 10, y = contentY + 8, w = contentW - 20;
        int bottom = panelY + panelH - 28;
        int gap = 8;
        int bodyY = y + 78;
        int bodyH = Math.max(100, bottom - bodyY);
        int leftW = clamp((int) Math.round(w * 0.36), 180, 300);
        int rightX = x + leftW + gap;
        int rightW = Math.max(140, w - leftW - gap);
        // The room list can shrink between views, so the stored index is clamped first. Line 31
        // guarantees at least one room, so rooms.size() - 1 is never negative.
        selectedHqRoom = clamp(selectedHqRoom, 0, rooms.size() - 1);
        int roomRowsY = bodyY + 28;
        int roomRowH = 25;
        int roomVisible = Math.max(1, (bodyH - 58) / roomRowH);
        // Centres the visible window on the selected room. With 10 rooms, 4 visible and room 9
        // selected, 9 - 2 = 7 is clamped to 6, so rows 6 to 9 show.
        int roomStart = clamp(selectedHqRoom - roomVisible / 2, 0, Math.max(0, rooms.size() - roomVisible));
        for (int i = 0; i < roomVisible && roomStart + i < rooms.size(); i++) {
            if (inside(mouseX, mouseY, x + 8, roomRowsY + i * roomRowH, leftW - 16, 22)) {
                // A hunter chosen for the previous room is cleared whenever the room changes.
                selectedHqRoom = roomStart + i; selectedHqHunter = -1; return true;
            }
        }
        if (rooms.size() > 1) {
            int arrowsY = bodyY + bodyH - 25;
            if (inside(mouseX, mouseY, x + 10, arrowsY, 24, 18) && selectedHqRoom > 0) {
                selectedHqRoom--; selectedHqHunter = -1; return true;
            }
            if (inside(mouseX, mouseY, x + 39, arrowsY, 24, 18) && selectedHqRoom < rooms.size() - 1) {
                selectedHqRoom++; selectedHqHunter = -1; return true;
            }
        }
        CompoundTag room = rooms.getCompound(selectedHqRoom);
        ListTag hunters = view.getList("hunters", 10);
        int dx = rightX + 14, dy = bodyY + 29;
        int rosterY = dy + 48;
        int rowsY = rosterY + 14;
        int actionY = bodyY + bodyH - 27;
        int rowH = 21;
        // Rows fill the space between the roster header and the action buttons. With rowsY at 100
        // and actionY at 200, (200 - 100 - 5) / 21 = 4 rows.
        int visible = Math.max(1, (actionY - rowsY - 5) / rowH);
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            if (inside(mouseX, mouseY, dx - 4, rowsY + i * rowH - 1, rightW - 22, 19)) {
                selectedHqHunter = scroll + i; return true;
            }
        }
        int buttonGap = 4;
        int actionsW = Math.max(120, rightW - 28);
        // Four buttons share actionsW with three gaps, and the last one takes the remainder. For
        // actionsW 203, bw = (203 - 12) / 4 = 47 and lastW = 203 - 141 - 12 = 50.
        int bw = Math.max(44, (actionsW - buttonGap * 3) / 4);
        int lastW = Math.max(44, actionsW - bw * 3 - buttonGap * 3);
        boolean online = view.getBoolean("online");
        // Auto-assign and clear-room need no selected hunter, so they are tested before the hunter
        // guard below. Moving them after it would make them unreachable with nothing selected.
        if (inside(mouseX, mouseY, dx + (bw + buttonGap) * 2, actionY, bw, 20) && online) {
            act("AUTO_ASSIGN_HQ", "", 0, ""); return true;
        }
        if (inside(mouseX, mouseY, dx + (bw + buttonGap) * 3, actionY, lastW, 20)
            && online && room.getInt("assigned") > 0) {
            act("CLEAR_HQ_ROOM", room.getString("key"), 0, ""); return true;
        }
        // The hunter index can go stale when the list changes, so it is range-checked before
        // getCompound.
        if (selectedHqHunter < 0 || selectedHqHunter >= hunters.size()) return false;
        CompoundTag hunter = hunters.getCompound(selectedHqHunter);
        // Assigning is offered only when the hunter is not already in this room and the room is
        // not full.
        boolean sameRoom = hunter.getBoolean("assigned") && room.getString("key").equals(hunter.getString("roomId"));
        boolean assignEnabled = !sameRoom && !room.getBoolean("full") && online;
        boolean unassignEnabled = hunter.getBoolean("assigned") && online;
        if (inside(mouseX, mouseY, dx, actionY, bw, 20) && assignEnabled) {
            act("ASSIGN_HQ_HUNTER", hunter.getString("key"), 0, room.getString("key")); return true;
        }
        if (inside(mouseX, mouseY, dx + bw + buttonGap, actionY, bw, 20) && unassignEnabled) {
            act("UNASSIGN_HQ_HUNTER", hunter.getString("key"), 0, ""); return true;
        }
        return false;
    }

    private boolean clickManagement(double mouseX, double mouseY) {
        CompoundTag view = view();
        boolean owner = view.getBoolean("owner");
        // Owners count as managers and hold every permission, whatever the individual flags say.
        boolean manager = view.getBoolean("manager") || owner;
        boolean canInvite = owner || view.getBoolean("canInvitePlayers");
        boolean canPromote = owner || view.getBoolean("canPromotePlayers");
        boolean canKick = owner || view.getBoolean("canKickPlayers");
        boolean canManageTeams = owner || view.getBoolean("canManagePlayerTeams");
        boolean canTransferLeadership = owner || view.getBoolean("canTransferLeadership");
        if (!manager) return false;
        ListTag members = view.getList("playerMembers", 10);
        int x = contentX + 10, w = contentW - 20;
        int top = contentY + 10, bottom = panelY + panelH - 30;
        int identityH = 68;
        if (owner && inside(mouseX, mouseY, x + w - 118, top + 27, 104, 22)) {
            openTextModal("rename_guild", view.getString("name"), view.getString("name")); return true;
        }
        int gap = 10;
        int membersY = top + identityH + gap;
        // Only owners get the disband strip, so the members box grows to fill its space for
        // everyone else.
        int dangerH = owner ? 62 : 0;
        int membersH = Math.max(120, bottom - membersY - (owner ? dangerH + gap : 0));
        int controlsY = membersY + 28;
        if (canInvite && inside(mouseX, mouseY, x + 14, controlsY, 104, 20)) {
            openTextModal("invite_player", "", ""); return true;
        }
        // selected is shared with other selection kinds, so it only names a member when
        // selectedKind is "player_member" and it is in range.
        boolean hasSelection = selectedKind.equals("player_member") && selected >= 0 && selected < members.size();
        // An empty key is used when nothing is selected. Every action using it also requires
        // hasSelection.
        String key = hasSelection ? members.getCompound(selected).getString("key") : "";
        if (canPromote && hasSelection && inside(mouseX, mouseY, x + 126, controlsY, 82, 20)) { act("PROMOTE_PLAYER_MEMBER", key, 0, ""); return true; }
        if (canPromote && hasSelection && inside(mouseX, mouseY, x + 214, controlsY, 82, 20)) { act("DEMOTE_PLAYER_MEMBER", key, 0, ""); return true; }
        if (canManageTeams && hasSelection && inside(mouseX, mouseY, x + 302, controlsY, 72, 20)) { act("CYCLE_PLAYER_TEAM", key, 0, ""); return true; }
        if (canKick && hasSelection && inside(mouseX, mouseY, x + 380, controlsY, 64, 20)) { act("KICK_PLAYER_MEMBER", key, 0, ""); return true; }
        if (canTransferLeadership && hasSelection && inside(mouseX, mouseY, x + 450, controlsY, 112, 20)) { act("TRANSFER_OWNERSHIP", key, 0, ""); return true; }
        CompoundTag selectedPlayerMember = hasSelection ? members.getCompound(selected) : null;
        boolean pendingTeamRequest = selectedPlayerMember != null && selectedPlayerMember.getBoolean("teamRequestPending");
        // A pending team-change request inserts a 27-pixel row of approve and decline buttons,
        // which pushes the member rows down by the same amount.
        int requestReserve = pendingTeamRequest ? 27 : 0;
        if (pendingTeamRequest && canManageTeams) {
            int requestY = controlsY + 27;
            if (inside(mouseX, mouseY, x + w - 202, requestY, 88, 20)) {
                act("APPROVE_TEAM_CHANGE_REQUEST", key, 0, ""); return true;
            }
            if (inside(mouseX, mouseY, x + w - 108, requestY, 94, 20)) {
                act("DECLINE_TEAM_CHANGE_REQUEST", key, 0, ""); return true;
            }
        }

        int rowsY = controlsY + 29 + requestReserve;
        int rowH = 23;
        int rowsBottom = membersY + membersH - 10;
        int visible = Math.max(1, (rowsBottom - rowsY) / rowH);
        // scroll is not clamped here, so rows past the end of the list are skipped by the size
        // check.
        for (int i = 0; i < visible && scroll + i < members.size(); i++) {
            int idx = scroll + i;
            if (inside(mouseX, mouseY, x + 10, rowsY + i * rowH, w - 20, 20)) {
                selected = idx; selectedKind = "player_member"; return true;
            }
        }
        if (owner) {
            int dangerY = membersY + membersH + gap;
            // Disbanding takes two clicks. The first only sets confirmDisband, then Cancel or
            // Confirm both clear it.
            if (confirmDisband) {
                if (inside(mouseX, mouseY, x + w - 224, dangerY + 24, 70, 20)) { confirmDisband = false; return true; }
                if (inside(mouseX, mouseY, x + w - 146, dangerY + 24, 132, 20)) { act("DISBAND_GUILD", "", 0, ""); confirmDisband = false; return true; }
            } else if (inside(mouseX, mouseY, x + w - 126, dangerY + 24, 112, 20)) {
                confirmDisband = true; return true;
            }
        }
        return false;
    }

    private boolean clickTeams(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild")) return false;
        ListTag teams = view.getList("rows", 10);
        ListTag hunters = view.getList("hunters", 10);
        // Management controls need both the view flag and the guild-master hub mode.
        boolean management = view.getBoolean("management") && hubMode().equals("GUILD_MASTER");
        int x = contentX + 10;
        int y = contentY + 4;
        int totalW = Math.max(260, contentW - 20);

        int refreshX = x + totalW - 76;
        boolean autoOrganizeOwner = management && view.getBoolean("owner");
        boolean anyTeamDeployed = false;
        for (int i = 0; i < teams.size(); i++) {
            if (teams.getCompound(i).getBoolean("deployed")) { anyTeamDeployed = true; break; }
        }
        // Auto-organize is offered only to owners, only when teams exist, and only when no team is
        // deployed.
        if (autoOrganizeOwner && !teams.isEmpty() && !anyTeamDeployed
                && inside(mouseX, mouseY, refreshX - 120, y - 1, 112, 18)) {
            // The reorganised list makes the old selection and scroll position meaningless, so
            // both are reset.
            act("AUTO_ORGANIZE_TEAMS", "", 0, ""); selectedTeamHunter = -1; scroll = 0; return true;
        }
        if (inside(mouseX, mouseY, refreshX, y - 1, 76, 18)) { requestCurrent(); return true; }

        int top = y + 20;
        int bottom = panelY + panelH - 24;
        int gap = 8;
        int teamW = clamp((int) Math.round(totalW * 0.20), 108, 160);
        int detailW = clamp((int) Math.round(totalW * 0.33), 165, 260);
        int rosterW = totalW - teamW - detailW - gap * 2;
        // The roster needs at least 120 pixels. The details column gives way first, down to 155,
        // and then the team column, down to 100. For totalW 400 the widths are 108 and 165,
        // leaving 111 for the roster; 9 is taken from details, leaving 156 and a roster of 120.
        if (rosterW < 120) {
            int need = 120 - rosterW;
            int shrinkDetail = Math.min(need, Math.max(0, detailW - 155)); detailW -= shrinkDetail; need -= shrinkDetail;
            if (need > 0) teamW -= Math.min(need, Math.max(0, teamW - 100));
            rosterW = totalW - teamW - detailW - gap * 2;
        }

        // Left: teams.
        int teamRowsY = top + 28;
        int teamRowH = 25;
        int footerReserve = management ? 38 : 8;
        // At most 10 team rows are laid out. The footer reserve leaves room for the create-team
        // button in management mode.
        int teamVisible = Math.max(1, Math.min(10, (bottom - teamRowsY - footerReserve) / teamRowH));
        for (int i = 0; i < teamVisible && i < teams.size(); i++) {
            int ry = teamRowsY + i * teamRowH;
            if (inside(mouseX, mouseY, x + 7, ry, teamW - 14, 21)) {
                selectedTeam = i; selectedTeamHunter = -1; tabletTeamRosterView = false; scroll = 0; return true;
            }
        }
        if (management && inside(mouseX, mouseY, x + 9, bottom - 29, teamW - 18, 20)
                && teams.size() < view.getInt("maxTeams")) {
            openTextModal("create_team", "", ""); return true;
        }
        // Everything after this point acts on a selected team, so an out-of-range index ends the
        // click.
        if (selectedTeam < 0 || selectedTeam >= teams.size()) return false;

        CompoundTag team = teams.getCompound(selectedTeam);
        ListTag members = team.getList("memberRows", 10);
        int detailX = x + teamW + gap;
        int rosterX = detailX + detailW + gap;
        int innerX = detailX + 12;
        int innerW = detailW - 24;
        int dy = top + 29;
        int membersY;

        if (management) {
            int controlsY = dy + 34;
            int buttonGap = 6;
            int half = Math.max(58, (innerW - buttonGap) / 2);
            if (inside(mouseX, mouseY, innerX, controlsY, half, 19) && !team.getBoolean("deployed")) {
                openTextModal("rename_team", team.getString("key"), team.getString("name")); return true;
            }
            if (inside(mouseX, mouseY, innerX + half + buttonGap, controlsY, Math.max(52, innerW - half - buttonGap), 19)
                    && !team.getBoolean("deployed") && teams.size() > 1) {
                // The last remaining team cannot be deleted. The selection steps back one so it
                // still points at a team after the list shrinks.
                act("DELETE_TEAM", team.getString("key"), 0, ""); selectedTeam = Math.max(0, selectedTeam - 1); selectedTeamHunter = -1; return true;
            }
            if (inside(mouseX, mouseY, innerX, controlsY + 24, innerW, 19)) {
                act("TOGGLE_TEAM_AUTO", team.getString("key"), 0, ""); return true;
            }
            // Rank is kept between 1 and 6. The arrows only send -1 or +1 steps inside that range.
            if (inside(mouseX, mouseY, innerX, controlsY + 48, 24, 19) && team.getInt("maxRank") > 1) {
                act("CYCLE_TEAM_RANK", team.getString("key"), 0, "-1"); return true;
            }
            if (inside(mouseX, mouseY, innerX + innerW - 24, controlsY + 48, 24, 19) && team.getInt("maxRank") < 6) {
                act("CYCLE_TEAM_RANK", team.getString("key"), 0, "1"); return true;
            }
            if (view.getBoolean("owner")) {
                int ownerY = controlsY + 72;
                int arrowW = 24;
                int joinX = innerX + arrowW + 5;
                int joinW = Math.max(46, innerW - arrowW * 2 - 10);
                if (!team.getBoolean("deployed") && selectedTeam > 0
                        && inside(mouseX, mouseY, innerX, ownerY, arrowW, 19)) {
                    act("MOVE_TEAM_ORDER", team.getString("key"), 0, "-1");
                    // The selection moves with the team so the same team stays selected after
                    // reordering.
                    selectedTeam = Math.max(0, selectedTeam - 1);
                    return true;
                }

                boolean currentTeam = team.getBoolean("viewerInTeam");
                boolean canJoin = !currentTeam && !team.getBoolean("deployed")
                        && team.getInt("members") < view.getInt("maxTeamSize");
                if (canJoin && inside(mouseX, mouseY, joinX, ownerY, joinW, 19)) {
                    act("ASSIGN_SELF_TEAM", team.getString("key"), 0, "");
                    return true;
                }

                if (!team.getBoolean("deployed") && selectedTeam >= 0
                        && selectedTeam < teams.size() - 1
                        && inside(mouseX, mouseY, innerX + innerW - arrowW, ownerY, arrowW, 19)) {
                    act("MOVE_TEAM_ORDER", team.getString("key"), 0, "1");
                    // Same as above, moving down. The bound check above keeps the last team from
                    // moving past the end.
                    selectedTeam = Math.min(teams.size() - 1, selectedTeam + 1);
                    return true;
                }
                // The owner row adds 24 pixels, so the member list starts lower for owners. These
                // offsets must stay in step with the branches above.
                membersY = controlsY + 101;
            } else {
                membersY = controlsY + 77;
            }
        } else if (view.getBoolean("canRequestTeamChange")) {
            int requestY = dy + 34;
            boolean currentTeam = team.getBoolean("viewerInTeam");
            boolean requestedTeam = team.getBoolean("viewerRequestedTeam");
            if (!currentTeam && inside(mouseX, mouseY, innerX, requestY, innerW, 20)) {
                // While a request to this team is pending, the same button cancels it instead of
                // sending another request.
                if (requestedTeam) act("CANCEL_TEAM_CHANGE_REQUEST", "", 0, "");
                else act("REQUEST_TEAM_CHANGE", team.getString("key"), 0, "");
                return true;
            }
            membersY = requestY + 29;
        } else {
            membersY = dy + 40;
        }
        int membersH = Math.max(92, bottom - membersY - 10);

        int memberX = innerX + 5;
        int memberRowsY = membersY + 27;
        int memberWidth = innerW - 10;
        int memberHeight = Math.max(18, membersH - 32);
        int maxSlots = Math.max(1, view.getInt("maxTeamSize"));
        int displaySlots = Math.max(maxSlots, members.size());
        // Row height is squeezed to fit every slot, but never below 14 or above 20. With
        // memberHeight 100 and 8 slots, 100 / 8 = 12 becomes 14, so only 7 rows fit.
        int memberRowH = Math.max(14, Math.min(20, memberHeight / Math.max(1, displaySlots)));
        int visibleSlots = Math.max(1, Math.min(displaySlots, memberHeight / memberRowH));
        for (int i = 0; i < members.size() && i < visibleSlots; i++) {
            int ry = memberRowsY + i * memberRowH;
            if (inside(mouseX, mouseY, memberX, ry, memberWidth, memberRowH - 1)) {
                CompoundTag hunter = members.getCompound(i);
                // Player rows take the click but cannot be selected as hunters.
                if (hunter.getBoolean("player")) return true;
                if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; }
                // selectedTeamHunter indexes the unsorted hunters list, so the key is mapped back
                // to that list. A hunter missing from it leaves the selection unchanged.
                int idx = findHunterIndex(hunters, hunter.getString("key"));
                if (idx >= 0) selectedTeamHunter = idx;
                return true;
            }
        }

        int sortW = 86;
        int sortX = rosterX + rosterW - sortW - 10;
        if (inside(mouseX, mouseY, sortX, top + 5, sortW, 18)) {
            cycleGuildHunterSort(); selectedTeamHunter = -1; return true;
        }
        // The roster is drawn in sort order, but scroll and row indices refer to this sorted copy,
        // not to hunters.
        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int headerY = top + 30;
        int rowsY = headerY + 13;
        int rowsBottom = bottom - (management ? 29 : 7);
        int rowH = 19;
        int visible = Math.max(1, Math.min(14, (rowsBottom - rowsY) / rowH));
        int maxScroll = Math.max(0, sortedHunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            int ry = rowsY + i * rowH;
            if (inside(mouseX, mouseY, rosterX + 6, ry, rosterW - 15, rowH - 1)) {
                CompoundTag hunter = sortedHunters.get(scroll + i);
                int index = findHunterIndex(hunters, hunter.getString("key"));
                if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; }
                // The index may be -1 when the key is not found. The action below rejects negative
                // indices.
                selectedTeamHunter = index; return true;
            }
        }
        if (management && selectedTeamHunter >= 0 && selectedTeamHunter < hunters.size()
                && inside(mouseX, mouseY, rosterX + 10, bottom - 24, rosterW - 20, 20)) {
            CompoundTag h = hunters.getCompound(selectedTeamHunter);
            // One button toggles membership: it removes a hunter already in the team, or adds one
            // while the team is below maxTeamSize. Deployed teams cannot be changed.
            boolean inTeam = h.getString("teamId").equals(team.getString("key"));
            boolean enabled = !team.getBoolean("deployed") && (inTeam || team.getInt("members") < view.getInt("maxTeamSize"));
            if (enabled) {
                if (inTeam) act("REMOVE_TEAM_HUNTER", team.getString("key"), 0, h.getString("key"));
                else act("ASSIGN_TEAM_HUNTER", team.getString("key"), 0, h.getString("key"));
                return true;
            }
        }
        return false;
    }

}
