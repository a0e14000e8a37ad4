// Stand-in for Minecraft's player on this client: the client-side copy of the server player (same UUID and
// name); messages shown to it go to the client's chat (Minecraft.getChatMessages).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /** Shows a message in chat, or above the hotbar when actionBar is true. */
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().showMessage(message, actionBar);
    }
}
