// Stand-in for Minecraft's mutable chat component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        // Null gives the text "null" here, while Minecraft's literal fails on null.
        return new MutableComponent(text == null ? "null" : text, null, null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args.clone());
    }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }

    @Override
    public String getContentsString() {
        if (key == null) return literal;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        return Language.getInstance().format(key, fallback, resolved);
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(getContentsString());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style == null ? Style.EMPTY : style;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    /**
     * Replaces the whole style here, while Minecraft merges, keeping any property the given style
     * leaves unset.
     */
    public MutableComponent withStyle(Style other) { return setStyle(other); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style next = style;
        for (ChatFormatting format : formats) next = next.applyFormat(format);
        return setStyle(next);
    }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, fallback, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String toString() { return getString(); }
}
