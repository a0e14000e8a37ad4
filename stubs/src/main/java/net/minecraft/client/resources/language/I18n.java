// Stand-in for Minecraft's client translation helper, reading the language files through net.minecraft.locale.Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    /** The translated text with %s/%n$s filled from args, or the key itself when no file defines it. */
    public static String get(String key, Object... args) {
        return Language.getInstance().format(key, null, args);
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
