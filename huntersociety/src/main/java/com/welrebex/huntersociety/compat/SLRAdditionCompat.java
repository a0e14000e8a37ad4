package com.welrebex.huntersociety.compat;

import net.neoforged.fml.ModList;

/**
 * Compatibility bridge for the SLR Addition add-on, which draws stealthed hunters itself.
 */
public final class SLRAdditionCompat {
    public static final String MOD_ID = "slraddition";

    private SLRAdditionCompat() {}

    /** True only when the add-on is installed, so SLHS leaves stealth rendering to it. */
    public static boolean ownsStealthPresentation() {
        // Asks the mod list on every call; the answer is not cached in this class.
        return ModList.get().isLoaded(MOD_ID);
    }
}
