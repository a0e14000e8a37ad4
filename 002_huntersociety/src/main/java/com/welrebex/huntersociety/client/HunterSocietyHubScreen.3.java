package com.welrebex.huntersociety.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Client hub screen drawn from a server-sent CompoundTag snapshot; every field is read by key, so
 * a missing key falls back to the tag's default (0, false, empty string or empty compound) rather
 * than failing.
 */
public final class HunterSocietyHubScreen extends Screen {
    private CompoundTag snapshot;
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";

    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private void renderOverview(GuiGraphics graphics, int mouseX, int mouseY) {
        // Guild masters get a separate overview, so nothing below this point runs in that mode.
        if (hubMode().equals("GUILD_MASTER")) {
            renderMasterOverview(graphics, mouseX, mouseY);
            return;
        }
        Font font = Minecraft.getInstance().font;
        CompoundTag player = snapshot.getCompound("player");
        CompoundTag view = view();

        int x = contentX + 10;
        int y = contentY + 14;
        int gap = 8;
        // Three equal cards with two gaps between them; with contentW 320 each card is (320 - 20 -
        // 16) / 3 = 94 pixels, and integer division leaves any remainder unused on the right.
        int cardW = (contentW - 20 - gap * 2) / 3;

        statCard(graphics, x, y, cardW, 55, "WORLD GUILDS", count(view.getInt("totalGuilds")), "Top 50 global ranking");
        statCard(graphics, x + cardW + gap, y, cardW, 55, "FREE AGENTS", count(view.getInt("freeAgents")), "Available to sign");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 55, "TRANSFERS", count(view.getLong("transferCompleted")) + " deals", money(view.getLong("transferValue")) + " moved");

        y += 70;
        int innerW = contentW - 20;
        // Narrow content splits evenly; wider content gives the profile box 52% of the width.
        int leftW = innerW < 360 ? Math.max(1, (innerW - 10) / 2) : (int) Math.round(innerW * 0.52D);
        int rightX = x + leftW + 10;
        int rightW = Math.max(1, innerW - leftW - 10);
        // The boxes stretch to the panel bottom minus a 52 pixel margin but never shrink below
        // 126, so on short panels they can extend past the panel edge.
        int boxH = Math.max(126, panelY + panelH - 52 - y);
        sectionBox(graphics, x, y, leftW, boxH, "HUNTER PROFILE");

        int rowY = y + 27;
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Hunter", player.getString("name"));
        rowY += 16;
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Level", Integer.toString(player.getInt("hunterLevel")));
        rowY += 16;
        String rank = player.getString("hunterRank");
        // An empty hunterRank from the snapshot is shown as "Unmeasured" instead of a blank value.
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Rank", rank == null || rank.isBlank() ? "Unmeasured" : rank);
        rowY += 16;
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Available Gold", money(snapshot.getLong("playerGold")));
        rowY += 16;
        // Affiliated players get three guild rows plus a heading; unaffiliated players get two
        // hint lines, so the two branches leave rowY at different heights.
        if (player.getBoolean("affiliated")) {
            rowY += 3;
            graphics.drawString(font, HunterSocietyUiText.tr("GUILD AFFILIATION"), x + 12, rowY, 0xFF57C7FF, false);
            rowY += 16;
            drawKVAt(graphics, x + 12, rowY, leftW - 24, "Guild", player.getString("guildName"));
            rowY += 16;
            drawKVAt(graphics, x + 12, rowY, leftW - 24, "World Rank", "#" + player.getInt("guildRank"));
            rowY += 16;
            drawKVAt(graphics, x + 12, rowY, leftW - 24, "Progress", "Lv." + player.getInt("guildLevel") + " / " + count(player.getInt("guildClears")) + " clears");
        } else {
            rowY += 8;
            graphics.drawString(font, HunterSocietyUiText.tr("§7No guild affiliation."), x + 12, rowY, 0xFF9AAABD, false);
            graphics.drawString(font, HunterSocietyUiText.tr("§7Browse the network or register your own guild."), x + 12, rowY + 14, 0xFF9AAABD, false);
        }

