/*
 * Stateless drawing helpers shared by the OSD renderers. Each one takes the GuiGraphicsExtractor
 * and the screen width and height, and places itself at fixed fractions of the screen, so callers
 * keep no layout state. Text rows are spaced by lineHeight, which reads the current client font on
 * every call. keyHints returns the next free y, so a caller can stack more rows under the hints.
 * attitude and altitude read entity state, while the gauge helpers only draw the angles and values
 * they are handed.
 */
package org.zenremex.fpv.client.ui.hud;

import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Quaternionf;
import org.zenremex.fpv.controller.RCController;
import org.zenremex.fpv.entity.DroneEntity;

/** Shared HUD building blocks. */
final class HudWidgets {

    static Minecraft mc() { return Minecraft.getInstance(); }

    static final int GREEN = 0xFF00FF00;
    static final int RED = 0xFFFF0000;
    static final int MARGIN = 10;

    private HudWidgets() {}

    /**
     * Adds two pixels of spacing to the font height. Every stacked text row in these files
     * advances by this amount.
     */
    static int lineHeight() { return mc().font.lineHeight + 2; }

    /** Top-left key hint block. */
    static int keyHints(GuiGraphicsExtractor g, int startY, KeyMapping[] keys, String... extra) {
        Font font = mc().font;
        // Semi-transparent yellow (alpha 0xC0), so the hints stay readable without covering the
        // view.
        int color = 0xC0FFFF55;
        int y = startY;
        for (KeyMapping k : keys) {
            // The mapping name is a translation key resolved at draw time. The bound key comes
            // from getTranslatedKeyMessage, so a rebind shows on the next frame.
            String name = Component.translatable(k.getName()).getString();
            g.text(font, "[" + k.getTranslatedKeyMessage().getString() + "] " + name, MARGIN, y, color);
            y += lineHeight();
        }
        for (String line : extra) {
            g.text(font, line, MARGIN, y, color);
            y += lineHeight();
        }
        // Adds a 4-pixel gap before whatever the caller draws next. With lineHeight 11, startY 10,
        // two keys and one extra line, y ends at 43 and the method returns 47.
        return y + 4;
    }

    /**
     * Builds the same "[key] label" format that keyHints draws, for use in its extra lines.
     */
    static String bindHint(KeyMapping key, String labelKey) {
        return "[" + key.getTranslatedKeyMessage().getString() + "] "
                + Component.translatable(labelKey).getString();
    }

    /** Interpolated {@code {yaw, pitch, roll}} in degrees. */
    static float[] attitude(Entity e, float prevRoll, float roll, float partialTick) {
        // Slerps between the previous-tick and current-tick quaternions rather than blending Euler
        // angles, so a yaw crossing ±180 does not spin the wrong way. A partialTick of 0 gives the
        // previous tick's attitude and 1 gives the current one.
        Quaternionf q = new Quaternionf(DroneEntity.attitudeQuat(e.yRotO, e.xRotO, prevRoll))
                .slerp(DroneEntity.attitudeQuat(e.getYRot(), e.getXRot(), roll), partialTick);
        return DroneEntity.decomposeAttitude(q);
    }

