// Stand-in for Minecraft's GUI screen: a title, the GUI size it is opened at (init), widgets drawn after the
// screen and given mouse and key input, Escape closing it, and a dark default background.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Opens the screen at a GUI size: the widgets are dropped and init() adds them again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    /** Called when the screen stops being the open one. */
    public void removed() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /** The first widget that takes the click gets the focus; the others lose it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : children) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                for (AbstractWidget other : children) other.setFocused(other == widget);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : children) {
            if (widget.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        for (AbstractWidget widget : children) {
            if (widget.isFocused() && widget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : children) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widgets. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes the screen here. Minecraft first asks shouldCloseOnEsc, and it also
        // moves focus with Tab.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        for (AbstractWidget widget : children) {
            if (widget.isFocused() && widget.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        for (AbstractWidget widget : children) {
            if (widget.isFocused() && widget.charTyped(codePoint, modifiers)) return true;
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
