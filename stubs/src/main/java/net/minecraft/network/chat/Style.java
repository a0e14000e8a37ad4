// Stand-in for Minecraft's immutable chat style (colour, bold, click action, insertion).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, null, null);

    private final TextColor color;
    private final boolean bold;
    private final ClickEvent clickEvent;
    private final String insertion;

    private Style(TextColor color, boolean bold, ClickEvent clickEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public String getInsertion() { return insertion; }
    public boolean isEmpty() { return equals(EMPTY); }

    public Style withColor(TextColor value) { return new Style(value, bold, clickEvent, insertion); }
    public Style withColor(ChatFormatting format) { return withColor(TextColor.fromLegacyFormat(format)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    /**
     * Null means false here, while Minecraft keeps null as unset, so a parent's bold shows
     * through.
     */
    public Style withBold(Boolean value) { return new Style(color, value != null && value, clickEvent, insertion); }
    public Style withClickEvent(ClickEvent value) { return new Style(color, bold, value, insertion); }
    public Style withInsertion(String value) { return new Style(color, bold, clickEvent, value); }

    /** Applies a colour, or switches on bold (the mod writes no other format); RESET gives the empty style. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format.isColor()) return withColor(format);
        return format == ChatFormatting.BOLD ? withBold(true) : this;
    }

    @Override
    public boolean equals(Object other) {
        // Click events compare by identity here, while Minecraft compares them with equals.
        return other instanceof Style style && java.util.Objects.equals(style.color, color) && style.bold == bold
                && style.clickEvent == clickEvent
                && java.util.Objects.equals(style.insertion, insertion);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, insertion); }
}
