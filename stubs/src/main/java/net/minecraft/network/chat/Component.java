// Stand-in for Minecraft's chat component: literal or translatable text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text, with translatable keys resolved through the loaded language files. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without its siblings. */
    String getContentsString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.ofTranslatable(key, fallback, args);
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }
}
