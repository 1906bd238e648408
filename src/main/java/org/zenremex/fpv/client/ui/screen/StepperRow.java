package org.zenremex.fpv.client.ui.screen;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Geometry of a "−  label value  +" stepper row: where the minus and plus buttons go
 * ({@link #minusX()} / {@link #plusX()}) and where the label/value plate sits between them.
 *
 * @param value reads the plate's live value text at render time
 */
public record StepperRow(int x, int y, int width, Component label, Supplier<String> value) {
    public static final int BUTTON = 20;
    public static final int GAP = 2;

    public int minusX() {
        return x;
    }

    public int plusX() {
        return x + width - BUTTON;
    }

    public int plateX() {
        return x + BUTTON + GAP;
    }

    public int plateWidth() {
        // Both buttons and both gaps come out of the width. A 200 px row gives a 200 - 40 - 4 =
        // 156 px plate.
        return width - BUTTON * 2 - GAP * 2;
    }

    /** Paints the plate between the two buttons; {@link #drawText} draws its contents. */
    public void drawPlate(GuiGraphicsExtractor g) {
        GuiPanels.inset(g, plateX(), y, plateWidth(), BUTTON, 0xFF1B1B22);
    }

    public void drawText(GuiGraphicsExtractor g, Font font) {
        int ty = y + 6;
        g.text(font, label, plateX() + 5, ty, 0xFF9EA2B0, false);
        String v = value.get();
        // The value is right-aligned 5 px inside the plate's right edge.
        g.text(font, v, plateX() + plateWidth() - 5 - font.width(v), ty, 0xFFE0E0E8, false);
    }
}
