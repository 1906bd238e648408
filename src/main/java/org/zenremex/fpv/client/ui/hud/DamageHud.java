package org.zenremex.fpv.client.ui.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.assembly.ComponentCondition;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.entity.DroneEntity;

/**
 * Bottom-right damage badges for a modular drone: one each for the frame, the weakest motor and the
 * weakest prop, shown only once that part is worn. Other drones have no parts and show nothing.
 */
final class DamageHud {
    /** A part counts as worn below 90% condition. */
    private static final float WORN = 0.9f;

    private DamageHud() {}

    static void render(GuiGraphicsExtractor graphics, int width, int height, DroneEntity drone) {
        if (!(drone instanceof ModularDroneEntity modular)) return;
        DroneAssembly a = modular.getAssembly();
        if (a == null) return;
        // Badges stack upward from the bottom margin.
        int row = 0;
        row += badge(graphics, width, height, row, "FRAME", ComponentCondition.ratio(a.frame));
        row += badge(graphics, width, height, row, "MOTOR", weakest(a.motors));
        badge(graphics, width, height, row, "PROPS", weakest(a.props));
    }

    /** Lowest condition among the parts; empty slots read as full. */
    private static float weakest(ItemStack[] parts) {
        float min = 1f;
        for (ItemStack s : parts) min = Math.min(min, ComponentCondition.ratio(s));
        return min;
    }

    /** Draws one badge if the part is worn; returns the rows used. */
    private static int badge(GuiGraphicsExtractor g, int width, int height, int row, String label, float ratio) {
        if (ratio >= WORN) return 0;
        Font font = HudWidgets.mc().font;
        String text = label + " " + Math.round(ratio * 100f) + "%";
        // Amber while above half, orange above a quarter, red below.
        int color = ratio > 0.5f ? 0xFFFFC040 : ratio > 0.25f ? 0xFFFF8040 : 0xFFFF3030;
        int x = width - HudWidgets.MARGIN - font.width(text);
        int y = height - HudWidgets.MARGIN - HudWidgets.lineHeight() * (row + 1);
        g.fill(x - 3, y - 2, x + font.width(text) + 3, y + font.lineHeight, 0x88000000);
        g.text(font, text, x, y, color);
        return 1;
    }
}
