package com.welrebex.huntersociety.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class HunterSocietyHubScreen extends Screen {
    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private int scroll = 0;
    private String shopMode = "official";

    private String marketInfoItemId = "";
    private String shopCategory = "ALL";

    private void renderEmergency(GuiGraphics graphics, int mx, int my) {
        var font = Minecraft.getInstance().font;
        CompoundTag data = view();
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        int gap = 7;
        // Three cards share the row with two gaps between them. For example, a width of 400 gives
        // (400 − 14) / 3 = 128 per card, and narrower widths are held at 82.
        int cardW = Math.max(82, (w - gap * 2) / 3);
        String source = data.getBoolean("hasGuild") ? data.getString("guildName") : "Hunter Network";
        statCard(graphics, x, y, cardW, 48, "DETECTED THREAT", data.getString("threatLabel") + "-Rank", "Automatic live assessment");
        statCard(graphics, x + cardW + gap, y, cardW, 48, "RESPONSE SOURCE", source, data.getBoolean("hasGuild") ? "Your guild is checked first" : "External responder network");
        // The last card takes whatever width the first two leave, so rounding in cardW doesn't
        // leave a ragged right edge.
        statCard(graphics, x + (cardW + gap) * 2, y, Math.max(82, w - cardW * 2 - gap * 2), 48, "EXTERNAL S-RANK", money(data.getLong("sRankFee")), "Free when emergency requires S");

        y += 58;
        // The right panel takes about 37% of the width, but never less than 205 pixels. The left
        // panel then gets the rest, with a minimum of 250, so on narrow screens the two minimums
        // can together exceed the available width.
        int rightW = Math.max(205, (int) Math.round(w * 0.37));
        int leftW = Math.max(250, w - rightW - gap);
        // The box height stretches to the bottom of the panel, minus the 51-pixel footer area, but
        // never drops below 155.
        int boxH = Math.max(155, panelY + panelH - 51 - y);
        String teamBox = data.getBoolean("guildMaster") ? "YOUR GUILD RESPONSE TEAMS" : "REQUEST SUPPORT";
        sectionBox(graphics, x, y, leftW, boxH, teamBox);
        int ly = y + 30;
        if (data.getBoolean("guildMaster")) {
            graphics.drawString(font, fitTextToWidth("As Guild Master, you choose the team. No intervention fee — the risk is yours.", leftW - 24), x + 12, ly, 0xFF9AAABD, false);
            ly += 20;
            ListTag teams = data.getList("teams", 10);
            int rowH = 34;
            // At least one row is always reserved, even when the box is too short for a full row,
            // so the loop and scrollbar never work with zero visible rows.
            int visible = Math.max(1, (y + boxH - 10 - ly) / rowH);
            // The shared scroll offset is clamped per list, so a value carried over from a longer
            // list can't skip past the last full page. With 7 teams and 4 visible, the start stays
            // between 0 and 3. An empty list always starts at 0.
            int start = clamp(scroll, 0, Math.max(0, teams.size() - visible));
            // Both bounds are checked because the last page may hold fewer entries than there are
            // visible slots.
            for (int i = 0; i < visible && start + i < teams.size(); i++) {
                CompoundTag team = teams.getCompound(start + i);
                int by = ly + i * rowH;
                graphics.fill(x + 10, by, x + leftW - 10, by + rowH - 3, i % 2 == 0 ? 0x59132131 : 0x43101B28);
                graphics.drawString(font, fitTextToWidth(team.getString("name"), Math.max(80, leftW - 240)), x + 18, by + 5, 0xFFE9F5FF, false);
                graphics.drawString(font, team.getString("rankLabel") + " • " + team.getInt("members") + " Hunters • " + count(team.getLong("power")) + " power", x + 18, by + 18, team.getBoolean("available") ? 0xFF9AAABD : 0xFFFF6B7A, false);
                drawButton(graphics, x + leftW - 86, by + 6, 66, 20, team.getBoolean("available") ? "Deploy" : "Busy", mx, my, team.getBoolean("available"));
            }
            drawListScrollbar(graphics, x + leftW - 2, ly, Math.max(20, visible * rowH - 4), teams.size(), visible, start);
        } else {
            drawWrappedText(graphics, "Choose the minimum reinforcement rank you want.", x + 12, ly, leftW - 24, 0xFF9AAABD, 2, 11);
            drawWrappedText(graphics, "Your guild responds first; partners and the network are fallback responders.", x + 12, ly + 24, leftW - 24, 0xFF9AAABD, 2, 11);
            ly += 53;
            String[] ranks = {"E", "D", "C", "B", "A", "S"};
            int bg = 6;
            int bw = Math.max(54, (leftW - 24 - bg * 2) / 3);
            for (int i = 0; i < ranks.length; i++) {
                // The six rank buttons are laid out three per row: i % 3 picks the column and i /
                // 3 picks the row, so E, D and C sit on top and B, A and S below.
                int bx = x + 12 + (i % 3) * (bw + bg);
                int by = ly + (i / 3) * 31;
                drawButton(graphics, bx, by, bw, 24, ranks[i] + "-Rank", mx, my, true);
            }
            drawWrappedText(graphics, "* External S-Rank support costs " + money(data.getLong("sRankFee")) + ". Your own guild is not charged.", x + 12, ly + 69, leftW - 24, 0xFFFFD36A, 2, 11);
        }

        int rx = x + leftW + gap;
        sectionBox(graphics, rx, y, rightW, boxH, "EMERGENCY");
        int ey = y + 32;
        graphics.drawString(font, HunterSocietyUiText.tr("Automatic threat assessment"), rx + 12, ey, 0xFF57C7FF, false);
        ey += 18;
        graphics.drawString(font, HunterSocietyUiText.tr("Detected danger"), rx + 12, ey, 0xFF9AAABD, false);
        String rightTag = data.getString("threatLabel") + "-RANK";
        graphics.drawString(font, rightTag, rx + rightW - 12 - font.width(rightTag), ey, 0xFFFF6B7A, false);
        ey += 25;
        drawWrappedText(graphics, "SLHS checks nearby mobs, Gates, real Dungeon Breaks and Dungeon Expansion threats.", rx + 12, ey, rightW - 24, 0xFF9AAABD, 3, 11);
        ey += 42;
        drawButton(graphics, rx + 12, ey, rightW - 24, 28, "EMERGENCY REQUEST", mx, my, true);
        ey += 38;
        drawWrappedText(graphics, "The system chooses the required response rank. If S-Rank is genuinely required, no S-Rank fee is charged.", rx + 12, ey, rightW - 24, 0xFF69E39A, 3, 11);
        ListTag recent = data.getList("recent", 10);
        if (!recent.isEmpty()) {
            // Up to three recent responses fit only in a tall box, 245 pixels or more. Shorter
            // boxes show one entry, along with its guild and team line.
            int rows = boxH >= 245 ? Math.min(3, recent.size()) : 1;
            int hy = y + boxH - (22 + rows * 18);
            // If the history block would overlap the explanation text above it, it falls back to a
            // single entry pinned near the bottom of the box.
            if (hy < ey + 34) {
                rows = 1;
                hy = y + boxH - 40;
            }
            graphics.drawString(font, "RECENT RESPONSES", rx + 12, hy, 0xFF57C7FF, false);
            for (int i = 0; i < rows; i++) {
                CompoundTag item = recent.getCompound(i);
                int by = hy + 13 + i * 18;
                int deaths = item.getInt("deaths");
                int injuries = item.getInt("injuries");
                String status = item.getString("status");
                boolean active = "ACTIVE".equalsIgnoreCase(status);
                // Precedence is active, then deaths, then injuries, then none. An entry with both
                // deaths and injuries reports only the deaths, and the color chosen below follows
                // the same order.
                String result = active ? "in progress" : deaths > 0 ? deaths + " dead" : injuries > 0 ? injuries + " injured" : "no casualties";
                int color = active ? 0xFF57C7FF : deaths > 0 ? 0xFFFF6B7A : injuries > 0 ? 0xFFFFD36A : 0xFF69E39A;
                graphics.drawString(font, fitTextToWidth(status + " • " + item.getString("rank") + " • " + result, rightW - 24), rx + 12, by, color, false);
                // Only the single-row layout has room for the second guild and team line. With
                // three rows, each entry takes 18 pixels, so a 12-pixel second line would run into
                // the next entry.
                if (rows == 1) graphics.drawString(font, fitTextToWidth(item.getString("guild") + " • " + item.getString("team"), rightW - 24), rx + 12, by + 12, 0xFF9AAABD, false);
            }
        }
    }

    private void renderPartnerships(GuiGraphics graphics, int mx, int my) {
        var font = Minecraft.getInstance().font;
        CompoundTag data = view();
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        if (!data.getBoolean("hasGuild")) {
            sectionBox(graphics, x, y, w, 105, "GUILD PARTNERSHIPS");
            graphics.drawString(font, "You need a guild before you can form inter-guild partnerships.", x + 12, y + 37, 0xFF9AAABD, false);
            graphics.drawString(font, "Independent Rankers still use the Emergency network for external assistance.", x + 12, y + 54, 0xFF57C7FF, false);
            return;
        }
        ListTag partnerships = data.getList("partnerships", 10);
        // The agreements box grows by 30 pixels per entry from a 55-pixel base, between 112 and
        // 185. That height fits the five entries drawn below. For example, 3 partnerships give 55
        // + 90 = 145.
        int topH = Math.min(185, Math.max(112, 55 + partnerships.size() * 30));
        sectionBox(graphics, x, y, w, topH, "COOPERATION AGREEMENTS");
        if (partnerships.isEmpty()) {
            graphics.drawString(font, "No active or pending partnerships.", x + 12, y + 37, 0xFF9AAABD, false);
        } else {
            int py = y + 29;
            // This list doesn't scroll; only the first five partnerships are drawn, and any extra
            // entries are not shown here.
            int shown = Math.min(5, partnerships.size());
            for (int i = 0; i < shown; i++) {
                CompoundTag partnership = partnerships.getCompound(i);
                graphics.fill(x + 10, py, x + w - 10, py + 26, i % 2 == 0 ? 0x59132131 : 0x43101B28);
                graphics.drawString(font, fitTextToWidth(partnership.getString("otherGuild"), Math.max(100, w - 330)), x + 18, py + 5, 0xFFE9F5FF, false);
                String state = partnership.getString("status") + " • Trust " + partnership.getInt("relation") + "/100";
                graphics.drawString(font, state, x + 18, py + 16, partnership.getString("status").equals("ACTIVE") ? 0xFF69E39A : 0xFFFFD36A, false);
                // Accept and Decline take priority over End for incoming proposals, and only the
                // Guild Master sees any action buttons.
                if (data.getBoolean("guildMaster") && partnership.getBoolean("incoming")) {
                    drawButton(graphics, x + w - 148, py + 3, 62, 20, "Accept", mx, my, true);
                    drawGhostButton(graphics, x + w - 80, py + 3, 62, 20, "Decline", mx, my, true);
                } else if (data.getBoolean("guildMaster") && partnership.getString("status").equals("ACTIVE")) {
                    drawGhostButton(graphics, x + w - 80, py + 3, 62, 20, "End", mx, my, true);
                }
                py += 30;
            }
        }
        y += topH + 7;
        int bottomH = Math.max(105, panelY + panelH - 49 - y);
        sectionBox(graphics, x, y, w, bottomH, "PARTNERSHIP NETWORK");
        // Non-masters see the network box with an explanation in place of the candidate list, so
        // the bottom layout keeps the same shape.
        if (!data.getBoolean("guildMaster")) {
            graphics.drawString(font, "Only the Guild Master can send, accept or end cooperation agreements.", x + 12, y + 37, 0xFF9AAABD, false);
            return;
        }
        ListTag candidates = data.getList("candidates", 10);
        if (candidates.isEmpty()) {
            graphics.drawString(font, "No new partnership candidates are currently available.", x + 12, y + 37, 0xFF9AAABD, false);
            return;
        }
        int lt = y + 29;
        int rowH = 31;
        int visible = Math.max(1, (y + bottomH - 10 - lt) / rowH);
        int start = clamp(scroll, 0, Math.max(0, candidates.size() - visible));
        for (int i = 0; i < visible && start + i < candidates.size(); i++) {
            CompoundTag candidate = candidates.getCompound(start + i);
            int by = lt + i * rowH;
            graphics.fill(x + 10, by, x + w - 10, by + rowH - 3, i % 2 == 0 ? 0x59132131 : 0x43101B28);
            graphics.drawString(font, fitTextToWidth(candidate.getString("name"), Math.max(100, w - 260)), x + 18, by + 5, 0xFFE9F5FF, false);
            graphics.drawString(font, "Reputation " + candidate.getInt("reputation") + " • " + candidate.getInt("hunters") + " Hunters", x + 18, by + 17, 0xFF9AAABD, false);
            drawButton(graphics, x + w - 104, by + 5, 84, 20, "Propose", mx, my, true);
        }
        drawListScrollbar(graphics, x + w - 2, lt, Math.max(20, visible * rowH - 4), candidates.size(), visible, start);
    }

    private void renderShop(GuiGraphics graphics, int mx, int my) {
        var font = Minecraft.getInstance().font;
        CompoundTag data = view();
        int x = contentX + 10;
        int y = contentY + 6;
        int w = contentW - 20;
        int gap = 7;
        // Four cards share the row with three gaps between them, at a minimum width of 72 each.
        int cardW = Math.max(72, (w - gap * 3) / 4);
        statCard(graphics, x, y, cardW, 48, "GOLD", money(data.getLong("gold")), "Personal balance");
        statCard(graphics, x + cardW + gap, y, cardW, 48, "OFFICIAL STOCK", Integer.toString(marketStockCount(data.getList("catalog", 10))), "Shared with NPC Hunters");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 48, "HUNTER LISTINGS", Integer.toString(data.getList("npcListings", 10).size()), "Living second-hand market");
        statCard(graphics, x + (cardW + gap) * 3, y, Math.max(72, w - cardW * 3 - gap * 3), 48, "MARKET EARNINGS", money(data.getLong("marketEarnings")), "Your completed sales");

        y += 56;
        int gap2 = 4;
        // Five mode tabs with four 4-pixel gaps between them. The selected tab is highlighted by a
        // fill drawn before its button.
        int bw = Math.max(64, (w - gap2 * 4) / 5);
        String[] modes = {"official", "secondhand", "crystals", "sell", "listings"};
        String[] labels = {"Official Shop", "Hunter Market", "Crystals", "Sell Items", "My Listings"};
        for (int i = 0; i < modes.length; i++) {
            boolean selected = shopMode.equals(modes[i]);
            if (selected) graphics.fill(x + i * (bw + gap2), y, x + i * (bw + gap2) + bw, y + 22, 0x552B86B5);
            drawButton(graphics, x + i * (bw + gap2), y, bw, 22, labels[i], mx, my, true);
        }
        y += 29;
        // An open item-info view takes priority over every mode, so it stays on screen until
        // marketInfoItemId is cleared, whichever tab is selected.
        if (!marketInfoItemId.isBlank()) renderMarketInfo(graphics, mx, my, x, y, w);
        else if ("official".equals(shopMode)) renderShopBuy(graphics, mx, my, x, y, w);
        else if ("secondhand".equals(shopMode)) renderHunterMarket(graphics, mx, my, x, y, w);
        else if ("crystals".equals(shopMode)) renderShopCrystals(graphics, mx, my, x, y, w);
        else if ("sell".equals(shopMode)) renderShopSellItems(graphics, mx, my, x, y, w);
        else renderShopListings(graphics, mx, my, x, y, w);

        String note = data.getString("pricingNote");
        if (!note.isBlank()) graphics.drawString(font, fitTextToWidth(note, Math.max(80, w - 8)), x + 4, panelY + panelH - 43, 0xFF9AAABD, false);
    }

    private void renderShopBuy(GuiGraphics graphics, int mx, int my, int x, int y, int w) {
        var font = Minecraft.getInstance().font;
        String[] categories = {"ALL", "WEAPONS", "ARMOR", "CONSUMABLES"};
        int cg = 4;
        // Category tab width is kept between 66 and 104 pixels, so on wide panels the tabs don't
        // stretch across the whole row.
        int cw = Math.max(66, Math.min(104, (w - cg * 3) / 4));
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            if (shopCategory.equals(category)) graphics.fill(x + i * (cw + cg), y, x + i * (cw + cg) + cw, y + 18, 0x553B8CB5);
            // Category labels are shown in title case, so "WEAPONS" becomes "Weapons", using the
            // root locale to stay independent of the player's locale. "ALL" is special-cased as
            // "All".
            drawGhostButton(graphics, x + i * (cw + cg), y, cw, 18, category.equals("ALL") ? "All" : category.substring(0, 1) + category.substring(1).toLowerCase(Locale.ROOT), mx, my, true);
        }
        y += 24;
        ListTag all = view().getList("catalog", 10);
        List<CompoundTag> visibleItems = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            CompoundTag item = all.getCompound(i);
            // An item is shown when the filter is ALL or its category matches exactly, so an item
            // with a missing or unknown category appears only under ALL.
            if ("ALL".equals(shopCategory) || shopCategory.equals(item.getString("category"))) visibleItems.add(item);
        }
        int rowH = 43;
        int bottom = panelY + panelH - 52;
        int visible = Math.max(1, (bottom - y) / rowH);
        // Scrolling is clamped against the filtered list, not the full catalog, so switching to a
        // smaller category can't leave the view past its end.
        int start = clamp(scroll, 0, Math.max(0, visibleItems.size() - visible));
        for (int i = 0; i < visible && start + i < visibleItems.size(); i++) {
            CompoundTag item = visibleItems.get(start + i);
            int by = y + i * rowH;
            graphics.fill(x, by, x + w, by + rowH - 3, i % 2 == 0 ? 0x6A142131 : 0x4F101B29);
            ItemStack marketIcon = marketItemStack(item);
            renderMarketItemIcon(graphics, font, marketIcon, x + 8, by + 13, mx, my);
            graphics.drawString(font, fitTextToWidth(item.getString("name"), Math.max(80, w - 360)), x + 31, by + 5, 0xFFE9F5FF, false);
            String metaLine = item.getString("rarity") + " • " + item.getString("itemRank") + "-Rank • Demand " + item.getString("demandLabel");
            graphics.drawString(font, fitTextToWidth(metaLine, Math.max(80, w - 360)), x + 31, by + 18, shopRarityColor(item.getString("rarity")), false);
            String stock = item.getInt("stock") > 0 ? "Stock " + item.getInt("stock") + "/" + item.getInt("maxStock") : "OUT OF STOCK";
            graphics.drawString(font, stock + " • " + item.getString("trend"), x + 31, by + 31, item.getInt("stock") > 0 ? 0xFF9AAABD : 0xFFFF6B7A, false);
            graphics.drawString(font, money(item.getLong("price")), x + w - 190, by + 13, 0xFFFFD36A, false);
            drawGhostButton(graphics, x + w - 128, by + 8, 52, 21, "Info", mx, my, true);
            // Buying is enabled only when the item is in stock and the view data marks it as
            // affordable. Out-of-stock rows are labelled "Out" whatever the balance.
            boolean buyEnabled = item.getInt("stock") > 0 && item.getBoolean("affordable");
            drawButton(graphics, x + w - 70, by + 8, 62, 21, item.getInt("stock") > 0 ? "Buy" : "Out", mx, my, buyEnabled);
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), visibleItems.size(), visible, start);
    }

    private void renderHunterMarket(GuiGraphics graphics, int mx, int my, int x, int y, int w) {
        var font = Minecraft.getInstance().font;
        ListTag listings = view().getList("npcListings", 10);
        if (listings.isEmpty()) {
            sectionBox(graphics, x, y, w, 105, "HUNTER MARKET");
            graphics.drawString(font, "No Hunter or Guild equipment is listed right now.", x + 12, y + 36, 0xFF9AAABD, false);
            graphics.drawString(font, "Listings appear as NPC Hunters replace their equipment.", x + 12, y + 53, 0xFF57C7FF, false);
            return;
        }
        int rowH = 48;
        int bottom = panelY + panelH - 52;
        int visible = Math.max(1, (bottom - y) / rowH);
        int start = clamp(scroll, 0, Math.max(0, listings.size() - visible));
        for (int i = 0; i < visible && start + i < listings.size(); i++) {
            CompoundTag listing = listings.getCompound(start + i);
            int by = y + i * rowH;
            graphics.fill(x, by, x + w, by + rowH - 3, i % 2 == 0 ? 0x6A142131 : 0x4F101B29);
            ItemStack marketIcon = marketItemStack(listing);
            if (marketIcon.isDamageableItem()) {
                // Show the listing's condition as item wear on the icon
                int condition = clamp(listing.getInt("condition"), 1, 100);
                // Condition maps linearly to wear: with a max damage of 250 and 40% condition,
                // damage is round(250 × 0.6) = 150. A full 100% gives 0 damage, so the bar shows
                // as new.
                int damage = (int) Math.round(marketIcon.getMaxDamage() * (1D - condition / 100D));
                // The damage value is capped at max damage minus one, so even a very low condition
                // keeps the icon one point short of breaking instead of drawing a broken item.
                // Items with max damage 0 are kept at 0.
                marketIcon.setDamageValue(clamp(damage, 0, Math.max(0, marketIcon.getMaxDamage() - 1)));
            }
            renderMarketItemIcon(graphics, font, marketIcon, x + 8, by + 15, mx, my);
            graphics.drawString(font, fitTextToWidth(listing.getString("name"), Math.max(80, w - 365)), x + 31, by + 5, 0xFFE9F5FF, false);
            // This line shows the raw condition value, while the icon wear above uses it clamped
            // to 1–100.
            graphics.drawString(font, listing.getString("rarity") + " • " + listing.getInt("condition") + "% condition • " + listing.getString("itemRank") + "-Rank", x + 31, by + 18, shopRarityColor(listing.getString("rarity")), false);
            // The guild suffix is appended only when a seller guild is present, so an independent
            // seller has no dangling separator.
            String seller = listing.getString("seller") + (listing.getString("sellerGuild").isBlank() ? "" : " • " + listing.getString("sellerGuild"));
            graphics.drawString(font, fitTextToWidth("Seller: " + seller, Math.max(80, w - 365)), x + 31, by + 31, 0xFF9AAABD, false);
            graphics.drawString(font, money(listing.getLong("price")), x + w - 190, by + 16, 0xFFFFD36A, false);
            drawGhostButton(graphics, x + w - 128, by + 10, 52, 21, "Info", mx, my, true);
            drawButton(graphics, x + w - 70, by + 10, 62, 21, "Buy", mx, my, listing.getBoolean("affordable"));
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), listings.size(), visible, start);
    }

}
