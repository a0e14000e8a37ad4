// Stand-in for Minecraft's immutable chat style (colour, bold and friends, click action, insertion).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false, null, null);

    private final TextColor color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;
    private final ClickEvent clickEvent;
    private final String insertion;

    private Style(TextColor color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
                  boolean obfuscated, ClickEvent clickEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public boolean isUnderlined() { return underlined; }
    public boolean isStrikethrough() { return strikethrough; }
    public boolean isObfuscated() { return obfuscated; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public String getInsertion() { return insertion; }
    public boolean isEmpty() { return equals(EMPTY); }

    public Style withColor(TextColor value) { return new Style(value, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion); }
    public Style withColor(ChatFormatting format) { return withColor(TextColor.fromLegacyFormat(format)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean value) { return new Style(color, value != null && value, italic, underlined, strikethrough, obfuscated, clickEvent, insertion); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value != null && value, underlined, strikethrough, obfuscated, clickEvent, insertion); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value != null && value, strikethrough, obfuscated, clickEvent, insertion); }
    public Style withClickEvent(ClickEvent value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, insertion); }
    public Style withInsertion(String value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value); }

    /** Applies a colour, or switches on a format; RESET gives the empty style. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format.isColor()) return withColor(format);
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, insertion);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, insertion);
            default -> this;
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && java.util.Objects.equals(style.color, color) && style.bold == bold
                && style.italic == italic && style.underlined == underlined && style.strikethrough == strikethrough
                && style.obfuscated == obfuscated && style.clickEvent == clickEvent
                && java.util.Objects.equals(style.insertion, insertion);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, insertion); }
}
