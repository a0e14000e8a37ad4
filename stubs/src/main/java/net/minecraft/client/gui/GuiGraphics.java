// Stand-in for Minecraft's 2D drawing context: draws into a java.awt BufferedImage (ARGB) in GUI coordinates,
// scaled by the GUI scale and by the pose stack (translate/scale), so a screen can be written to a PNG. Items are drawn as simple boxes.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSequence.Piece;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final AffineTransform guiToPixels;
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();

    /** An image of pixelWidth x pixelHeight drawn in GUI units of guiScale pixels. */
    public GuiGraphics(int pixelWidth, int pixelHeight, double guiScale) {
        this.image = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        this.guiToPixels = AffineTransform.getScaleInstance(guiScale, guiScale);
        this.guiWidth = (int) Math.ceil(pixelWidth / guiScale);
        this.guiHeight = (int) Math.ceil(pixelHeight / guiScale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public GuiGraphics(int width, int height) {
        this(width, height, 1.0D);
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public BufferedImage image() { return image; }

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare().setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Fills from colorFrom at the top to colorTo at the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        prepare().setPaint(new GradientPaint(0, top, new Color(colorFrom, true), 0, bottom, new Color(colorTo, true)));
        graphics.fillRect(Math.min(x1, x2), top, Math.abs(x2 - x1), bottom - top);
    }

    /** A one-pixel frame whose outer edge is the given rectangle. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // A null text returns x here, whereas Minecraft's String overload returns 0.
        return text == null ? x : drawPieces(font, font.pieces(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return text == null ? x : drawPieces(font, font.pieces(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text == null ? x : drawPieces(font, text.pieces(), x, y, color, dropShadow);
    }

    /** An item is drawn as a 16x16 box tinted from its name, with the count in the corner when above one. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        int tint = stack.getHoverName().getString().hashCode() & 0x7F7F7F | 0xFF404040;
        fill(x + 1, y + 1, x + 15, y + 15, tint);
        renderOutline(x + 1, y + 1, 14, 14, 0xFF101010);
        if (stack.getCount() > 1) {
            Font font = Minecraft.getInstance().font;
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    /** The item's name in a dark box next to the mouse. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack == null || stack.isEmpty()) return;
        Component name = stack.getHoverName();
        // Minecraft lists the item's full tooltip and moves the box to stay on screen, but this
        // stub draws only the name at a fixed offset from the mouse.
        int x = mouseX + 12;
        int y = mouseY - 12;
        int width = font.width(name);
        fill(x - 3, y - 3, x + width + 3, y + font.lineHeight + 2, 0xF0100010);
        renderOutline(x - 3, y - 3, width + 6, font.lineHeight + 5, 0x505000FF);
        drawString(font, name, x, y, 0xFFFFFFFF, true);
    }

    /** Writes the image to a PNG file, creating its folder. */
    public void writePng(Path file) {
        try {
            if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    private int drawPieces(Font font, List<Piece> pieces, int x, int y, int color, boolean dropShadow) {
        // Text colours without alpha (0xRRGGBB) are drawn opaque.
        int alpha = (color & 0xFC000000) == 0 ? 0xFF : color >>> 24;
        if (dropShadow) drawRun(font, pieces, x + 1, y + 1, color, alpha, true);
        int end = drawRun(font, pieces, x, y, color, alpha, false);
        return dropShadow ? end + 1 : end;
    }

    private int drawRun(Font font, List<Piece> pieces, int x, int y, int color, int alpha, boolean shadow) {
        Graphics2D g = prepare();
        int pen = x;
        for (Piece piece : pieces) {
            Style style = piece.style();
            int rgb = style.getColor() != null ? style.getColor().getValue() : color & 0xFFFFFF;
            if (shadow) rgb = (rgb & 0xFCFCFC) >> 2;
            g.setColor(new Color(alpha << 24 | rgb, true));
            g.setFont(style.isBold() ? BOLD : PLAIN);
            for (int i = 0; i < piece.text().length(); i++) {
                char c = piece.text().charAt(i);
                int advance = font.advance(c, style);
                if (c != ' ') g.drawString(String.valueOf(c), pen + 0.5F, y + 7.0F);
                pen += advance;
            }
        }
        return pen;
    }

    private AffineTransform current() {
        AffineTransform transform = new AffineTransform(guiToPixels);
        transform.concatenate(pose.transform());
        return transform;
    }

    /** Applies the current pose. */
    private Graphics2D prepare() {
        graphics.setTransform(current());
        return graphics;
    }
}
