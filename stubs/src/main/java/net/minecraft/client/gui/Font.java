// Stand-in for Minecraft's text renderer, with fixed metrics: every character advances 6 pixels, a space 4,
// one more when bold; lines are 9 pixels high. "§x" formatting codes take no width. GuiGraphics draws the
// characters with a java.awt monospaced font at these positions.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSequence.Piece;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return width(pieces(text));
    }

    public int width(Component text) {
        return width(pieces(text));
    }

    public int width(FormattedCharSequence text) {
        return width(text.pieces());
    }

    /** The longest start of the text that fits in maxWidth; formatting codes are kept and take no width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        Style style = Style.EMPTY;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                style = applyCode(style, text.charAt(i + 1), Style.EMPTY);
                i++;
                continue;
            }
            width += advance(c, style);
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /**
     * Wraps the text into lines no wider than maxWidth, breaking after the last space that fits (or inside a
     * word longer than the line) and at every line feed. Styles carry over to the wrapped lines.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        StringBuilder chars = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        for (Piece piece : pieces(text)) {
            for (int i = 0; i < piece.text().length(); i++) {
                chars.append(piece.text().charAt(i));
                styles.add(piece.style());
            }
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.length()) {
            int width = 0;
            int lastSpace = -1;
            int end = chars.length();
            int next = chars.length() + 1;
            for (int i = start; i < chars.length(); i++) {
                char c = chars.charAt(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (c == ' ') lastSpace = i;
                int advance = advance(c, styles.get(i));
                if (width + advance > maxWidth && i > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = i;
                    }
                    break;
                }
                width += advance;
            }
            lines.add(line(chars, styles, start, end));
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(StringBuilder chars, List<Style> styles, int start, int end) {
        List<Piece> pieces = new ArrayList<>();
        int runStart = start;
        for (int i = start + 1; i <= end; i++) {
            if (i == end || !styles.get(i).equals(styles.get(runStart))) {
                if (i > runStart) pieces.add(new Piece(chars.substring(runStart, i), styles.get(runStart)));
                runStart = i;
            }
        }
        return FormattedCharSequence.of(pieces);
    }

    /** How far a character moves the pen. */
    public int advance(char c, Style style) {
        return (c == ' ' ? 4 : 6) + (style.isBold() ? 1 : 0);
    }

    int width(List<Piece> pieces) {
        int width = 0;
        for (Piece piece : pieces) {
            for (int i = 0; i < piece.text().length(); i++) width += advance(piece.text().charAt(i), piece.style());
        }
        return width;
    }

    /** Splits text with "§x" codes into styled pieces; a colour code clears the formats, "§r" goes back to base. */
    List<Piece> pieces(String text, Style base) {
        List<Piece> pieces = new ArrayList<>();
        Style style = base;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                if (run.length() > 0) pieces.add(new Piece(run.toString(), style));
                run.setLength(0);
                if (i + 1 < text.length()) style = applyCode(style, text.charAt(++i), base);
                continue;
            }
            run.append(c);
        }
        if (run.length() > 0) pieces.add(new Piece(run.toString(), style));
        return pieces;
    }

    List<Piece> pieces(String text) {
        return pieces(text, Style.EMPTY);
    }

    /** The component's text and its siblings', each child inheriting what its own style leaves unset. */
    List<Piece> pieces(Component text) {
        List<Piece> pieces = new ArrayList<>();
        collect(text, Style.EMPTY, pieces);
        return pieces;
    }

    private void collect(Component component, Style parent, List<Piece> out) {
        Style own = component.getStyle();
        TextColor color = own.getColor() != null ? own.getColor() : parent.getColor();
        // Only colour and bold carry over, and a bold parent keeps every child bold; Minecraft
        // inherits every property a child leaves unset and lets a child set bold to false.
        Style style = Style.EMPTY.withColor(color).withBold(own.isBold() || parent.isBold());
        out.addAll(pieces(component.getContentsString(), style));
        for (Component sibling : component.getSiblings()) collect(sibling, style, out);
    }

    private static Style applyCode(Style style, char code, Style base) {
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.getChar() == Character.toLowerCase(code)) {
                if (format == ChatFormatting.RESET) return base;
                return format.isColor() ? Style.EMPTY.withColor(format) : style.applyFormat(format);
            }
        }
        return style;
    }
}
