// Stand-in for the host mod's (SLR) hunter class registry: the classes by legacy number and a player's current class.
package net.solocraft.api.hunter;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

public final class HunterClassRegistry {
    public static final HunterClass UNAWAKENED = new HunterClass(ResourceLocation.fromNamespaceAndPath("sololeveling", "unawakened"), "Unawakened", true);
    /** Index = legacy id (PlayerVariables.Classes); 0 = unawakened. */
    private static final List<HunterClass> BY_LEGACY_ID = List.of(UNAWAKENED, awakened("fighter", "Fighter"),
            awakened("tanker", "Tanker"), awakened("assassin", "Assassin"), awakened("ranger", "Ranger"),
            awakened("mage", "Mage"), awakened("healer", "Healer"));

    private HunterClassRegistry() {
    }

    private static HunterClass awakened(String path, String name) {
        return new HunterClass(ResourceLocation.fromNamespaceAndPath("sololeveling", path), name, false);
    }

    public static Optional<HunterClass> byLegacyId(int legacyId) {
        return legacyId >= 0 && legacyId < BY_LEGACY_ID.size() ? Optional.of(BY_LEGACY_ID.get(legacyId)) : Optional.empty();
    }

    /** The player's class: by hunterClassId (path or full id), else by the legacy number, else unawakened. */
    public static HunterClass of(ServerPlayer player) {
        SololevelingModVariables.PlayerVariables vars = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new SololevelingModVariables.PlayerVariables());
        String wanted = vars.hunterClassId == null ? "" : vars.hunterClassId.trim().toLowerCase(Locale.ROOT);
        for (HunterClass hunterClass : BY_LEGACY_ID) {
            if (!wanted.isEmpty() && (wanted.equals(hunterClass.id().toString()) || wanted.equals(hunterClass.id().getPath()))) {
                return hunterClass;
            }
        }
        return byLegacyId((int) Math.floor(vars.Classes)).orElse(UNAWAKENED);
    }
}
