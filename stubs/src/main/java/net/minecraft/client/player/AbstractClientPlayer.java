// Stand-in for Minecraft's client-side player base: a player with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /** Skins are not downloaded: every player has the default skin. */
    public PlayerSkin getSkin() {
        return PlayerSkin.DEFAULT;
    }
}
