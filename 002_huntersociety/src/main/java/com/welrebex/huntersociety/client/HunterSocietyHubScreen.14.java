package com.welrebex.huntersociety.client;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * A client screen that draws the shop and market pages from the compound returned by view().
 * Missing keys read as 0, "" or empty lists, so absent data renders blank rather than failing.
 */
public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private String marketInfoItemId = "";

    private int panelY;
    private int panelH;

    private void renderShopCrystals(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        ListTag crystals = view.getList("crystals", Tag.TAG_COMPOUND);

        // Keep the exchange above the global manual/price footer.
        int footerReserve = view.getString("pricingNote").isBlank() ? 58 : 76;
        // The section never drops below 150 pixels, even if that makes it run into the footer on a
        // short panel. The footer reserve grows from 58 to 76 when a pricing note is present.
        int sectionH = Math.max(150, panelY + panelH - footerReserve - y);
        sectionBox(graphics, x, y, w, sectionH, "MANA CRYSTAL EXCHANGE");
        graphics.drawString(font, "Crystals are sold at SLR's normal real-world conversion value.", x + 12, y + 31, 0xFF9AAABD, false);
        graphics.drawString(font, "Inventory: " + view.getInt("crystalCount") + " crystals • "
                + money(view.getLong("crystalValue")), x + 12, y + 45, 0xFFFFD36A, false);
        drawButton(graphics, x + w - 104, y + 29, 92, 22, "Sell All", mouseX, mouseY, view.getInt("crystalCount") > 0);

        int listY = y + 69;
        int rowH = 30;
        int listBottom = y + sectionH - 14;
        // At least one row height is kept, so visible is never zero when the section is cramped.
        int listH = Math.max(rowH, listBottom - listY);
        int visible = Math.max(1, listH / rowH);
        // Clamping writes back into scroll, so an overshoot from a shrinking list or a resized
        // panel stays corrected for later frames. Example: 12 rows with 5 visible gives a start
        // range of 0..7.
        int start = clamp(scroll, 0, Math.max(0, crystals.size() - visible));
        scroll = start;
        for (int i = 0; i < visible && start + i < crystals.size(); i++) {
            CompoundTag row = crystals.getCompound(start + i);
            int ry = listY + i * rowH;
            graphics.fill(x + 10, ry, x + w - 10, ry + rowH - 3, i % 2 == 0 ? 0x5B152332 : 0x45111C28);
            ItemStack iconStack = marketItemStack(row);
            renderMarketItemIcon(graphics, font, iconStack, x + 16, ry + 7, mouseX, mouseY);
            graphics.drawString(font, row.getString("label") + "-Rank Mana Crystal", x + 39, ry + 5, 0xFFE9F5FF, false);
            graphics.drawString(font, "x" + row.getInt("count") + " • " + money(row.getLong("unitValue"))
                    + " each • " + money(row.getLong("totalValue")), x + 39, ry + 17, 0xFF9AAABD, false);
            drawButton(graphics, x + w - 78, ry + 5, 58, 19, "Sell", mouseX, mouseY, row.getInt("count") > 0);
        }
        drawListScrollbar(graphics, x + w - 2, listY, Math.max(20, visible * rowH - 4), crystals.size(), visible, start);
    }

    private void renderShopSellItems(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        ListTag rows = view().getList("sellableInventory", Tag.TAG_COMPOUND);
        if (rows.isEmpty()) {
            sectionBox(graphics, x, y, w, 96, "YOUR EQUIPMENT");
            graphics.drawString(font, "No eligible Hunter equipment found in your inventory.", x + 12, y + 34, 0xFF9AAABD, false);
            graphics.drawString(font, "Mana Crystals use the dedicated Sell Crystals page.", x + 12, y + 50, 0xFF9AAABD, false);
            return;
        }

        int rowH = 38;
        int bottom = panelY + panelH - 52;
        // The 52 pixels under the list are left for the footer. At least one row is always shown.
        int visible = Math.max(1, (bottom - y) / rowH);
        // Unlike the crystal page, this clamped start is not stored back into scroll.
        int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && start + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(start + i);
            int ry = y + i * rowH;
            graphics.fill(x, ry, x + w, ry + rowH - 3, i % 2 == 0 ? 0x6A142131 : 0x4F101B29);
            ItemStack iconStack = marketItemStack(row);
            renderMarketItemIcon(graphics, font, iconStack, x + 9, ry + 10, mouseX, mouseY);
            // The text width leaves about 282 pixels on the right for the estimate and the List
            // button, but never drops below 80.
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(80, w - 282)), x + 32, ry + 5, 0xFFE9F5FF, false);
            String meta = row.getString("rarity") + " • " + row.getInt("condition") + "% condition"
                    + (row.getBoolean("enchanted") ? " • Enchanted" : "");
            graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 282)), x + 32, ry + 18, shopRarityColor(row.getString("rarity")), false);
            graphics.drawString(font, "Est. " + money(row.getLong("estimatedValue")), x + w - 174, ry + 12, 0xFFFFD36A, false);
            drawButton(graphics, x + w - 70, ry + 7, 62, 21, "List", mouseX, mouseY, true);
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), rows.size(), visible, start);
    }

    private void renderShopListings(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        ListTag rows = view().getList("listings", Tag.TAG_COMPOUND);
        if (rows.isEmpty()) {
            sectionBox(graphics, x, y, w, 105, "MY LISTINGS");
            graphics.drawString(font, "You have no active listings.", x + 12, y + 36, 0xFF9AAABD, false);
            graphics.drawString(font, "List equipment and NPC buyers will submit competing offers.", x + 12, y + 53, 0xFF57C7FF, false);
            return;
        }

        int rowH = 54;
        int bottom = panelY + panelH - 52;
        int visible = Math.max(1, (bottom - y) / rowH);
        int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && start + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(start + i);
            int ry = y + i * rowH;
            graphics.fill(x, ry, x + w, ry + rowH - 4, i % 2 == 0 ? 0x71152232 : 0x55111C29);
            ItemStack iconStack = marketItemStack(row);
            renderMarketItemIcon(graphics, font, iconStack, x + 9, ry + 10, mouseX, mouseY);
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(80, w - 342)), x + 32, ry + 6, 0xFFE9F5FF, false);
            graphics.drawString(font, row.getString("rarity") + " • " + row.getInt("condition") + "% • Est. "
                    + money(row.getLong("estimatedValue")), x + 32, ry + 20, shopRarityColor(row.getString("rarity")), false);

            // Accept and Reject are drawn only when bestOffer is a compound tag. Cancel is drawn
            // on every listing row.
            boolean hasOffer = row.contains("bestOffer", Tag.TAG_COMPOUND);
            if (hasOffer) {
                CompoundTag offer = row.getCompound("bestOffer");
                graphics.drawString(font, fitTextToWidth("Best: " + offer.getString("buyer") + " • "
                        + money(offer.getLong("amount")) + " • " + row.getInt("openOffers") + " offer(s)", Math.max(90, w - 285)),
                        x + 32, ry + 35, 0xFF69E39A, false);
                drawButton(graphics, x + w - 214, ry + 8, 64, 20, "Accept", mouseX, mouseY, true);
                drawButton(graphics, x + w - 144, ry + 8, 64, 20, "Reject", mouseX, mouseY, true);
            } else {
                graphics.drawString(font, "Waiting for buyer offers...", x + 32, ry + 35, 0xFF9AAABD, false);
            }
            drawGhostButton(graphics, x + w - 74, ry + 31, 66, 17, "Cancel", mouseX, mouseY, true);
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), rows.size(), visible, start);
    }

    private void renderMarketInfo(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        CompoundTag row = findMarketInfoRow(marketInfoItemId);
        // When the selected item no longer appears in the catalog or the NPC listings, the
        // selection is cleared so later frames stop looking it up.
        if (row == null) {
            marketInfoItemId = "";
            return;
        }

        drawGhostButton(graphics, x, y, 62, 19, "Back", mouseX, mouseY, true);
        ItemStack icon = marketItemStack(row);
        renderMarketItemIcon(graphics, font, icon, x + 74, y + 2, mouseX, mouseY);
        graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(80, w - 110)), x + 96, y + 2, 0xFFE9F5FF, false);
        graphics.drawString(font, row.getString("rarity") + " • " + row.getString("itemRank") + "-Rank",
                x + 96, y + 14, shopRarityColor(row.getString("rarity")), false);
        y += 28;

        int gap = 7;
        // Four stat cards share the width with three gaps. The last card takes whatever remains so
        // rounding does not leave a gap on the right. Example: w=320 gives cw=(320-21)/4=74, and
        // the last card is 320-222-21=77.
        int cw = Math.max(70, (w - gap * 3) / 4);
        statCard(graphics, x, y, cw, 45, "CURRENT", money(row.getLong("price")), row.getString("trend"));
        statCard(graphics, x + cw + gap, y, cw, 45, "7D AVG", money(row.getLong("average7")), marketChangeLabel(row.getDouble("change7")));
        statCard(graphics, x + (cw + gap) * 2, y, cw, 45, "DEMAND", row.getString("demandLabel"), "Index " + row.getInt("demand") + "/100");
        statCard(graphics, x + (cw + gap) * 3, y, Math.max(70, w - cw * 3 - gap * 3), 45, "7D VOLUME", Integer.toString(row.getInt("volume7")), "Recorded sales");
        y += 54;

        // Chart always keeps the standard minimum height and grows only when more room exists.
        CompoundTag currentView = view();
        int footerReserve = currentView.getString("pricingNote").isBlank() ? 58 : 76;
        // The info block below the chart needs an extra line when restockIn is present.
        int infoH = row.contains("restockIn") ? 44 : 30;
        int availableForGraph = panelY + panelH - footerReserve - y - infoH - 7;
        // The graph height is held between 100 and 155. The floor wins over the space left, so the
        // chart can overlap the footer on short panels.
        int graphH = Math.max(100, Math.min(155, availableForGraph));
        sectionBox(graphics, x, y, w, graphH, "PRICE HISTORY — LAST 30 SOCIETY DAYS");
        renderMarketPriceGraph(graphics, row.getList("history", Tag.TAG_COMPOUND),
                x + 12, y + 29, w - 24, graphH - 43, mouseX, mouseY);
        y += graphH + 7;

        String stockText = row.contains("stock") ? row.getInt("stock") + "/" + row.getInt("maxStock") : "Second-hand only";
        graphics.drawString(font, fitTextToWidth("Official stock: " + stockText + "  •  Second-hand listings: "
                + row.getInt("secondHandSupply"), Math.max(80, w - 16)), x + 8, y + 3, 0xFF9AAABD, false);
        if (row.getLong("lowestListing") > 0) {
            graphics.drawString(font, "Lowest second-hand: " + money(row.getLong("lowestListing")),
                    x + 8, y + 17, 0xFF69E39A, false);
        }
        if (row.contains("restockIn")) {
            graphics.drawString(font, "Estimated restock: ~" + row.getLong("restockIn") + " day(s)",
                    x + 8, y + 31, 0xFF57C7FF, false);
        }
    }

    private void renderMarketPriceGraph(GuiGraphics graphics, ListTag history, int x, int y, int w, int h,
                                        int mouseX, int mouseY) {
        graphics.fill(x, y, x + w, y + h, 0x48101927);
        graphics.fill(x, y + h - 1, x + w, y + h, 0x663B5A72);
        graphics.fill(x, y, x + 1, y + h, 0x663B5A72);
        // Three horizontal guide lines.
        for (int i = 1; i <= 3; i++) {
            // The lines sit at quarters of the height. Example: h=112 puts them at offsets 28, 56
            // and 83.
            int gy = y + (int) Math.round(i * (h - 1) / 4.0D);
            graphics.fill(x + 1, gy, x + w, gy + 1, 0x2C3B5A72);
        }
        // Frame and guides are drawn first, so short or missing history still shows an empty
        // chart.
        if (history == null || history.size() < 2 || w < 12 || h < 20) return;

        // Only the last 30 entries are plotted, matching the section title.
        int start = Math.max(0, history.size() - 30);
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = start; i < history.size(); i++) {
            long price = history.getCompound(i).getLong("price");
            min = Math.min(min, price);
            max = Math.max(max, price);
        }
        if (min == Long.MAX_VALUE) return;
        // A flat series would divide by zero below, so the range is widened to 1 and every point
        // lands on the bottom line.
        if (max <= min) max = min + 1L;

        int points = history.size() - start;
        int[] pointX = new int[points];
        int[] pointY = new int[points];
        for (int i = 0; i < points; i++) {
            long price = history.getCompound(start + i).getLong("price");
            // Points spread evenly so the first is at the left edge and the last at x+w-1.
            int px = x + (points <= 1 ? 0 : (int) Math.round(i * (w - 1) / (double) (points - 1)));
            // Price is mapped from min..max onto h-4 pixels, with the highest price at the top.
            // Example: h=100, min=0, max=200, price=100 gives py=y+98-48=y+50.
            int py = y + h - 2 - (int) Math.round((price - min) * (h - 4) / (double) (max - min));
            pointX[i] = px;
            pointY[i] = clamp(py, y + 1, y + h - 2);
        }

        // Draw a soft wide under-layer, then the main line on top.
        for (int i = 1; i < points; i++) drawMarketLine(graphics, pointX[i - 1], pointY[i - 1], pointX[i], pointY[i], 0x663ABEFF, 3);
        for (int i = 1; i < points; i++) drawMarketLine(graphics, pointX[i - 1], pointY[i - 1], pointX[i], pointY[i], 0xFF57C7FF, 2);
        for (int i = 0; i < points; i++) {
            graphics.fill(pointX[i] - 2, pointY[i] - 2, pointX[i] + 3, pointY[i] + 3, 0xAA183247);
            graphics.fill(pointX[i] - 1, pointY[i] - 1, pointX[i] + 2, pointY[i] + 2, 0xFF57C7FF);
        }

        // Hover snaps to the point nearest by x only. On a tie, the earlier point wins.
        int hovered = -1;
        if (inside(mouseX, mouseY, x, y, w, h)) {
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < points; i++) {
                int dist = Math.abs(mouseX - pointX[i]);
                if (dist < bestDistance) {
                    bestDistance = dist;
                    hovered = i;
                }
            }
        }
        if (hovered >= 0) {
            int px = pointX[hovered];
            int py = pointY[hovered];
            graphics.fill(px, y + 1, px + 1, y + h - 1, 0x44A9E5FF);
            graphics.fill(px - 2, py - 2, px + 3, py + 3, 0xFFFFFFFF);
            CompoundTag hoveredRow = history.getCompound(start + hovered);
            String label = "Day " + hoveredRow.getLong("cycle") + " • " + money(hoveredRow.getLong("price"));
            drawHoverLabel(graphics, Minecraft.getInstance().font, label, mouseX + 8, mouseY - 16, x, y, w, h);
        }
        Font font = Minecraft.getInstance().font;
        // The axis labels show the adjusted max, which is min+1 for a flat series.
        graphics.drawString(font, money(max), x + 4, y + 3, 0xFF9AAABD, false);
        graphics.drawString(font, money(min), x + 4, y + h - 11, 0xFF9AAABD, false);
    }

    private void drawMarketLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, int thickness) {
        // One step per pixel along the longer axis leaves no gaps. Identical end points still draw
        // one square.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        // The square side is 2*half+1, so thickness 2 and 3 both give 3 pixels. Thickness 0 or 1
        // gives 1 pixel.
        int half = Math.max(0, thickness / 2);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            int px = (int) Math.round(x1 + (x2 - x1) * t);
            int py = (int) Math.round(y1 + (y2 - y1) * t);
            graphics.fill(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    private CompoundTag findMarketInfoRow(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        ListTag catalog = view().getList("catalog", Tag.TAG_COMPOUND);
        for (int i = 0; i < catalog.size(); i++) {
            CompoundTag row = catalog.getCompound(i);
            // Catalog rows match on either itemId or id, ignoring case. The first match wins, and
            // catalog rows take priority over NPC listings.
            if (itemId.equalsIgnoreCase(row.getString("itemId")) || itemId.equalsIgnoreCase(row.getString("id"))) {
                return row;
            }
        }
        ListTag listings = view().getList("npcListings", Tag.TAG_COMPOUND);
        for (int i = 0; i < listings.size(); i++) {
            CompoundTag row = listings.getCompound(i);
            if (itemId.equalsIgnoreCase(row.getString("itemId"))) return row;
        }
        return null;
    }

    private static int marketStockCount(ListTag catalog) {
        int total = 0;
        if (catalog == null) return 0;
        // Negative stock values are counted as zero, so a bad entry cannot lower the total.
        for (int i = 0; i < catalog.size(); i++) total += Math.max(0, catalog.getCompound(i).getInt("stock"));
        return total;
    }

    private static String marketChangeLabel(double change) {
        // Changes within ±0.05 count as stable. The value is treated as a percentage already and
        // is not multiplied by 100. Locale.ROOT keeps a dot as the decimal separator.
        if (change > 0.05D) return String.format(Locale.ROOT, "+%.1f%% / 7d", change);
        if (change < -0.05D) return String.format(Locale.ROOT, "%.1f%% / 7d", change);
        return "Stable / 7d";
    }
}
