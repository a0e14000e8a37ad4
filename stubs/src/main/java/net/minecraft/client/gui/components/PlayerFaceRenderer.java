// Stand-in for Minecraft's player-face drawer: textures are not loaded, so the face is a square tinted from
// the texture id, with two eyes, so different skins look different in a screenshot.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        draw(graphics, skin.texture(), x, y, size, true, false);
    }

    public static void draw(GuiGraphics graphics, ResourceLocation texture, int x, int y, int size, boolean drawHat, boolean upsideDown) {
        int tint = texture.toString().hashCode() & 0x7F7F7F | 0xFF606060;
        graphics.fill(x, y, x + size, y + size, tint);
        int eye = Math.max(1, size / 8);
        int eyeY = upsideDown ? y + size - size / 2 - eye : y + size / 2 - eye;
        graphics.fill(x + size / 4 - eye / 2, eyeY, x + size / 4 - eye / 2 + eye, eyeY + eye, 0xFF202020);
        graphics.fill(x + size * 3 / 4 - eye / 2, eyeY, x + size * 3 / 4 - eye / 2 + eye, eyeY + eye, 0xFF202020);
        // Here drawHat only adds a faint outline, not Minecraft's hat layer.
        if (drawHat) graphics.renderOutline(x, y, size, size, 0x40000000);
    }
}
