// Stand-in for the host mod's (SLR) Hunter ID screen: the player's name, rank line and level on a card.
package net.solocraft.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.ReturnIDRankProcedure;

public class HunterIDGuiScreen extends Screen {
    private static final int CARD_WIDTH = 176;
    private static final int CARD_HEIGHT = 100;

    private final Player entity;
    private int leftPos;
    private int topPos;

    public HunterIDGuiScreen(Player entity) {
        super(Component.literal("Hunter ID"));
        this.entity = entity;
    }

    @Override
    protected void init() {
        leftPos = (width - CARD_WIDTH) / 2;
        topPos = (height - CARD_HEIGHT) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(leftPos, topPos, leftPos + CARD_WIDTH, topPos + CARD_HEIGHT, 0xFF1E2A3A);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F);
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /** The card's text, drawn relative to the card's corner. */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        double level = entity.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars -> vars.Level).orElse(0.0D);
        graphics.drawString(font, "Name: " + entity.getName().getString(), 8, 10, 0xFFFFFFFF, false);
        graphics.drawString(font, ReturnIDRankProcedure.execute(entity), 8, 26, 0xFFFFFFFF, false);
        graphics.drawString(font, "Level: " + (int) Math.floor(level), 8, 42, 0xFFFFFFFF, false);
    }
}
