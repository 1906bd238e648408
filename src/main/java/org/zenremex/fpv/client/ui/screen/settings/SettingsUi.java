package org.zenremex.fpv.client.ui.screen.settings;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Drawing and hit-test helpers for the settings UI. Shapes never overlap themselves, so translucent colours stay even. */
public final class SettingsUi {
    private SettingsUi() {}

    public static void rect(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, argb);
    }

    /** One-pixel border inside the box. */
    public static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** Box with fully rounded short ends (a circle when square), drawn one line at a time. */
    public static void pill(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        boolean wide = w >= h;
        int across = wide ? h : w;
        double r = across / 2.0;
        for (int i = 0; i < across; i++) {
            double d = i + 0.5 - r;
            int cut = (int) Math.round(r - Math.sqrt(Math.max(0, r * r - d * d)));
            if (wide) g.fill(x + cut, y + i, x + w - cut, y + i + 1, argb);
            else g.fill(x + i, y + cut, x + i + 1, y + h - cut, argb);
        }
    }

    /** Per-channel mix of two ARGB colours, alpha included; t is clamped to 0..1. */
    public static int blend(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    /** Whether the point lies in the box; the right and bottom edges are outside. */
    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** 12x12 quadcopter: four rotor discs at the corners around a square body. */
    public static void droneIcon(GuiGraphicsExtractor g, int x, int y, int argb) {
        pill(g, x, y, 4, 4, argb);
        pill(g, x + 8, y, 4, 4, argb);
        pill(g, x, y + 8, 4, 4, argb);
        pill(g, x + 8, y + 8, 4, 4, argb);
        rect(g, x + 3, y + 4, 6, 4, argb);
        rect(g, x + 4, y + 3, 4, 1, argb);
        rect(g, x + 4, y + 8, 4, 1, argb);
    }
}
