// Stand-in for Brigadier's integer argument with inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readNumber();
        if (text.isEmpty()) throw reader.error("Expected integer");
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error("Invalid integer '" + text + "'");
        }
        reader.setCursor(start);
        if (value < minimum) throw reader.error("Integer must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw reader.error("Integer must not be more than " + maximum + ", found " + value);
        reader.setCursor(start + text.length());
        return value;
    }
}
