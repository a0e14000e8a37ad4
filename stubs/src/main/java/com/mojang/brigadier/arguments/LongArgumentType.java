// Stand-in for Brigadier's long argument with inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min, Long.MAX_VALUE);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readNumber();
        if (text.isEmpty()) throw reader.error("Expected long");
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error("Invalid long '" + text + "'");
        }
        reader.setCursor(start);
        if (value < minimum) throw reader.error("Long must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw reader.error("Long must not be more than " + maximum + ", found " + value);
        reader.setCursor(start + text.length());
        return value;
    }
}
