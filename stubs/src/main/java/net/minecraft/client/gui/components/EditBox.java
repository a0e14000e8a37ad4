// Stand-in for Minecraft's one-line text field: a value with a maximum length, a cursor, a responder told of
// every change, a hint shown while empty, and typing and editing keys while focused.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private boolean bordered = true;
    private Component hint;
    /**
     * This stub has no setter for responder, so it stays null and changes are never reported,
     * unlike Minecraft's EditBox, which has setResponder.
     */
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Sets the text, cut to the maximum length, with the cursor at its end. */
    public void setValue(String text) {
        String next = text == null ? "" : text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        changeValue(next, next.length());
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeValue(value.substring(0, maxLength), Math.min(cursor, maxLength));
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    /** Inserts text at the cursor, dropping control and section-sign characters and what exceeds the maximum length. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= ' ' && c != 127 && c != '\u00a7') allowed.append(c);
        }
        String insert = allowed.toString();
        int room = maxLength - value.length();
        if (insert.length() > room) insert = insert.substring(0, Math.max(0, room));
        changeValue(value.substring(0, cursor) + insert + value.substring(cursor), cursor + insert.length());
    }

    private boolean canConsumeInput() {
        // Minecraft checks a separate editable flag here, but this stub uses active in its place.
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Minecraft also handles Shift selection, Ctrl word jumps, select-all, copy, cut and
        // paste, but this stub handles only these keys and keeps no selection.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) changeValue(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) changeValue(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor before the character under the mouse. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - textX();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), Math.max(0, offset));
        cursor = displayPos + shown.length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int innerWidth = bordered ? width - 8 : width;
        // The shown part starts early enough that the cursor stays inside the box.
        if (cursor < displayPos) displayPos = cursor;
        while (displayPos < cursor && font.width(value.substring(displayPos, cursor)) > innerWidth) displayPos++;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth);
        int textX = textX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null) {
            graphics.drawString(font, hint, textX, textY, 0xFF707070, false);
        } else {
            graphics.drawString(font, shown, textX, textY, active ? 0xFFE0E0E0 : 0xFF707070, false);
        }
        // Minecraft blinks the cursor, but this stub draws it on every frame while focused.
        if (isFocused()) {
            int cursorX = textX + font.width(value.substring(displayPos, cursor));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    private void changeValue(String next, int nextCursor) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = Math.max(0, Math.min(nextCursor, next.length()));
        if (displayPos > value.length()) displayPos = value.length();
        if (changed && responder != null) responder.accept(next);
    }
}
