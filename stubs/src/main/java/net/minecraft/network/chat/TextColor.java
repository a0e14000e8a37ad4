// Stand-in for Minecraft's chat text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format != null && format.isColor() ? new TextColor(format.getColor()) : null;
    }

    public int getValue() { return value; }

    @Override
    public boolean equals(Object other) { return other instanceof TextColor color && color.value == value; }

    @Override
    public int hashCode() { return value; }

    /**
     * Always hex here, while Minecraft gives a named colour's name, such as red.
     */
    @Override
    public String toString() { return String.format("#%06X", value); }
}
