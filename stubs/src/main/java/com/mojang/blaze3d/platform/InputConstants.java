// Stand-in for Minecraft's input constants: GLFW key codes and the key/button types key mappings bind to.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Makes a new Key on every call, unlike Minecraft, which caches one Key per value.
         */
        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key or mouse button of one type. */
    public record Key(Type type, int value) {
        public Type getType() { return type; }

        public int getValue() { return value; }

        /** The key's name as shown in the controls: the printable character, or a short name. */
        public Component getDisplayName() {
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            if (value >= 33 && value <= 96) return Component.literal(String.valueOf((char) value));
            String name = switch (value) {
                case 32 -> "Space";
                case KEY_ESCAPE -> "Escape";
                case KEY_RETURN -> "Enter";
                case KEY_BACKSPACE -> "Backspace";
                case KEY_DELETE -> "Delete";
                case KEY_RIGHT -> "Right Arrow";
                case KEY_LEFT -> "Left Arrow";
                case KEY_HOME -> "Home";
                case KEY_END -> "End";
                default -> "Key " + value;
            };
            return Component.literal(name);
        }
    }
}
