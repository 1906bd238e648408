package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Flat panel pieces drawn with fills only, in the assembly station's colours. */
public final class GuiPanels {
    private GuiPanels() {}

    /** Raised window panel: dark rim, light bevel, dark body. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF2B2B33);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF3C3C46);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0xFF23232B);
    }

    /** Sunken area: darker top-left edge, lighter bottom-right edge, filled with {@code argb}. */
    public static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, 0xFF4A4A55);
        g.fill(x, y, x + w - 1, y + h - 1, 0xFF14141A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, argb);
    }

    /** 18x18 slot frame around the 16x16 item drawn at x, y. */
    public static void slot(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B99);
        g.fill(x, y, x + 16, y + 16, 0xFF101015);
    }
}
