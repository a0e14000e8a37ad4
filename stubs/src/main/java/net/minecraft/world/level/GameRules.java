// Stand-in for Minecraft's game rules: rules registered once by key, and one value per rule for each server.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /** Registers a rule; the name must be new. */
    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name);
        if (TYPES.containsKey(key)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        TYPES.put(key, type);
        return key;
    }

    /** Every registered rule, in the order of registration. */
    public static synchronized List<Key<?>> keys() {
        return new ArrayList<>(TYPES.keySet());
    }

    /** This server's value of a rule, made from the rule's default the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T getRule(Key<T> key) {
        // Made on first request, so a rule registered after this instance still resolves;
        // Minecraft fills its map at construction and gives null for an unknown key.
        return (T) rules.computeIfAbsent(key, k -> {
            Type<?> type;
            synchronized (GameRules.class) {
                type = TYPES.get(k);
            }
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k.getId());
            return type.createRule();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String getId() { return id; }

        @Override
        public boolean equals(Object other) { return other instanceof Key<?> key && key.id.equals(id); }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) {
            this.constructor = constructor;
        }

        public T createRule() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        /** The value as text, as /gamerule shows it. */
        public abstract String serialize();

        /** Sets the value from /gamerule's text; false, leaving it unchanged, when the text is no value of this rule. */
        public abstract boolean setFromText(String text, MinecraftServer server);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        /** The rule type of a boolean rule with the given default. */
        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(type -> new BooleanValue(type, defaultValue));
        }

        public boolean get() { return value; }

        public void set(boolean value, MinecraftServer server) {
            // The server is ignored; Minecraft's set also runs the rule's change callback with the
            // server.
            this.value = value;
        }

        @Override
        public String serialize() { return Boolean.toString(value); }

        @Override
        public boolean setFromText(String text, MinecraftServer server) {
            if (!text.equals("true") && !text.equals("false")) return false;
            set(Boolean.parseBoolean(text), server);
            return true;
        }
    }
}
