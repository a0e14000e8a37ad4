// Stand-in for Minecraft's key binding: a name, a bound key and a queue of presses that
// consumeClick() takes one at a time. click(key) presses every mapping bound to that key, as the keyboard does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        // The category is dropped here, unlike Minecraft's KeyMapping, which keeps it for
        // getCategory().
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Presses every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.press();
        }
    }

    /** Forgets every queued press. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) mapping.clickCount = 0;
    }

    /** Queues one press. */
    public void press() {
        clickCount++;
    }

    /** Takes one queued press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    /** The bound key's name, e.g. "H". */
    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
