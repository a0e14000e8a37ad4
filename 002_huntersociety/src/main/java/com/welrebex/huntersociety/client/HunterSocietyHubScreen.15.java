package com.welrebex.huntersociety.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private String shopMode = "official";
    private String marketInfoItemId = "";
    private String shopCategory = "ALL";
    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;

    private boolean clickShop(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 6 + 56;
        int w = contentW - 20;
        int buttonGap = 4;
        int buttonW = Math.max(64, (w - buttonGap * 4) / 5);
        String[] modes = {"official", "secondhand", "crystals", "sell", "listings"};
        for (int i = 0; i < modes.length; i++) {
            // Mode buttons sit above everything else, so they are tested first; switching mode
            // also closes any open item info and resets scroll, because the old scroll index
            // belongs to a different list.
            if (inside(mouseX, mouseY, x + i * (buttonW + buttonGap), y, buttonW, 22)) { shopMode = modes[i]; marketInfoItemId = ""; scroll = 0; return true; }
        }
        y += 29;
        // While an item info view is open, only the back button at the top left reacts. Every
        // other click falls through as unhandled, so row buttons under the info view cannot fire.
        if (!marketInfoItemId.isBlank()) {
            if (inside(mouseX, mouseY, x, y, 62, 19)) { marketInfoItemId = ""; return true; }
            return false;
        }
        if ("official".equals(shopMode)) {
            String[] categories = {"ALL", "WEAPONS", "ARMOR", "CONSUMABLES"};
            int cg = 4;
            // The category width is held between 66 and 104. For example, w = 500 gives (500 - 12)
            // / 4 = 122, which is capped to 104.
            int cw = Math.max(66, Math.min(104, (w - cg * 3) / 4));
            for (int i = 0; i < categories.length; i++) {
                if (inside(mouseX, mouseY, x + i * (cw + cg), y, cw, 18)) { shopCategory = categories[i]; scroll = 0; return true; }
            }
            y += 24;
            var all = view.getList("catalog", 10);
            List<CompoundTag> rows = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                CompoundTag row = all.getCompound(i);
                // Rows are filtered here the same way as when drawn, so the index start + i points
                // to the row the user actually sees under the cursor.
                if ("ALL".equals(shopCategory) || shopCategory.equals(row.getString("category"))) rows.add(row);
            }
            int rowH = 43;
            // At least one row always counts as visible, even when the panel is too short. 52 is
            // the bottom margin kept free below the list.
            int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
            // The scroll value is clamped again on every click, so a stale scroll value left from
            // a longer list cannot index past the end. If rows fit entirely, start is 0.
            int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
            for (int i = 0; i < visible && start + i < rows.size(); i++) {
                CompoundTag row = rows.get(start + i);
                int ry = y + i * rowH;
                // The info button is tested before buy, and its area ends at w - 76, before the
                // buy area starts at w - 70. A click in the 6-pixel gap hits neither.
                if (inside(mouseX, mouseY, x + w - 128, ry + 8, 52, 21)) { marketInfoItemId = row.getString("itemId"); return true; }
                // Buy only fires when the server-sent view reports stock and affordability. A
                // click on a disabled button returns false instead of being swallowed.
                if (inside(mouseX, mouseY, x + w - 70, ry + 8, 62, 21) && row.getInt("stock") > 0 && row.getBoolean("affordable")) {
                    act("BUY_MARKET_ITEM", row.getString("id"), 0, "");
                    return true;
                }
            }
            return false;
        }
        if ("secondhand".equals(shopMode)) {
            var rows = view.getList("npcListings", 10);
            int rowH = 48;
            int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
            int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
            for (int i = 0; i < visible && start + i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(start + i);
                int ry = y + i * rowH;
                if (inside(mouseX, mouseY, x + w - 128, ry + 10, 52, 21)) { marketInfoItemId = row.getString("itemId"); return true; }
                if (inside(mouseX, mouseY, x + w - 70, ry + 10, 62, 21) && row.getBoolean("affordable")) { act("BUY_NPC_MARKET_LISTING", row.getString("id"), 0, ""); return true; }
            }
            return false;
        }
        if ("crystals".equals(shopMode)) {
            var crystals = view.getList("crystals", 10);
            // The sell-all button is checked before the per-rank rows. "ALL" is passed both as the
            // target and as the last argument.
            if (inside(mouseX, mouseY, x + w - 104, y + 29, 92, 22) && view.getInt("crystalCount") > 0) { act("SELL_PERSONAL_CRYSTALS", "ALL", 0, "ALL"); return true; }
            // Crystal rows start 69 pixels below the mode row, leaving room for the summary and
            // the sell-all button above. The bottom margin here is 64 rather than 52.
            int listY = y + 69;
            int rowH = 30;
            int listBottom = panelY + panelH - 64;
            int visible = Math.max(1, (listBottom - listY) / rowH);
            int start = clamp(scroll, 0, Math.max(0, crystals.size() - visible));
            for (int i = 0; i < visible && start + i < crystals.size(); i++) {
                CompoundTag row = crystals.getCompound(start + i);
                int ry = listY + i * rowH;
                if (inside(mouseX, mouseY, x + w - 78, ry + 5, 58, 19) && row.getInt("count") > 0) {
                    // The target is the crystal rank as a decimal string, not a row id.
                    act("SELL_PERSONAL_CRYSTALS", Integer.toString(row.getInt("rank")), 0, "");
                    return true;
                }
            }
            return false;
        }
        if ("sell".equals(shopMode)) {
            var rows = view.getList("sellableInventory", 10);
            int rowH = 38;
            int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
            int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
            for (int i = 0; i < visible && start + i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(start + i);
                int ry = y + i * rowH;
                // Listing sends the inventory slot number taken from the view. It is only as
                // current as the last view the client received.
                if (inside(mouseX, mouseY, x + w - 70, ry + 7, 62, 21)) { act("LIST_PERSONAL_ITEM", Integer.toString(row.getInt("slot")), 0, ""); return true; }
            }
            return false;
        }
        // Any mode not matched above falls through to the player's own listings.
        var rows = view.getList("listings", 10);
        int rowH = 54;
        int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
        int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && start + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(start + i);
            int ry = y + i * rowH;
            // Type 10 is a compound tag. Accept and reject buttons exist only when a best offer is
            // present, and the offer id is passed as the last argument.
            boolean hasOffer = row.contains("bestOffer", 10);
            if (hasOffer) {
                CompoundTag offer = row.getCompound("bestOffer");
                if (inside(mouseX, mouseY, x + w - 214, ry + 8, 64, 20)) { act("ACCEPT_MARKET_OFFER", row.getString("id"), 0, offer.getString("id")); return true; }
                if (inside(mouseX, mouseY, x + w - 144, ry + 8, 64, 20)) { act("REJECT_MARKET_OFFER", row.getString("id"), 0, offer.getString("id")); return true; }
            }
            // Cancel sits on a second line of the row (ry + 31), so it never overlaps the offer
            // buttons on the first line.
            if (inside(mouseX, mouseY, x + w - 74, ry + 31, 66, 17)) { act("CANCEL_MARKET_LISTING", row.getString("id"), 0, ""); return true; }
        }
        return false;
    }

    private static ItemStack marketItemStack(CompoundTag row) {
        if (row == null) return ItemStack.EMPTY;
        String rawId = row.getString("itemId");
        // If itemId is missing or blank, the row's own "id" is used as the item id. This lets
        // catalog-style rows whose id is an item id still get an icon.
        if (rawId == null || rawId.isBlank()) {
            rawId = row.getString("id");
        }
        if (rawId == null || rawId.isBlank()) return ItemStack.EMPTY;
        // tryParse returns null for a malformed id, and the registry check keeps unknown items
        // from resolving to the registry default. Either case gives an empty stack, which draws
        // nothing.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == null) return ItemStack.EMPTY;
            ItemStack stack = new ItemStack(item);
            // Type 3 is int. countInSlot takes precedence over count, and both are raised to at
            // least 1, so a zero or negative count still shows an icon.
            if (row.contains("countInSlot", 3)) stack.setCount(Math.max(1, row.getInt("countInSlot")));
            else if (row.contains("count", 3)) stack.setCount(Math.max(1, row.getInt("count")));
            // Damage is only applied to damageable items and is clamped to 0..maxDamage.
            if (stack.isDamageableItem() && row.contains("damage", 3)) stack.setDamageValue(Math.max(0, Math.min(stack.getMaxDamage(), row.getInt("damage"))));
            return stack;
        }
        return ItemStack.EMPTY;
    }

    private void drawHoverLabel(GuiGraphics graphics, Font font, String text, int preferredX, int preferredY, int minX, int minY, int areaW, int areaH) {
        int bw = font.width(text) + 8;
        int bh = 14;
        // The label is pushed inside the area with a 4-pixel margin. If the text is wider than the
        // area, the upper bound drops below the lower one, and the result depends on clamp's
        // handling of that case.
        int bx = clamp(preferredX, minX + 4, minX + areaW - bw - 4);
        int by = clamp(preferredY, minY + 4, minY + areaH - bh - 4);
        graphics.fill(bx, by, bx + bw, by + bh, 0xE8101822);
        graphics.fill(bx, by, bx + bw, by + 1, 0xFF29415D);
        graphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF29415D);
        graphics.fill(bx, by, bx + 1, by + bh, 0xFF29415D);
        graphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0xFF29415D);
        graphics.drawString(font, text, bx + 4, by + 3, 0xFFE9F5FF, false);
    }

    private void renderMarketItemIcon(GuiGraphics graphics, Font font, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        graphics.renderItem(stack, x, y);
        if (inside(mouseX, mouseY, x, y, 16, 16)) {
            graphics.renderTooltip(font, stack, mouseX, mouseY);
        }
    }

    private static int shopRarityColor(String rarity) {
        // A null or unknown rarity, including "COMMON", uses the default text color. The match
        // ignores case.
        if (rarity == null) return 0xFFE9F5FF;
        return switch (rarity.toUpperCase(Locale.ROOT)) {
            case "UNCOMMON" -> 0xFFFFE16A;
            case "RARE" -> 0xFF65DDEB;
            case "EPIC" -> 0xFFE28CFF;
            default -> 0xFFE9F5FF;
        };
    }

    private void renderFinances(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 12;
        int y = contentY + 18;
        int w = contentW - 24;
        // Without a guild, only the player's own gold is shown, and the method returns before any
        // guild field is read.
        if (!view.getBoolean("hasGuild")) {
            sectionBox(graphics, x, y, w, 90, "FINANCIAL OVERVIEW");
            graphics.drawString(font, HunterSocietyUiText.tr("§7No guild finances available while unaffiliated."), x + 12, y + 32, 0xFF9AAABD, false);
            drawKVAt(graphics, x + 12, y + 54, w - 24, "Your SLR Gold", money(view.getLong("playerGold")));
            return;
        }

        graphics.drawString(font, fitTextToWidth("§b§l" + view.getString("name") + " — " + HunterSocietyUiText.tr("Financial Overview"), Math.max(80, w)), x, y, 0xFF57C7FF, false);
        y += 24;

        int gap = 8;
        int cardW = Math.max(70, (w - gap * 2) / 3);
        statCard(graphics, x, y, cardW, 52, "TREASURY", money(view.getLong("treasury")), "Guild operating funds");
        statCard(graphics, x + cardW + gap, y, cardW, 52, "PAYROLL", money(view.getLong("payroll")), "Daily cost");
        // The third card takes the remaining width, so rounding leftovers from the division land
        // on it rather than leaving a gap on the right.
        statCard(graphics, x + (cardW + gap) * 2, y, Math.max(70, w - cardW * 2 - gap * 2), 52, "ROSTER VALUE", money(view.getLong("rosterValue")), "Market value");
        y += 64;

        // A player-run guild (npcEconomy false) gets a treasury with deposit and withdraw buttons.
        // The other layout below is read-only statistics.
        if (!view.getBoolean("npcEconomy")) {
            int playerBoxH = 118;
            sectionBox(graphics, x, y, w, playerBoxH, "GUILD TREASURY");
            int halfW = Math.max(100, (w - 34) / 2);
            int leftX = x + 12;
            int rightX = x + 22 + halfW;
            int fy = y + 31;
            drawKVAt(graphics, leftX, fy, halfW, "Personal SLR Gold", money(view.getLong("playerGold"))); fy += 18;
            drawKVAt(graphics, leftX, fy, halfW, "Deposits", money(view.getLong("deposits"))); fy += 18;
            drawKVAt(graphics, leftX, fy, halfW, "Crystal sales", money(view.getLong("crystalSales")));

            fy = y + 31;
            int rightKV = Math.max(80, w - (rightX - x) - 12);
            drawKVAt(graphics, rightX, fy, rightKV, "Withdrawals", money(view.getLong("withdrawals"))); fy += 18;
            drawKVAt(graphics, rightX, fy, rightKV, "Market in / out", "+" + money(view.getLong("marketIncome")) + " / -" + money(view.getLong("marketSpent")));
            fy += 18;
            drawKVAt(graphics, rightX, fy, rightKV, "Operations spent", money(view.getLong("operationSpent")));

            int actionY = y + playerBoxH - 28;
            int actionGap = 6;
            int actionW = Math.max(72, (w - 24 - actionGap) / 2);
            int lastW = Math.max(72, w - 24 - actionW - actionGap);
            drawButton(graphics, x + 12, actionY, actionW, 20, "Deposit Gold", mouseX, mouseY, view.getLong("playerGold") > 0);
            // Withdraw is enabled only for the owner and only when the treasury is positive.
            // Deposit needs personal gold above zero.
            drawButton(graphics, x + 12 + actionW + actionGap, actionY, lastW, 20, "Withdraw Gold", mouseX, mouseY, view.getBoolean("owner") && view.getLong("treasury") > 0);

            int opsY = y + playerBoxH + 10;
            // The operations box stretches to the panel bottom but keeps at least 104 pixels, so
            // on short screens it can run past the panel.
            int opsH = Math.max(104, panelY + panelH - 38 - opsY);
            sectionBox(graphics, x, opsY, w, opsH, "RECENT OPERATIONS");
            int colGap = 12;
            int half = Math.max(110, (w - 24 - colGap) / 2);
            leftX = x + 12;
            rightX = leftX + half + colGap;
            int oy = opsY + 31;
            drawKVAt(graphics, leftX, oy, half, "Raids / Mining", count(view.getLong("recentRaids")) + " / " + count(view.getLong("recentMining"))); oy += 20;
            drawKVAt(graphics, leftX, oy, half, "Crystals recovered", count(view.getLong("recentCrystals"))); oy += 20;
            drawKVAt(graphics, leftX, oy, half, "Assisted raids", count(view.getLong("recentAssists")));
            oy = opsY + 31;
            drawKVAt(graphics, rightX, oy, Math.max(80, w - (rightX - x) - 12), "Operation XP", count(view.getLong("recentXp"))); oy += 20;
            drawKVAt(graphics, rightX, oy, Math.max(80, w - (rightX - x) - 12), "Operation rewards", money(view.getLong("recentGold"))); oy += 20;
            drawKVAt(graphics, rightX, oy, Math.max(80, w - (rightX - x) - 12), "Injuries / Deaths", count(view.getLong("recentInjuries")) + " / " + count(view.getLong("recentDeaths")));
            return;
        }

        int columnsGap = 10;
        int leftW = Math.max(120, (w - columnsGap) / 2);
        int rightX = x + leftW + columnsGap;
        int rightW = Math.max(120, w - leftW - columnsGap);
        // Both columns share one height of at least 118, stretched to within 42 pixels of the
        // panel bottom.
        int boxH = Math.max(118, panelY + panelH - 42 - y);
        sectionBox(graphics, x, y, leftW, boxH, "HEALTH & STABILITY");
        sectionBox(graphics, rightX, y, rightW, boxH, "LIFETIME FLOW");

        int ly = y + 31;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Financial health", view.getString("health")); ly += 20;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Guild stability", view.getInt("stability") + "%  (" + view.getString("lifecycle") + ")"); ly += 20;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Members / levels lost", count(view.getLong("membersLost")) + " / " + count(view.getInt("levelsLost"))); ly += 20;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Recruitment spent", money(view.getLong("recruitmentSpent")));

        int ry = y + 31;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Income", money(view.getLong("income"))); ry += 20;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Expenses", money(view.getLong("expenses"))); ry += 20;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Raid in / costs", money(view.getLong("raidIncome")) + " / " + money(view.getLong("raidCosts"))); ry += 20;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Transfer balance", "+" + money(view.getLong("transferIncome")) + " / -" + money(view.getLong("transferSpent")));

        // Summary line is only drawn when it fits inside the boxes
        int recentY = y + Math.max(116, boxH - 51);
        if (recentY + 32 < y + boxH) {
            graphics.drawString(font, HunterSocietyUiText.tr("RECENT OPERATIONS"), x + 12, recentY, 0xFF57C7FF, false);
            String recent = HunterSocietyUiText.tr("Raids") + " " + count(view.getLong("recentRaids"))
                    + "  •  " + HunterSocietyUiText.tr("Mining") + " " + count(view.getLong("recentMining"))
                    + "  •  " + HunterSocietyUiText.tr("Crystals") + " " + count(view.getLong("recentCrystals"))
                    + "  •  " + HunterSocietyUiText.tr("Losses") + " " + count(view.getLong("recentDeaths"));
            graphics.drawString(font, fitTextToWidth(recent, Math.max(80, w - 24)), x + 12, recentY + 16, 0xFF9AAABD, false);
        }
    }

}
