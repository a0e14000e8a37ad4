// Stand-in for the host mod's (SLR) vessel registry: the ruler vessels, found by their stored identity.
package net.solocraft.api.vessel;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class VesselRegistry {
    private static final List<Vessel> VESSELS = List.of(ruler("thomas_andre"), ruler("liu_zhigang"), ruler("go_gunhee"));

    private VesselRegistry() {
    }

    private static Vessel ruler(String identity) {
        return new Vessel(ResourceLocation.fromNamespaceAndPath("sololeveling", "vessel/" + identity), Vessel.Kind.RULER, identity);
    }

    public static Optional<Vessel> byStoredIdentity(String identity) {
        for (Vessel vessel : VESSELS) {
            if (vessel.identity().equals(identity)) return Optional.of(vessel);
        }
        return Optional.empty();
    }

    public static String storedIdentity(Vessel vessel) {
        return vessel.identity();
    }
}