    /** World-surface altitude AGL. */
    static double altitude(Entity e) {
        // Requires a loaded client level. MOTION_BLOCKING takes the column's top surface, so an
        // entity at y 70 over a surface of 64 reads 6.0. Anything below that surface, such as
        // under an overhang, clamps to 0.
        int surfaceY = mc().level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                e.blockPosition().getX(), e.blockPosition().getZ());
        return Math.max(0.0, e.getY() - surfaceY);
    }

    /** TX line + speed line, left-aligned at the bottom. */
    static void controllerAndSpeed(GuiGraphicsExtractor g, int height, double speed) {
        String ctrl = RCController.isConnected() ? "TX: " + RCController.getControllerName() : "TX: NONE";
        // The TX row sits two line heights above the bottom margin and the speed row one line
        // height above it. The caller passes speed already in m/s.
        g.text(mc().font, ctrl, MARGIN, height - MARGIN - lineHeight() * 2, GREEN);
        g.text(mc().font, String.format("SPD: %.1f m/s", speed), MARGIN,
                height - MARGIN - lineHeight(), GREEN);
    }

    /** HDG readout centred near the top of the screen. */
    static void heading(GuiGraphicsExtractor g, int width, int height, float yaw) {
        // Shift yaw by 180 so the readout wraps into 0..359.
        int hdg = Math.floorMod(Math.round(yaw) + 180, 360);

        // Zero-padded to three digits. Yaw -90 gives 90, shown as "HDG 090". Yaw 179.6 rounds to
        // 180, becomes 360, and wraps to "HDG 000". The text is centred by subtracting half its
        // width and sits at 6% of screen height.
        String hdgStr = String.format("HDG %03d", hdg);
        g.text(mc().font, hdgStr, width / 2 - mc().font.width(hdgStr) / 2,
                (int) (height * 0.06f), GREEN);
    }

    /** Vertical throttle bar with % readout (right side). */
    static void throttleBar(GuiGraphicsExtractor g, int width, int height, float throttle) {
        Font font = mc().font;
        int barW = 6;
        // The bar is 30% of screen height, vertically centred, with its right edge MARGIN from the
        // screen edge.
        int barH = (int) (height * 0.30);
        int barX = width - MARGIN - barW;
        int barY = height / 2 - barH / 2;
        // A translucent backing spans the full range, so an empty bar stays visible.
        g.fill(barX, barY, barX + barW, barY + barH, 0x88000000);
        // Throttle is expected in 0..1 and the fill grows up from the bottom. With height 400,
        // barH is 120, and throttle 0.5 fills 60 px. Above 0.9 the fill turns red.
        int fillH = (int) (throttle * barH);
        g.fill(barX, barY + barH - fillH, barX + barW, barY + barH,
                throttle > 0.9f ? RED : GREEN);
        g.text(font, "THR", barX - 2, barY - lineHeight(), GREEN);
        String pct = String.format("%.0f%%", throttle * 100);
        // Right-aligned with the bar's right edge, 3 px below it.
        g.text(font, pct, barX + barW - font.width(pct), barY + barH + 3, GREEN);
    }

    /**
     * Vertical bar for the drone's vertical speed: the zero line sits at half height; fill grows
     * up for climb, down for descent. Driven by the held throttle stick, so it shows command,
     * not measured speed.
     */
    static void verticalSpeedBar(GuiGraphicsExtractor g, int width, int height, float throttle, float verticalSpeed) {
        Font font = mc().font;
        int barW = 6;
        int barH = (int) (height * 0.30);
        // Occupies the same rectangle as throttleBar.
        int barX = width - MARGIN - barW;
        int barY = height / 2 - barH / 2;
        g.fill(barX, barY, barX + barW, barY + barH, 0x88000000);
        int mid = barY + barH / 2;
        float cmd = throttle * 2f - 1f; // -1 descend .. +1 climb
        // Each half of the bar covers full command in one direction. With barH 120, throttle 0.75
        // gives cmd 0.5 and h 30, so the fill runs from mid-30 to mid.
        int h = Math.round(Math.abs(cmd) * (barH / 2f));
        int top = cmd >= 0 ? mid - h : mid;
        // The minimum of one pixel keeps a sliver visible at zero command (throttle 0.5, h 0).
        g.fill(barX, top, barX + barW, top + Math.max(1, h), GREEN);
        g.fill(barX - 2, mid, barX + barW + 2, mid + 1, GREEN); // zero line
        g.text(font, "V/S", barX - 2, barY - lineHeight(), GREEN);
        // Only this label uses the verticalSpeed argument, printed with an explicit sign and one
        // decimal, e.g. "+2.5".
        String vs = String.format("%+.1f", verticalSpeed);
        g.text(font, vs, barX + barW - font.width(vs), barY + barH + 3, GREEN);
    }

    /** Bottom-center mode-2 stick boxes: left = yaw/throttle, right = roll/pitch. */
    static void stickBoxes(GuiGraphicsExtractor g, int width, int height,
                           float yaw, float throttle, float roll, float pitch) {
        int size = 34;
        int gap = 16;
        int boxY = height - size - 8;
        int cx = width / 2;
        // The left box plots yaw horizontally and throttle vertically, remapped from 0..1 to -1..1
        // so idle throttle sits at the bottom. The two boxes are separated by gap, centred on cx.
        stickBox(g, cx - size - gap / 2, boxY, size, yaw, throttle * 2f - 1f);
        stickBox(g, cx + gap / 2, boxY, size, roll, pitch);
    }

    /**
     * Plots one stick as a 4-px dot. Inputs are clamped to -1..1, and travel is size/2-3 so the
     * dot stays inside the border. For size 34, half is 14, and sx 1 puts px at x+31.
     */
    private static void stickBox(GuiGraphicsExtractor g, int x, int y, int size, float sx, float sy) {
        int border = 0x88FFFFFF;
        g.fill(x, y, x + size, y + size, 0x55000000);
        g.horizontalLine(x, x + size - 1, y, border);
        g.horizontalLine(x, x + size - 1, y + size - 1, border);
        g.verticalLine(x, y, y + size - 1, border);
        g.verticalLine(x + size - 1, y, y + size - 1, border);
        // center cross
        g.horizontalLine(x + 2, x + size - 3, y + size / 2, 0x33FFFFFF);
        g.verticalLine(x + size / 2, y + 2, y + size - 3, 0x33FFFFFF);
        int half = size / 2 - 3;
        int px = x + size / 2 + Math.round(Mth.clamp(sx, -1f, 1f) * half);
        // Subtracted because screen y grows downward, so a positive sy moves the dot up.
        int py = y + size / 2 - Math.round(Mth.clamp(sy, -1f, 1f) * half);
        g.fill(px - 2, py - 2, px + 2, py + 2, GREEN);
    }

    /** Artificial-horizon roll ticks around the screen centre. */
    static void rollLine(GuiGraphicsExtractor g, int width, int height, float roll) {
        int cx = width / 2;
        int cy = height / 2;
        // Ticks lie along a line through the screen centre, rotated by the negated roll. Each t is
        // a distance along that line.
        float rad = (float) Math.toRadians(-roll);
        float cos = Mth.cos(rad);
        float sin = Mth.sin(rad);
        // The line spans ±10% of screen width with a tick every 6 px. At width 400, t runs -40,
        // -34, … 38, skipping any |t| below 12.
        int half = (int) (width * 0.10f);
        int centerGap = 12;
        for (int t = -half; t <= half; t += 6) {
            // Leave the screen centre clear.
            if (Math.abs(t) < centerGap) continue;
            int x = cx + Math.round(t * cos);
            int ly = cy + Math.round(t * sin);
            // Each tick is 3 px wide and 1 px tall.
            g.fill(x - 1, ly, x + 2, ly + 1, 0xCCFFFFFF);
        }
    }

    /** Artificial-horizon pitch ladder on the right side of the centre. */
    static void pitchLadder(GuiGraphicsExtractor g, int width, int height, float pitch) {
        Font font = mc().font;
        int cx = width / 2;
        int cy = height / 2;
        // The ladder column sits 13% of screen width to the right of centre.
        int x = cx + (int) (width * 0.13f);
        float pxPerDeg = 1.4f;
        float disp = -pitch;
        for (int a = -90; a <= 90; a += 10) {
            // Rungs every 10° are offset by (a - disp) × 1.4 px, so the rung for -pitch sits on
            // the centre line. At pitch 0, rung 30 lands 42 px above centre and rung 40 (56 px) is
            // skipped, leaving -30..30 visible.
            int ty = cy - Math.round((a - disp) * pxPerDeg);
            if (Math.abs(ty - cy) > 45) continue; // only draw rungs within the centre band
            boolean zero = a == 0;
            // The zero rung is longer (14 px versus 8) and fully opaque.
            g.horizontalLine(x, x + (zero ? 14 : 8), ty, zero ? 0xFFFFFFFF : 0x99FFFFFF);
            // The label starts 18 px right of the rung and is raised 4 px to sit level with it.
            g.text(font, String.valueOf(a), x + 18, ty - 4, 0x99FFFFFF);
        }
        // current-pitch pointer
        g.horizontalLine(x - 7, x - 3, cy, GREEN);
        // The pointer is fixed at cy while the rungs move past it.
        g.fill(x - 3, cy - 1, x - 1, cy + 2, GREEN);
    }

    /** Short gap-cross at centre-screen. */
    static void crosshair(GuiGraphicsExtractor g, int width, int height) {
        // Draws four 8-px arms starting 3 px from centre, plus a 3×3 centre dot.
        int cx = width / 2;
        int cy = height / 2;
        int size = 8;
        int gap = 3;
        int color = 0xAAFFFFFF;
        g.verticalLine(cx, cy - gap - size, cy - gap, color);
        g.verticalLine(cx, cy + gap, cy + gap + size, color);
        g.horizontalLine(cx - gap - size, cx - gap, cy, color);
        g.horizontalLine(cx + gap, cx + gap + size, cy, color);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);
    }
}
