// Stand-in for the host mod's (SLR) guild computer screen: a row of seven tabs (home .. ranking) over a
// 340x220 panel; the ranking tab (index 6) lists the menu's leaderboard rows.
package net.solocraft.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.solocraft.world.inventory.GuildComputerMenu;

public class GuildComputerScreen extends Screen {
    private static final String[] TABS = {"Home", "Roster", "Teams", "Gates", "Storage", "Buffs", "Ranking"};
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 220;
    private static final int TAB_WIDTH = 48;
    private static final int TAB_HEIGHT = 16;

    private final GuildComputerMenu menu;
    private int activeTab;
    private int guiLeft;
    private int guiTop;

    public GuildComputerScreen(GuildComputerMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public GuildComputerMenu getMenu() { return menu; }

    @Override
    protected void init() {
        guiLeft = (width - PANEL_WIDTH) / 2;
        guiTop = (height - PANEL_HEIGHT) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(guiLeft, guiTop, guiLeft + PANEL_WIDTH, guiTop + PANEL_HEIGHT, 0xFF15151F);
        for (int tab = 0; tab < TABS.length; tab++) {
            int x = guiLeft + 2 + tab * TAB_WIDTH;
            graphics.fill(x, guiTop + 2, x + TAB_WIDTH - 2, guiTop + 2 + TAB_HEIGHT, tab == activeTab ? 0xFF3A3A5A : 0xFF25253A);
            graphics.drawString(font, TABS[tab], x + 3, guiTop + 6, 0xFFFFFFFF, false);
        }
        int contentY = guiTop + TAB_HEIGHT + 6;
        if (activeTab == 6) {
            renderLeaderboard(graphics, contentY);
        } else {
            graphics.drawString(font, TABS[activeTab], guiLeft + 12, contentY + 4, 0xFFFFFFFF, false);
        }
    }

    /** Rank, name, level and clears of each row, the player's own guild in yellow. */
    private void renderLeaderboard(GuiGraphics graphics, int contentY) {
        int y = contentY + 4;
        for (int i = 0; i < menu.leaderboard.size(); i++) {
            GuildComputerMenu.LeaderboardEntry entry = menu.leaderboard.get(i);
            int color = entry.isOwnGuild() ? 0xFFE0D060 : 0xFFFFFFFF;
            graphics.drawString(font, "#" + (i + 1), guiLeft + 12, y, color, false);
            graphics.drawString(font, entry.name(), guiLeft + 46, y, color, false);
            graphics.drawString(font, String.valueOf(entry.level()), guiLeft + 260, y, color, false);
            graphics.drawString(font, String.valueOf(entry.clears()), guiLeft + 290, y, color, false);
            y += 16;
        }
    }

    /** A click on a tab opens it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int tab = (int) Math.floor((mouseX - guiLeft - 2) / TAB_WIDTH);
        if (mouseY >= guiTop + 2 && mouseY < guiTop + 2 + TAB_HEIGHT && mouseX >= guiLeft + 2 && tab >= 0 && tab < TABS.length) {
            activeTab = tab;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** The tabs have nothing to scroll; the screen's widgets get the wheel. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
