// Stand-in for Minecraft's formatted text line (what Font.split gives): pieces of text, each with its own style.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    List<Piece> pieces();

    static FormattedCharSequence of(List<Piece> pieces) {
        List<Piece> copy = List.copyOf(pieces);
        return () -> copy;
    }

    /** The plain text, without styles. */
    default String getString() {
        StringBuilder text = new StringBuilder();
        for (Piece piece : pieces()) text.append(piece.text());
        return text.toString();
    }

    record Piece(String text, Style style) {
    }
}
