// Stand-in for the host mod's (SLR) magic reader check: the player holds a magic reader in either hand.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.init.SololevelingModItems;

public final class MagicReadingHelper {
    private MagicReadingHelper() {
    }

    public static boolean isHoldingMagicReader(ServerPlayer player) {
        return player.getMainHandItem().is(SololevelingModItems.MAGIC_READER.get())
                || player.getOffhandItem().is(SololevelingModItems.MAGIC_READER.get());
    }
}
