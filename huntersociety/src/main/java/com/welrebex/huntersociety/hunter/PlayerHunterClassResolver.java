/*
 * Converts a server player's hunter class into Assassin, Mage, Healer, Fighter, Tanker, Ranger or
 * "Unknown". resolve tries sources in order and takes the first that maps to a known name: the
 * registry's current class, then the capability's numeric legacy class, then the raw class id and
 * style strings. Both registry lookups are wrapped so that any throwable falls through to the next
 * source. map does the normalising and keyword matching for every source.
 */
package com.welrebex.huntersociety.hunter;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.hunter.HunterClass;
import net.solocraft.api.hunter.HunterClassRegistry;
import net.solocraft.network.SololevelingModVariables;

public final class PlayerHunterClassResolver {
    private PlayerHunterClassResolver() {}

    public static String resolve(ServerPlayer player) {
        if (player == null) return "Unknown";

        try {
            HunterClass snapshot = HunterClassRegistry.of(player);
            // Unawakened or missing classes skip straight to the capability data.
            if (snapshot != null && !snapshot.isUnawakened()) {
                String direct = map(snapshot.id() == null ? null : snapshot.id().getPath());
                if (!"Unknown".equals(direct)) return direct;
                direct = map(snapshot.fallbackName());
                if (!"Unknown".equals(direct)) return direct;
            }
        } catch (Throwable ignored) {
            // Fall back to the capability data if the class API fails.
        }

        // A null or empty result means there is no data.
        Optional<SololevelingModVariables.PlayerVariables> optional =
                player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        if (optional == null || !optional.isPresent()) return "Unknown";

        SololevelingModVariables.PlayerVariables vars = optional.get();
        try {
            // The numeric class field is floored to an int before the legacy lookup.
            HunterClass legacy = HunterClassRegistry.byLegacyId((int) Math.floor(vars.Classes)).orElse(null);
            if (legacy != null && !legacy.isUnawakened()) {
                String mapped = map(legacy.id() == null ? null : legacy.id().getPath());
                if (!"Unknown".equals(mapped)) return mapped;
            }
        } catch (Throwable ignored) {
            // Fall back to raw capability fields.
        }

        String mapped = map(vars.hunterClassId);
        if (!"Unknown".equals(mapped)) return mapped;
        mapped = map(vars.classStyle);
        return "Unknown".equals(mapped) ? "Unknown" : mapped;
    }

    /**
     * Lowercases the value, turns hyphens and spaces into underscores and strips a namespace
     * prefix. For example, "mod:Combat-Mage" becomes "combat_mage", which gives Mage. Checks run
     * in order and the first match wins, so "tank_assassin" gives Assassin.
     */
    public static String map(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";
        String id = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        int namespace = id.indexOf(':');
        // A trailing colon with nothing after it leaves the id unchanged.
        if (namespace >= 0 && namespace + 1 < id.length()) id = id.substring(namespace + 1);
        if (id.equals("assassin") || id.contains("assassin")) return "Assassin";
        if (id.equals("combat_mage") || id.equals("mage") || id.contains("combat_mage")) return "Mage";
        if (id.equals("support_mage") || id.equals("healer") || id.contains("heal")) return "Healer";
        if (id.equals("fighter") || id.contains("fighter") || id.contains("warrior")) return "Fighter";
        if (id.equals("tanker") || id.contains("tank")) return "Tanker";
        if (id.equals("ranger") || id.contains("ranger") || id.contains("archer")) return "Ranger";
        if (id.equals("assault") || id.equals("cutthroat") || id.contains("dagger")
                || id.contains("stealth")) return "Assassin";
        return "Unknown";
    }
}
