// Stand-in for FML's environment: the physical side; CLIENT here (single player, client and server in one JVM).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Always CLIENT unless reassigned; FML takes the side from how the game was launched.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
