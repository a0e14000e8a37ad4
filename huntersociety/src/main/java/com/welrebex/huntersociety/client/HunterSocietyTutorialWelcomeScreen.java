/*
 * Draws a centred panel with three buttons: the left one disables prompts for good, the middle one
 * postpones until the next launch, and the right one opens HunterSocietyTutorialScreen with the
 * same parent. render and mouseClicked each recompute the same layout from the screen width and
 * height, so the two must be changed together. All text is English unless the selected language
 * code starts with "fr". Closing returns to parent, which is null when opened from the tutorial
 * manager, leaving no screen.
 */
package com.welrebex.huntersociety.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Small welcome prompt offering to start the tutorial. */
public final class HunterSocietyTutorialWelcomeScreen extends Screen {
    private static final int PANEL = 0xF20A0F18;
    private static final int LINE = 0xFF29415D;
    private static final int ACCENT = 0xFF57C7FF;
    private static final int TEXT = 0xFFE9F5FF;
    private static final int MUTED = 0xFF9AAABD;

    /**
     * Restored on close and passed on to the tutorial screen. It may be null.
     */
    private final Screen parent;

    public HunterSocietyTutorialWelcomeScreen(Screen parent) {
        super(Component.literal("Hunter Society Tutorial"));
        this.parent = parent;
    }

    /**
     * Example: "fr_fr" and "fr_ca" both select French. A null code selects English.
     */
    private static boolean fr() {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        return code != null && code.toLowerCase().startsWith("fr");
    }

    private static String t(String en, String fr) {
        return fr() ? fr : en;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB8000307);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // super selects Screen's own background implementation, not the override above.
        super.renderBackground(g, mx, my, partial);
        Font font = Minecraft.getInstance().font;
        // The panel is at most 560 by 300 and shrinks to keep an 18-pixel margin on each side.
        // Example: width 400 gives w = min(560, 364) = 364 and x = (400 - 364) / 2 = 18.
        int w = Math.min(560, width - 36);
        int h = Math.min(300, height - 36);
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xDD315F7C);
        g.fill(x, y, x + w, y + h, PANEL);
        g.fill(x, y, x + 4, y + h, ACCENT);
        g.fill(x + 18, y + 47, x + w - 18, y + 48, LINE);

        g.drawString(font, t("§b§lWELCOME TO HUNTER SOCIETY", "§b§lBIENVENUE DANS HUNTER SOCIETY"), x + 22, y + 20, TEXT, false);
        g.drawString(font, t("A quick tutorial can show you the systems that matter first.", "Un tutoriel rapide peut te montrer les systèmes importants en premier."), x + 22, y + 62, MUTED, false);
        g.drawString(font, t("You can replay any chapter later from the ? button in the Hunter Tablet.", "Tu peux rejouer n'importe quel chapitre plus tard avec le bouton ? de la Hunter Tablet."), x + 22, y + 80, MUTED, false);

        int infoY = y + 112;
        g.drawString(font, "§fH  §7— " + t("Open Hunter Tablet", "Ouvrir la Hunter Tablet"), x + 28, infoY, TEXT, false);
        g.drawString(font, "§fG  §7— " + t("Alliance Mode", "Mode Alliance"), x + 28, infoY + 20, TEXT, false);
        g.drawString(font, "§f10 " + t("chapters", "chapitres") + "  §7— " + t("Hunters, Guilds, Teams, Gates, Combat and more", "Hunters, Guildes, Teams, Gates, Combat et plus"), x + 28, infoY + 40, TEXT, false);

        int gap = 8;
        // Integer division. Example: w = 560 gives bw = (560 - 44 - 16) / 3 = 166, placing the
        // buttons at x+14, x+188 and x+362, each 26 tall with their top 42 above the panel's
        // bottom edge.
        int bw = (w - 44 - gap * 2) / 3;
        int by = y + h - 42;
        drawButton(g, x + 14, by, bw, 26, t("DON'T SHOW AGAIN", "NE PLUS AFFICHER"), mx, my, false);
        drawButton(g, x + 14 + bw + gap, by, bw, 26, t("LATER", "PLUS TARD"), mx, my, false);
        drawButton(g, x + 14 + (bw + gap) * 2, by, bw, 26, t("START", "COMMENCER"), mx, my, true);
    }

    /**
     * Only the active button gets the accent underline. The label is centred horizontally but kept
     * at least 4 pixels from the left edge when it is wider than the button. For h = 26 the text
     * sits 9 pixels below the top.
     */
    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String label, int mx, int my, boolean active) {
        boolean hover = inside(mx, my, x, y, w, h);
        int bg = active ? (hover ? 0xFF2B769C : 0xFF1E5875) : (hover ? 0xFF26394A : 0xFF172635);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y + h - 2, x + w, y + h, active ? ACCENT : LINE);
        Font font = Minecraft.getInstance().font;
        int tx = x + Math.max(4, (w - font.width(label)) / 2);
        g.drawString(font, label, tx, y + (h - 8) / 2, TEXT, false);
    }

    /**
     * Half-open bounds: the left and top edges count as inside and the right and bottom edges
     * don't, so the 8-pixel gaps between buttons never register a click.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here. Other buttons, and left clicks outside the three
        // buttons, fall through to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // This must match the geometry in render exactly, or clicks will land on different buttons
        // than the ones drawn.
        int w = Math.min(560, width - 36);
        int h = Math.min(300, height - 36);
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        int gap = 8;
        int bw = (w - 44 - gap * 2) / 3;
        int by = y + h - 42;
        if (inside(mouseX, mouseY, x + 14, by, bw, 26)) {
            HunterSocietyTutorialState.disablePrompts();
            onClose();
            return true;
        }
        if (inside(mouseX, mouseY, x + 14 + bw + gap, by, bw, 26)) {
            HunterSocietyTutorialState.postponeForSession();
            onClose();
            return true;
        }
        if (inside(mouseX, mouseY, x + 14 + (bw + gap) * 2, by, bw, 26)) {
            // Replaces this screen directly without onClose and without changing any tutorial
            // state.
            Minecraft.getInstance().setScreen(new HunterSocietyTutorialScreen(parent));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Used by the first two buttons and by Screen's default Escape handling. Escape changes no
     * tutorial state; the prompt stays away this session only because the manager already marked
     * it prompted.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