        sectionBox(graphics, rightX, y, rightW, boxH, player.getBoolean("affiliated") ? "GUILD STATUS" : "QUICK ACCESS");
        int qy = y + 28;
        if (player.getBoolean("affiliated")) {
            drawKVAt(graphics, rightX + 12, qy, rightW - 24, "Members", count(player.getInt("guildHunters")));
            qy += 17;
            drawKVAt(graphics, rightX + 12, qy, rightW - 24, "Role", player.getString("role").replace('_', ' '));
            qy += 17;
            // primaryNeed is optional, so the Priority row only takes space when the view carries
            // it.
            if (view.contains("primaryNeed")) {
                drawKVAt(graphics, rightX + 12, qy, rightW - 24, "Priority", view.getString("primaryNeed") + " " + view.getInt("needUrgency") + "%");
                qy += 17;
            }
            qy += 6;
        } else if (view.getBoolean("pendingGuildInvite")) {
            graphics.drawString(font, HunterSocietyUiText.tr("GUILD INVITATION"), rightX + 12, qy, 0xFF57C7FF, false);
            graphics.drawString(font, fitTextToWidth(view.getString("pendingGuildInviteName"), Math.max(60, rightW - 24)), rightX + 12, qy + 14, 0xFFE9F5FF, false);
            qy += 34;
            // The two invite buttons split the width with a 6 pixel gap, for example rightW 200
            // gives (200 - 30) / 2 = 85 each, and never drop below 46 even if that overflows the
            // box.
            int half = Math.max(46, (rightW - 30) / 2);
            drawButton(graphics, rightX + 12, qy, half, 20, "Accept", mouseX, mouseY, true);
            drawDangerButton(graphics, rightX + 18 + half, qy, half, 20, "Decline", mouseX, mouseY, true);
            qy += 27;
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("§7The Hunter Society network is active"), rightX + 12, qy, 0xFF9AAABD, false);
            graphics.drawString(font, HunterSocietyUiText.tr("§7even before you own a guild."), rightX + 12, qy + 13, 0xFF9AAABD, false);
            qy += 36;
        }

        // qy already includes the height of whichever branch ran above, so these three buttons
        // always sit directly under that branch's content.
        int buttonW = Math.max(72, rightW - 24);
        drawButton(graphics, rightX + 12, qy, buttonW, 20, player.getBoolean("affiliated") ? "My Guild" : "Guild Directory", mouseX, mouseY, true);
        qy += 25;
        drawButton(graphics, rightX + 12, qy, buttonW, 20, "Hunter Profile", mouseX, mouseY, true);
        qy += 25;
        drawButton(graphics, rightX + 12, qy, buttonW, 20, player.getBoolean("affiliated") ? "Guild Raids" : "Rankings", mouseX, mouseY, true);
    }

    private void renderRankerProfile(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag player = snapshot.getCompound("player");
        CompoundTag view = view();

        int x = contentX + 12;
        int y = contentY + 10;
        int innerW = contentW - 24;
        int gap = 8;
        // Four cards with three gaps; the last card takes whatever width remains so the row fills
        // innerW even after integer rounding.
        int cardW = Math.max(58, (innerW - gap * 3) / 4);

        String rank = player.getString("hunterRank");
        if (rank == null || rank.isBlank()) {
            rank = "UNMEASURED";
        }

        statCard(graphics, x, y, cardW, 52, "HUNTER RANK", rank, view.getBoolean("nationalLevel") ? "National-level classification" : "Awakening rank");
        statCard(graphics, x + cardW + gap, y, cardW, 52, "HUNTER WORLD RANK", view.getInt("worldHunterRank") > 0 ? "#" + view.getInt("worldHunterRank") : "UNRANKED", "Global Hunter standing");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 52, "LEVEL", Integer.toString(player.getInt("hunterLevel")), "Personal progression");
        statCard(graphics, x + (cardW + gap) * 3, y, Math.max(58, innerW - cardW * 3 - gap * 3), 52, HunterSocietyUiText.tr("GOLD"), money(snapshot.getLong("playerGold")), HunterSocietyUiText.tr("Available balance"));

        y += 64;
        int bottom = panelY + panelH - 30;
        boolean operator = snapshot.getBoolean("operator");
        int operatorReserve = operator ? 66 : 0;
        // The two section boxes are clamped to 100–165 pixels after reserving 66 pixels for the
        // operator tools, so operators get shorter boxes when the panel is tight.
        int remaining = Math.max(100, Math.min(165, bottom - y - operatorReserve));
        int splitGap = 10;
        int leftW = Math.max(120, (innerW - splitGap) / 2);
        int rightX = x + leftW + splitGap;
        int rightW = Math.max(120, innerW - leftW - splitGap);

        sectionBox(graphics, x, y, leftW, remaining, "IDENTITY");
        // Shorter panels use a 16 pixel row step instead of 18 so the identity and standing rows
        // still fit.
        int step = panelH < 330 ? 16 : 18;
        String role = hubMode().equals("GUILD_MASTER") ? "Guild Master" : player.getBoolean("affiliated") ? "Guild Member" : "Independent Ranker";
        int avatarSize = leftW >= 250 ? 46 : 38;
        int avatarX = x + 14;
        int avatarY = y + 31;
        drawPlayerAvatar(graphics, avatarX, avatarY, avatarSize, hubMode().equals("GUILD_MASTER") ? 0xFFFFD36A : 0xFF57C7FF);
        int identityTextX = avatarX + avatarSize + 12;
        int identityTextW = Math.max(58, x + leftW - 14 - identityTextX);
        int ry = avatarY + 2;
        drawKVAt(graphics, identityTextX, ry, identityTextW, "Hunter", player.getString("name"));
        ry += step;
        drawKVAt(graphics, identityTextX, ry, identityTextW, "Role", role);
        // The rows below the avatar start after the avatar, whatever its size (38 or 46), not
        // after the two text rows beside it.
        ry = avatarY + avatarSize + 9;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Guild", player.getBoolean("affiliated") ? player.getString("guildName") : "Unaffiliated");
        ry += step;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Classification", view.getBoolean("nationalLevel") ? "National Level Hunter" : rank + "-Rank Hunter");
        ry += step;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Contribution", compact(view.getLong("contribution")));

        sectionBox(graphics, rightX, y, rightW, remaining, "STANDING & REPUTATION");
        ry = y + 31;
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Hunter World Rank", view.getInt("worldHunterRank") > 0 ? "#" + view.getInt("worldHunterRank") : "Unranked");
        ry += step;
        // National-level hunters see their recognition rank; everyone else sees the rank, level
        // and world-rank checks needed to qualify.
        if (view.getBoolean("nationalLevel")) {
            String recognition = view.getInt("nationalRecognitionRank") > 0 ? "#" + view.getInt("nationalRecognitionRank") : "Recorded";
            drawKVAt(graphics, rightX + 14, ry, rightW - 28, "National Recognition", recognition);
            ry += step;
        } else {
            // A worldHunterRank of zero or less means unranked.
            String currentWorldRank = view.getInt("worldHunterRank") > 0 ? "#" + view.getInt("worldHunterRank") : "Unranked";
            String eligibility = (view.getBoolean("nationalRankOk") ? "S rank ✓" : "S rank ✕")
                + "  •  Lv." + player.getInt("hunterLevel") + "/" + view.getInt("nationalMinLevel")
                + "  •  " + currentWorldRank + "/Top " + view.getInt("nationalMaxWorldRank");
            drawKVAt(graphics, rightX + 14, ry, rightW - 28, "National Eligibility", eligibility);
            ry += step;
        }
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Public Reputation", view.getInt("publicReputation") + " • " + view.getString("publicReputationTier"));
        ry += step;
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Guild Reputation", Integer.toString(view.getInt("guildReputation")));
        ry += step;
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Power", compact(view.getLong("worldHunterPower")));

        if (operator) {
            int toolsY = y + remaining + 8;
            int toolsH = bottom - toolsY;
            // The operator tools are only drawn when at least 44 pixels remain below the boxes,
            // and the description line needs 56; otherwise only the buttons or nothing appear.
            if (toolsH >= 44) {
                sectionBox(graphics, x, toolsY, innerW, toolsH, "OPERATOR TOOLS");
                if (toolsH >= 56) {
                    graphics.drawString(font, fitTextToWidth("World operator access • self-tests and live SLHS debug editors.", Math.max(70, innerW - 28)), x + 14, toolsY + 28, 0xFF9AAABD, false);
                }
                int buttonGap = 6;
                int bx = x + 14;
                int totalButtonsW = innerW - 28;
                int bw = Math.max(48, (totalButtonsW - buttonGap * 2) / 3);
                // The buttons sit 24 pixels above the tools box bottom but at least 23 below its
                // top, so they clear the section heading.
                int by = toolsY + Math.max(23, toolsH - 24);
                drawButton(graphics, bx, by, bw, 19, "System", mouseX, mouseY, true);
                drawButton(graphics, bx + bw + buttonGap, by, bw, 19, "Guild Debug", mouseX, mouseY, true);
                drawButton(graphics, bx + (bw + buttonGap) * 2, by, Math.max(48, totalButtonsW - bw * 2 - buttonGap * 2), 19, "Hunter Debug", mouseX, mouseY, true);
            }
        }
    }

    private void renderRankerOffers(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        // Tag type 10 is the NBT compound type, so only compound entries of the offers list are
        // read.
        ListTag offers = view.getList("offers", 10);

        int offerH = Math.min(150, Math.max(86, panelH / 2));
        sectionBox(graphics, x, y, w, offerH, "DIRECT GUILD OFFERS");
        int rowsY = y + 28;
        int rowH = 31;
        // At most three 31 pixel rows are shown, leaving 57 pixels of the box for the heading and
        // the action buttons; at least one row is always shown.
        int visible = Math.max(1, Math.min(3, (offerH - 57) / rowH));
        if (offers.isEmpty()) {
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("No direct recruitment offer is waiting for you."), Math.max(40, w - 28)), x + 14, rowsY + 10, 0xFF9AAABD, false);
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Rank, fame and public reputation influence which guilds contact you."), Math.max(40, w - 28)), x + 14, rowsY + 28, 0xFF9AAABD, false);
        }
        int maxScroll = Math.max(0, offers.size() - visible);
        // Scroll is clamped on every frame, so a shrinking offer list can never leave it pointing
        // past the end.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < offers.size(); i++) {
            int index = scroll + i;
            CompoundTag row = offers.getCompound(index);
            int ry = rowsY + i * rowH;
            // A row counts as selected only when the selection kind is ranker_offer, so a matching
            // index from another list does not highlight it.
            boolean sel = selectedKind.equals("ranker_offer") && selected == index;
            // Even and odd rows get slightly different alpha so adjacent offers can be told apart.
            graphics.fill(x + 10, ry, x + w - 10, ry + 27, sel ? 0xB82A5874 : index % 2 == 0 ? 0x33192332 : 0x22192332);
            graphics.drawString(font, fitTextToWidth(row.getString("guild"), Math.max(80, w / 3)), x + 16, ry + 5, 0xFFE9F5FF, false);
            String terms = money(row.getLong("signingBonus")) + " bonus  •  " + money(row.getLong("dailySalary")) + "/day";
            graphics.drawString(font, fitTextToWidth(terms, Math.max(100, w / 2)), x + 16, ry + 16, 0xFF9AAABD, false);
            String interest = row.getInt("interest") + "% interest";
            // An interest of 70% or more is drawn green, anything lower yellow.
            graphics.drawString(font, interest, x + w - 16 - font.width(interest), ry + 6, row.getInt("interest") >= 70 ? 0xFF69E39A : 0xFFFFD36A, false);
        }
        drawListScrollbar(graphics, x + w - 7, rowsY, Math.max(12, visible * rowH - 4), offers.size(), visible, scroll);

        // The bounds check guards against a selection index left over from an earlier, longer
        // offer list.
        if (selectedKind.equals("ranker_offer") && selected >= 0 && selected < offers.size()) {
            CompoundTag chosen = offers.getCompound(selected);
            boolean open = chosen.getBoolean("open");
            int gap = 6;
            int bw = Math.max(70, (w - 28 - gap) / 2);
            int by = y + offerH - 26;
            // An offer can only be accepted while it is open and the player has no guild;
            // declining only needs the offer to be open.
            drawButton(graphics, x + 14, by, bw, 19, "Accept Offer", mouseX, mouseY, open && !view.getBoolean("affiliated"));
            drawButton(graphics, x + 14 + bw + gap, by, Math.max(70, w - 28 - bw - gap), 19, "Decline", mouseX, mouseY, open);
        }

        y += offerH + 8;
        // The history box takes the rest of the panel height with a 12 pixel margin, but at least
        // 72 pixels.
        int historyH = Math.max(72, panelY + panelH - 12 - y);
        sectionBox(graphics, x, y, w, historyH, "APPLICATION HISTORY");
        int ry = y + 29;
        String applicationSummary = HunterSocietyUiText.tr("Accepted") + ": " + count(view.getLong("applicationsAccepted")) + "  •  " + HunterSocietyUiText.tr("Sent") + ": " + count(view.getLong("applicationsSent"));
        drawKVAt(graphics, x + 14, ry, w - 28, "Applications", applicationSummary);
        ry += 18;
        drawKVAt(graphics, x + 14, ry, w - 28, "Rejected", count(view.getLong("applicationsRejected")));
        ry += 18;
        String lastApplicationResult = HunterSocietyUiText.tr(view.getString("lastResult").toUpperCase(Locale.ROOT));
        drawKVAt(graphics, x + 14, ry, w - 28, "Last", view.getString("lastGuild") + " • " + lastApplicationResult);

        // Affiliation is read here from the snapshot player tag, while the Accept Offer button
        // above reads it from the view.
        if (!snapshot.getCompound("player").getBoolean("affiliated")) {
            int bw = Math.min(128, Math.max(88, w - 28));
            drawButton(graphics, x + w - 14 - bw, y + historyH - 27, bw, 20, "Browse Guilds", mouseX, mouseY, true);
        }
    }

}
