/*
 * Binds a joystick axis index and its invert flag, both held as config values. A left click on the
 * chip starts listening: the live axes are saved as a baseline and the row registers itself with
 * the host. While listening, every render frame calls detect, which binds the axis that has moved
 * furthest from the baseline, saves the config and stops listening. The row also draws a
 * centre-zero bar for the bound axis with invert applied, and an INV toggle at its right edge. A
 * right click on the chip turns the axis off (-1), and any key press cancels listening.
 */
package org.zenremex.fpv.client.ui.screen.settings;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.controller.Joysticks;
import org.zenremex.fpv.controller.RCController;

/** A joystick-axis picker: click the chip, push the stick, the axis is captured. */
final class AxisRow extends SettingRow {
    private static final int CHIP_WIDTH = 46;
    private static final int INVERT_WIDTH = 28;

    private final ModConfigSpec.IntValue axis;
    private final ModConfigSpec.BooleanValue invert;
    private final Consumer<SettingRow> listenHost;
    private boolean listening;
    /**
     * Axis readings when listening began; null when not listening, or until a frame with a
     * controller supplies a snapshot.
     */
    private float[] baseline;

    AxisRow(Component label, ModConfigSpec.IntValue axis, ModConfigSpec.BooleanValue invert,
            Consumer<SettingRow> listenHost) {
        super(label, null);
        this.axis = axis;
        this.invert = invert;
        this.listenHost = listenHost;
    }

    /** The live axes of the current controller, or {@code null} if there is none. */
    static float[] liveAxes() {
        if (!RCController.isConnected()) return null;
        int joystick = RCController.getCurrentJoystick();
        // A negative joystick index is treated the same as no controller.
        return joystick < 0 ? null : Joysticks.axes(joystick);
    }

    @Override
    void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY,
            float delta) {
        float[] axes = liveAxes();
        // Detection runs from rendering, so a capture only happens once per frame while this row
        // is being drawn.
        if (listening) detect(axes);

        // Centres the 16-pixel-high controls vertically within the row.
        int by = y + (height() - 16) / 2;
        // The chip: which axis is bound, or a prompt while listening.
        boolean chipHot = SettingsUi.inside(mouseX, mouseY, x, by, CHIP_WIDTH, 16);
        SettingsUi.rect(g, x, by, CHIP_WIDTH, 16, !chipHot && !listening ? 0xFF22252D : 0xFF2C3039);
        String text;
        int color;
        if (listening) {
            // Switches between bright and faint every 400 ms.
            boolean pulse = Util.getMillis() / 400 % 2 == 0;
            SettingsUi.outline(g, x, by, CHIP_WIDTH, 16, pulse ? 0xFFFFB733 : 0x88FFB733);
            text = "· · ·";
            color = 0xFFFFB733;
        } else {
            SettingsUi.outline(g, x, by, CHIP_WIDTH, 16, 0xFF2B2E37);
            int current = axis.get();
            // A negative index means the axis is off.
            text = current < 0 ? Component.translatable("settings.fpv.axis_off").getString() : "AX " + current;
            color = current < 0 ? 0xFF5A5F6B : 0xFFE8EAF0;
        }
        g.text(font, text, x + (CHIP_WIDTH - font.width(text)) / 2, by + 4, color, false);

        // The live trace: a centre-zero bar, filled towards the current deflection.
        int barX = x + CHIP_WIDTH + 6;
        // The bar fills the width between the chip and the INV toggle, with a 6-pixel gap on each
        // side (6 + 6 = 12).
        int barW = w - CHIP_WIDTH - INVERT_WIDTH - 12;
        int barY = by + 6;
        SettingsUi.rect(g, barX, barY, barW, 4, 0xFF2E313B);
        g.fill(barX + barW / 2, barY - 2, barX + barW / 2 + 1, barY + 6, 0xFF5A5F6B);
        int index = axis.get();
        if (axes != null && index >= 0 && index < axes.length) {
            // The reading is clamped to [-1, 1] so the fill stays inside the bar; with v = 0.5 and
            // barW = 100 the fill runs from mid to mid + 25.
            float v = Math.max(-1F, Math.min(1F, axes[index]));
            if (invert.get()) v = -v;
            int mid = barX + barW / 2;
            int end = mid + Math.round(v * (barW / 2F));
            // Using min and max lets negative readings fill to the left of centre; the +1 keeps a
            // one-pixel mark at zero.
            g.fill(Math.min(mid, end), barY, Math.max(mid, end) + 1, barY + 4, 0xFFFFB733);
        }

        // The invert toggle.
        int ix = x + w - INVERT_WIDTH;
        boolean inv = invert.get();
        boolean invHot = SettingsUi.inside(mouseX, mouseY, ix, by, INVERT_WIDTH, 16);
        SettingsUi.rect(g, ix, by, INVERT_WIDTH, 16, inv ? 0x44FFB733 : (invHot ? 0xFF2C3039 : 0xFF22252D));
        SettingsUi.outline(g, ix, by, INVERT_WIDTH, 16, inv ? 0xFFFFB733 : 0xFF2B2E37);
        String invText = "INV";
        g.text(font, invText, ix + (INVERT_WIDTH - font.width(invText)) / 2, by + 4,
                inv ? 0xFFFFB733 : 0xFF8D92A0, false);
    }

    /** Compares the live axes against the baseline and binds the axis that moved furthest past the threshold. */
    private void detect(float[] axes) {
        if (axes == null) return;
        // When listening began without a controller, or the axis count has changed, this frame
        // only takes a new snapshot, so nothing is compared against readings of a different
        // length.
        if (baseline == null || baseline.length != axes.length) {
            baseline = axes.clone();
            return;
        }
        int best = -1;
        // An axis must move more than 0.45 from its baseline; among those, the largest change
        // wins, so with baseline zeros and axes {0.2, -0.6, 0.5}, axis 1 is bound.
        float bestDelta = 0.45F;
        for (int i = 0; i < axes.length; i++) {
            float d = Math.abs(axes[i] - baseline[i]);
            if (d > bestDelta) {
                bestDelta = d;
                best = i;
            }
        }
        if (best >= 0) {
            axis.set(best);
            Config.save();
            click();
            stopListening();
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
        int cw = controlWidth(w);
        // The control is taken as right-aligned, 8 pixels in from the row's right edge;
        // hit-testing uses only x, not y.
        int cx = x + w - cw - 8;
        // The INV toggle is tested first and responds only to the left button.
        if (mx >= cx + cw - INVERT_WIDTH && mx <= cx + cw && button == 0) {
            invert.set(!invert.get());
            Config.save();
            click();
            return true;
        }
        if (mx < cx || mx > cx + CHIP_WIDTH) return false;
        // A right click on the chip unbinds the axis whether or not the row is listening.
        if (button == 1) {
            axis.set(-1);
            Config.save();
            stopListening();
            return true;
        }
        if (button != 0) return false;
        if (listening) {
            stopListening();
        } else {
            listening = true;
            // This may be null when no controller is connected; detect then takes the snapshot on
            // a later frame.
            baseline = liveAxes(); // resting position to compare against
            listenHost.accept(this);
            click();
        }
        return true;
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode) {
        if (!listening) return false;
        stopListening(); // any key cancels listening
        return true;
    }

    @Override
    boolean listenMouse(int button) {
        // Mouse buttons are never captured by an axis row, so they pass through.
        return false;
    }

    @Override
    void stopListening() {
        // Returns early when not listening, so the host is not sent null by a row it never
        // registered.
        if (!listening) return;
        listening = false;
        baseline = null;
        listenHost.accept(null);
    }
}
