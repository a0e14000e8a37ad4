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
    private CompoundTag snapshot;
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private int selectedHqRoom = 0;
    private int selectedHqHunter = -1;
    private EditBox searchBox;
    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private void renderHeadquartersPage(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        int bottom = panelY + panelH - 28;
        // Only a guild owner sees HQ details. Everyone else gets one line of text and nothing else
        // on this page.
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")) {
            graphics.drawString(font,
                    HunterSocietyUiText.tr("§7Guild Master access required."),
                    x + 6, y + 18, 0xFF9AAABD, false);
            return;
        }

        // Each setup stage returns early. The room list, cards and buttons are drawn only once an
        // HQ exists and its territory is defined.
        if (!view.getBoolean("hasHQ")) {
            sectionBox(graphics, x, y, w, Math.max(110, bottom - y), "HEADQUARTERS");
            graphics.drawString(font, HunterSocietyUiText.tr("No Guild Headquarters has been established."), x + 16, y + 34, 0xFFE9F5FF, false);
            drawWrappedText(graphics,
                    "Place a Guild Computer, link it as the official HQ, then use the HQ Planner to define the building territory.",
                    x + 16, y + 54, Math.max(80, w - 32), 0xFF9AAABD, 4, 12);
            return;
        }
        if (!view.getBoolean("territoryDefined")) {
            sectionBox(graphics, x, y, w, Math.max(120, bottom - y), "HEADQUARTERS SETUP");
            graphics.drawString(font, HunterSocietyUiText.tr("Official computer"), x + 16, y + 34, 0xFF9AAABD, false);
            graphics.drawString(font,
                    view.getInt("computerX") + ", " + view.getInt("computerY") + ", " + view.getInt("computerZ"),
                    x + 120, y + 34, 0xFFE9F5FF, false);
            graphics.drawString(font, HunterSocietyUiText.tr("Status"), x + 16, y + 52, 0xFF9AAABD, false);
            String hqOnline = HunterSocietyUiText.tr(view.getBoolean("online") ? "ONLINE" : "OFFLINE");
            graphics.drawString(font, hqOnline, x + 120, y + 52, view.getBoolean("online") ? 0xFF69E39A : 0xFFFF6B7A, false);
            drawWrappedText(graphics,
                    "Use the HQ Planner in the world: select two opposite corners around your building, then define Training, Infirmary, Operations, Storage, Dormitory and Recruitment rooms.",
                    x + 16, y + 76, Math.max(80, w - 32), 0xFF9AAABD, 5, 12);
            return;
        }

        ListTag rooms = view.getList("rooms", Tag.TAG_COMPOUND);
        int trainingAssigned = 0;
        int trainingCapacity = 0;
        int infirmaryAssigned = 0;
        int infirmaryCapacity = 0;
        int operationsAssigned = 0;
        int operationsCapacity = 0;
        int dormAssigned = 0;
        int dormCapacity = 0;
        int recruitmentAssigned = 0;
        int recruitmentCapacity = 0;
        int storageLinked = 0;
        int storageCapacity = 0;
        // Rooms of the same type are summed, so two Training rooms with capacities 4 and 6 show as
        // x/10. Any unknown type string is ignored.
        for (int i = 0; i < rooms.size(); i++) {
            CompoundTag room = rooms.getCompound(i);
            switch (room.getString("type")) {
                case "TRAINING" -> {
                    trainingAssigned += room.getInt("assigned");
                    trainingCapacity += room.getInt("capacity");
                }
                case "INFIRMARY" -> {
                    infirmaryAssigned += room.getInt("assigned");
                    infirmaryCapacity += room.getInt("capacity");
                }
                case "OPERATIONS" -> {
                    operationsAssigned += room.getInt("assigned");
                    operationsCapacity += room.getInt("capacity");
                }
                case "DORMITORY" -> {
                    dormAssigned += room.getInt("assigned");
                    dormCapacity += room.getInt("capacity");
                }
                case "RECRUITMENT" -> {
                    recruitmentAssigned += room.getInt("assigned");
                    recruitmentCapacity += room.getInt("capacity");
                }
                // Storage rooms add linked and maximum containers rather than hunter counts. That
                // is why they use different keys from the other room types.
                case "STORAGE" -> {
                    storageLinked += room.getInt("storageLinked");
                    storageCapacity += room.getInt("storageCapacity");
                }
            }
        }

        int gap = 8;
        // Three cards share the width with two gaps between them. The last card takes whatever
        // width is left, so rounding in the division does not leave an empty strip on the right.
        int cardW = Math.max(80, (w - gap * 2) / 3);
        String territory = view.getInt("territoryWidth") + "×" + view.getInt("territoryHeight") + "×" + view.getInt("territoryDepth");
        statCard(graphics, x, y, cardW, 48, "HQ TERRITORY", territory, view.getBoolean("online") ? "Online" : "Computer offline");
        statCard(graphics, x + cardW + gap, y, cardW, 48, "FUNCTIONAL ROOMS", Integer.toString(view.getInt("roomCount")), view.getInt("storageRooms") > 0 ? view.getInt("storageRooms") + " Storage linked" : "Defined with HQ Planner");
        statCard(graphics, x + (cardW + gap) * 2, y, Math.max(80, w - cardW * 2 - gap * 2), 48, "HQ STAFF", view.getInt("assignedHunters") + "/" + view.getInt("totalCapacity"), "Assigned / capacity");

        int summaryY = y + 52;
        String roomSummary = "Training " + trainingAssigned + "/" + trainingCapacity
                + "  •  Infirmary " + infirmaryAssigned + "/" + infirmaryCapacity
                + "  •  Operations " + operationsAssigned + "/" + operationsCapacity
                + "  •  Storage " + storageLinked + "/" + storageCapacity;
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(roomSummary), Math.max(80, w)), x, summaryY, 0xFF9AAABD, false);
        String livingSummary = "Dormitory " + dormAssigned + "/" + dormCapacity + "  •  Recruitment " + recruitmentAssigned + "/" + recruitmentCapacity;
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(livingSummary), Math.max(80, w)), x, summaryY + 12, 0xFF9AAABD, false);

        int bodyY = y + 78;
        int bodyH = Math.max(100, bottom - bodyY);
        // The room list takes about 36% of the width, held between 180 and 300 pixels. With w =
        // 600 that gives 216 pixels.
        int leftW = clamp((int) Math.round(w * 0.36D), 180, 300);
        int rightX = x + leftW + gap;
        int rightW = Math.max(140, w - leftW - gap);
        sectionBox(graphics, x, bodyY, leftW, bodyH, "ROOMS");
        sectionBox(graphics, rightX, bodyY, rightW, bodyH, "ROOM ASSIGNMENTS");

        // With no rooms there is nothing to select. Returning here avoids reading index 0 of an
        // empty list further down.
        if (rooms.isEmpty()) {
            graphics.drawString(font, HunterSocietyUiText.tr("No functional rooms registered."), x + 12, bodyY + 32, 0xFF9AAABD, false);
            drawWrappedText(graphics, "Use the HQ Planner to define Training, Infirmary, Operations, Storage, Dormitory or Recruitment rooms inside the territory.", x + 12, bodyY + 50, Math.max(60, leftW - 24), 0xFF9AAABD, 5, 11);
            graphics.drawString(font, HunterSocietyUiText.tr("Create a room before assigning Hunters."), rightX + 14, bodyY + 32, 0xFF9AAABD, false);
            return;
        }

        // Clamping keeps the room index valid after the snapshot shrinks, so getCompound below
        // never reads past the list. Rooms is known non-empty here, so the upper bound is at least
        // 0.
        selectedHqRoom = clamp(selectedHqRoom, 0, rooms.size() - 1);
        int roomRowsY = bodyY + 28;
        int roomRowH = 25;
        // 58 pixels are reserved for the section title above the rows and the arrow strip below
        // them. At least one row is always shown, even in a very short panel.
        int roomVisible = Math.max(1, (bodyH - 58) / roomRowH);
        // The window tries to keep the selected room centred but never starts past the last full
        // page. With 10 rooms, 4 visible and room 8 selected, the start is min(8-2, 10-4) = 6,
        // which shows rooms 6 to 9.
        int roomStart = clamp(selectedHqRoom - roomVisible / 2, 0, Math.max(0, rooms.size() - roomVisible));
        for (int i = 0; i < roomVisible && roomStart + i < rooms.size(); i++) {
            int idx = roomStart + i;
            CompoundTag room = rooms.getCompound(idx);
            int ry = roomRowsY + i * roomRowH;
            boolean sel = idx == selectedHqRoom;
            boolean hover = inside(mouseX, mouseY, x + 8, ry, leftW - 16, 22);
            if (sel) {
                graphics.fill(x + 8, ry, x + leftW - 8, ry + 22, 0xC02A5874);
            } else if (hover) {
                graphics.fill(x + 8, ry, x + leftW - 8, ry + 22, 0x651B2A3C);
            }
            graphics.drawString(font, fitTextToWidth(room.getString("label"), Math.max(45, leftW - 92)), x + 13, ry + 4, sel ? 0xFF57C7FF : 0xFFE9F5FF, false);
            // Non-assignable rooms show storage links instead of hunter counts. This keeps the
            // same "used/limit" shape in both cases.
            String cap = room.getBoolean("assignable") ? room.getInt("assigned") + "/" + room.getInt("capacity") : room.getInt("storageLinked") + "/" + room.getInt("storageCapacity");
            graphics.drawString(font, cap, x + leftW - 13 - font.width(cap), ry + 4, room.getBoolean("full") ? 0xFFFFD36A : 0xFF9AAABD, false);
            graphics.drawString(font, room.getInt("width") + "×" + room.getInt("height") + "×" + room.getInt("depth"), x + 13, ry + 13, 0xFF9AAABD, false);
        }
        // Arrows appear only when there is more than one room. Each arrow is drawn disabled at its
        // end of the list.
        if (rooms.size() > 1) {
            int arrowsY = bodyY + bodyH - 25;
            drawButton(graphics, x + 10, arrowsY, 24, 18, "<", mouseX, mouseY, selectedHqRoom > 0);
            drawButton(graphics, x + 39, arrowsY, 24, 18, ">", mouseX, mouseY, selectedHqRoom < rooms.size() - 1);
            String pos = (selectedHqRoom + 1) + "/" + rooms.size();
            graphics.drawString(font, pos, x + leftW - 12 - font.width(pos), centeredTextY(arrowsY, 18), 0xFF9AAABD, false);
        }

        CompoundTag selectedRoom = rooms.getCompound(selectedHqRoom);
        int dx = rightX + 14;
        int dy = bodyY + 29;
        graphics.drawString(font, fitTextToWidth("§f§l" + selectedRoom.getString("label"), Math.max(60, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(selectedRoom.getString("effect")), Math.max(60, rightW - 28)), dx, dy + 14, 0xFF57C7FF, false);
        String roomMeta = selectedRoom.getBoolean("assignable")
                ? "Capacity " + selectedRoom.getInt("assigned") + "/" + selectedRoom.getInt("capacity") + "  •  Center " + selectedRoom.getInt("x") + ", " + selectedRoom.getInt("y") + ", " + selectedRoom.getInt("z")
                : HunterSocietyUiText.tr("Linked containers") + " " + selectedRoom.getInt("storageLinked") + "/" + selectedRoom.getInt("storageCapacity") + "  •  Center " + selectedRoom.getInt("x") + ", " + selectedRoom.getInt("y") + ", " + selectedRoom.getInt("z");
        graphics.drawString(font, fitTextToWidth(roomMeta, Math.max(60, rightW - 28)), dx, dy + 28, 0xFF9AAABD, false);
        // Storage rooms report linked containers instead of hunter capacity. They stop here before
        // the roster is drawn, so no assignment buttons are ever shown for them.
        if (!selectedRoom.getBoolean("assignable")) {
            int infoY = dy + 58;
            graphics.drawString(font, HunterSocietyUiText.tr("GUILD STORAGE LINK"), dx, infoY, 0xFF57C7FF, false);
            drawWrappedText(graphics, "Use the Guild Storage Linker on chests, barrels or shulker boxes inside this room. Their contents become part of Guild Storage, and mining fills linked containers before the internal buffer.", dx, infoY + 18, Math.max(70, rightW - 28), 0xFF9AAABD, 6, 12);
            graphics.drawString(font, HunterSocietyUiText.tr("Storage Rooms never take Hunter assignments."), dx, infoY + 82, 0xFFFFD36A, false);
            return;
        }

        ListTag hunters = view.getList("hunters", Tag.TAG_COMPOUND);
        int rosterY = dy + 48;
        graphics.drawString(font, HunterSocietyUiText.tr("GUILD HUNTERS"), dx, rosterY, 0xFF57C7FF, false);
        int rowsY = rosterY + 14;
        // The action row sits 27 pixels above the panel bottom. The number of visible hunter rows
        // is worked out from the space left above it.
        int actionY = bodyY + bodyH - 27;
        int rowH = 21;
        int visible = Math.max(1, (actionY - rowsY - 5) / rowH);
        int maxScroll = Math.max(0, hunters.size() - visible);
        // Scroll is clamped against the current roster so the last page is always full. With 12
        // hunters and 5 visible rows, the highest scroll is 7.
        scroll = clamp(scroll, 0, maxScroll);
        // The hunter index may stay at -1, meaning no selection. Otherwise it is pulled back into
        // range whenever the roster changes size, and an empty roster always resets it to -1.
        selectedHqHunter = hunters.isEmpty() ? -1 : clamp(selectedHqHunter, -1, hunters.size() - 1);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int idx = scroll + i;
            CompoundTag hunter = hunters.getCompound(idx);
            int ry = rowsY + i * rowH;
            boolean sel = idx == selectedHqHunter;
            if (sel) {
                graphics.fill(dx - 4, ry - 1, rightX + rightW - 12, ry + 18, 0xB82A5874);
            } else if (i % 2 == 0) {
                graphics.fill(dx - 4, ry - 1, rightX + rightW - 12, ry + 18, 0x28192332);
            }
            graphics.drawString(font, fitTextToWidth(hunter.getString("name"), Math.max(40, rightW / 3)), dx, ry + 4, sel ? 0xFFE9F5FF : 0xFFE9F5FF, false);
            int rankX = dx + Math.max(72, rightW / 3);
            int rankClassW = Math.max(68, Math.min(128, rightW / 3));
            String rankClass = hunter.getString("rank") + " " + hunter.getString("class");
            graphics.drawString(font, fitTextToWidth(rankClass, rankClassW), rankX, ry + 4, hunterClassColor(hunter.getString("class")), false);
            String health = healthText(hunter);
            int healthX = rankX + rankClassW + 8;
            int healthW = Math.max(42, Math.min(90, rightW / 4));
            graphics.drawString(font, fitTextToWidth(health, healthW), healthX, ry + 4, healthColor(hunter), false);
            String assignment = hunter.getString("room");
            int assignX = healthX + healthW + 8;
            graphics.drawString(font, fitTextToWidth(assignment, Math.max(35, rightX + rightW - 18 - assignX)), assignX, ry + 4, hunter.getBoolean("assigned") ? 0xFF69E39A : 0xFF9AAABD, false);
        }

        CompoundTag hunter = selectedHqHunter >= 0 && selectedHqHunter < hunters.size() ? hunters.getCompound(selectedHqHunter) : null;
        // A hunter counts as already in this room only when the hunter is assigned and roomId
        // matches the room's key. The label text is never used for this match.
        boolean sameRoom = hunter != null && hunter.getBoolean("assigned") && selectedRoom.getString("key").equals(hunter.getString("roomId"));
        // The "|| sameRoom" term can never matter here, because sameRoom is already required to be
        // false. In effect, assigning needs a selected hunter, a different room, free space in
        // that room and an online computer.
        boolean assignEnabled = hunter != null && !sameRoom && (!selectedRoom.getBoolean("full") || sameRoom) && view.getBoolean("online");
        boolean unassignEnabled = hunter != null && hunter.getBoolean("assigned") && view.getBoolean("online");
        int buttonGap = 4;
        int actionsW = Math.max(120, rightW - 28);
        // Four buttons share the action width with three 4-pixel gaps between them. The last
        // button absorbs the remainder of the integer division.
        int bw = Math.max(44, (actionsW - buttonGap * 3) / 4);
        int lastW = Math.max(44, actionsW - bw * 3 - buttonGap * 3);
        drawButton(graphics, dx, actionY, bw, 20, sameRoom ? "Assigned" : "Assign", mouseX, mouseY, assignEnabled);
        drawButton(graphics, dx + bw + buttonGap, actionY, bw, 20, "Unassign", mouseX, mouseY, unassignEnabled);
        drawButton(graphics, dx + (bw + buttonGap) * 2, actionY, bw, 20, "Auto Assign", mouseX, mouseY, view.getBoolean("online"));
        // Clear Room is enabled only when the computer is online and the selected room has at
        // least one hunter.
        drawButton(graphics, dx + (bw + buttonGap) * 3, actionY, lastW, 20, "Clear Room", mouseX, mouseY, view.getBoolean("online") && selectedRoom.getInt("assigned") > 0);
    }

    private void renderDirectory(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", Tag.TAG_COMPOUND);
        Font font = Minecraft.getInstance().font;
        // The input frame is drawn only while the search box exists and is visible, so the field
        // is never outlined when it is hidden.
        if (searchBox != null && searchBox.visible) {
            drawInputShell(graphics, searchBox.getX(), searchBox.getY(), searchBox.getWidth(), searchBox.getHeight(), searchBox.isFocused());
        }
        drawButton(graphics, directorySearchButtonX(), directorySearchY(), directorySearchButtonWidth(), 18, "Search", mouseX, mouseY, true);
        String countText = HunterSocietyUiText.tr(count(view.getInt("results")) + " guilds found");
        graphics.drawString(font, countText, contentX + contentW - 8 - font.width(countText), centeredTextY(directorySearchY(), 18), 0xFF9AAABD, false);

        int y = contentY + 32;
        // The last column changes with affiliation. Affiliated players see guild status, and
        // everyone else sees their fit score against the guild's requirement.
        boolean affiliated = snapshot.getCompound("player").getBoolean("affiliated");
        renderTableHeader(graphics, y,
                new String[]{"#", "Guild", "Lv", "Hunters", "Need", affiliated ? "Status" : "Fit / Req."},
                new int[]{col(0), col(48), col(390), col(445), col(505), col(585)});
        y += 19;
        int bottom = panelY + panelH - 47;
        int tableBottom = bottom - 18;
        // At least one row slot is kept, and never more slots than there are rows. Each row takes
        // 23 pixels.
        int visible = Math.max(1, Math.min(rows.size(), Math.max(1, (tableBottom - y) / 23)));
        for (int i = 0; i < visible && i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            renderDirectoryRow(graphics, row, i, y + i * 23, mouseX, mouseY);
        }
        String info = HunterSocietyUiText.tr("Page " + view.getInt("page") + " / " + view.getInt("maxPage"));
        graphics.drawString(font, info, contentX + 8, bottom + 6, 0xFF9AAABD, false);
        int gapBtn = 6;
        int actionsW = Math.min(280, contentW - 16);
        int prevW = Math.max(52, Math.min(68, (actionsW - gapBtn * 2) / 3));
        int nextW = prevW;
        int applyW = Math.max(72, actionsW - prevW - nextW - gapBtn * 2);
        int actionsX = contentX + contentW - 8 - actionsW;
        // Pages are numbered from 1. Previous is enabled above page 1, and Next is enabled below
        // maxPage.
        drawButton(graphics, actionsX, bottom, prevW, 20, "Previous", mouseX, mouseY, view.getInt("page") > 1);
        drawButton(graphics, actionsX + prevW + gapBtn, bottom, nextW, 20, "Next", mouseX, mouseY, view.getInt("page") < view.getInt("maxPage"));
        // A stale selection from another page or list kind leaves the action button disabled. This
        // is because the index must fall inside the rows currently shown.
        boolean hasSelection = selectedKind.equals("directory") && selected >= 0 && selected < rows.size();
        String directoryAction = affiliated ? "View selected" : "Apply to selected";
        drawButton(graphics, actionsX + prevW + gapBtn + nextW + gapBtn, bottom, applyW, 20, directoryAction, mouseX, mouseY, hasSelection);
    }

    private void renderDirectoryRow(GuiGraphics graphics, CompoundTag row, int index, int y, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        boolean sel = selectedKind.equals("directory") && selected == index;
        boolean hover = inside(mouseX, mouseY, contentX + 7, y, contentW - 14, 20);
        if (sel) {
            graphics.fill(contentX + 7, y, contentX + contentW - 7, y + 20, 0xC02A5874);
        } else if (hover) {
            graphics.fill(contentX + 7, y, contentX + contentW - 7, y + 20, 0x7A1B2A3C);
        }
        // Zebra striping is drawn only on rows that are neither selected nor hovered. This keeps
        // those highlights from being blended with the stripe.
        if (index % 2 == 0 && !sel && !hover) {
            graphics.fill(contentX + 7, y, contentX + contentW - 7, y + 20, 0x33192332);
        }

        int base = contentX + 12;
        graphics.drawString(font, "#" + row.getInt("rank"), base, y + 6, 0xFF9AAABD, false);
        String directoryGuild = row.getString("name");
        // The country is appended only when it is non-blank, so a guild without one shows no
        // trailing separator.
        if (!row.getString("country").isBlank()) {
            directoryGuild += "  •  " + row.getString("country");
        }
        graphics.drawString(font, fitTextToWidth(directoryGuild, Math.max(20, col(390) - col(48) - 6)), base + col(48), y + 6, 0xFFE9F5FF, false);
        graphics.drawString(font, Integer.toString(row.getInt("level")), base + col(390), y + 6, 0xFF69E39A, false);
        graphics.drawString(font, count(row.getInt("hunters")), base + col(445), y + 6, 0xFFE9F5FF, false);
        graphics.drawString(font, fitTextToWidth(row.getString("need") + " " + row.getInt("urgency") + "%", Math.max(18, col(585) - col(505) - 6)), base + col(505), y + 6, 0xFF57C7FF, false);
        boolean affiliated = snapshot.getCompound("player").getBoolean("affiliated");
        // Affiliated players see acquisition state. Others see score/required, coloured by the
        // "likely" flag.
        String app = affiliated ? row.getBoolean("acquisitionOpen") ? "ACQ OPEN" : "VIEW"
                : row.getInt("score") + " / " + row.getInt("required");
        int appColor = affiliated ? row.getBoolean("acquisitionOpen") ? 0xFFFFD36A : 0xFF9AAABD
                : row.getBoolean("likely") ? 0xFF69E39A : 0xFFFF6B7A;
        graphics.drawString(font, fitTextToWidth(app, Math.max(18, contentW - 24 - col(585))), base + col(585), y + 6, appColor, false);
    }
}
