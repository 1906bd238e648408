/*
 * Draws the plane's on-screen display for one frame: optional key hints, a telemetry column,
 * attitude gauges, stick boxes, and finally the race overlay. Each block is gated by a Config flag
 * read on every call, so toggling one takes effect on the next frame. Telemetry rows start at the
 * y that keyHints returns, so they stack below the hints when hints are shown and start at the
 * margin otherwise. The attitude is interpolated once and shared by the roll line, the pitch
 * ladder and the heading.
 */
package org.zenremex.fpv.client.ui.hud;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.client.ClientEventHandler;
import org.zenremex.fpv.client.ModKeyBindings;
import org.zenremex.fpv.entity.PlaneEntity;

/** Plane OSD with fixed-wing stats (gimbal, CAM, tracking). */
final class PlaneOsd {

    private PlaneOsd() {}

    static void render(GuiGraphicsExtractor g, int width, int height, PlaneEntity plane, float partialTick) {
        Font font = HudWidgets.mc().font;
        int lh = HudWidgets.lineHeight();
        int y = HudWidgets.MARGIN;

        if (Config.HUD_HINTS.get()) {
            y = HudWidgets.keyHints(g, y,
                    new KeyMapping[] { ModKeyBindings.MOUSE_MODE, ModKeyBindings.PLANE_RESET_CAM,
                            ModKeyBindings.PLANE_ORBIT, ModKeyBindings.PLANE_CALL_STRIKE,
                            ModKeyBindings.OPEN_SETTINGS, ModKeyBindings.TOGGLE_HUD },
                    HudWidgets.bindHint(HudWidgets.mc().options.keyAttack, "hud.fpv.hint_lock"),
                    HudWidgets.bindHint(HudWidgets.mc().options.keyShift, "hud.fpv.hint_exit"));
        }

        if (Config.HUD_TELEMETRY.get()) {
            // Arm state is also colour-coded: green when armed, red when not.
            g.text(font, "ARM: " + (plane.isArmed() ? "ARMED" : "DISARMED"), HudWidgets.MARGIN, y,
                    plane.isArmed() ? HudWidgets.GREEN : HudWidgets.RED);
            g.text(font, String.format("ALT: %.0f m", HudWidgets.altitude(plane)), HudWidgets.MARGIN,
                    y + lh, HudWidgets.GREEN);
            g.text(font, String.format("CAM: %.0f\u00b0", plane.getGimbalPitch()), HudWidgets.MARGIN,
                    y + lh * 2, HudWidgets.GREEN);
            boolean locked = ClientEventHandler.hasPlaneLock();
            // Orbiting takes precedence, so ORBIT shows even while a lock is held.
            String trk = plane.isOrbiting() ? "TRK: ORBIT" : locked ? "TRK: LOCK" : "TRK: FREE";
            g.text(font, trk, HudWidgets.MARGIN, y + lh * 3,
                    plane.isOrbiting() ? 0xFF55FFFF : locked ? 0xFFFFFF55 : HudWidgets.GREEN);
            // Delta movement is per tick, and the game runs 20 ticks per second. A movement length
            // of 0.5 per tick therefore reads 10.0 m/s.
            HudWidgets.controllerAndSpeed(g, height, plane.getDeltaMovement().length() * 20.0);
        }

        // The array order is yaw, pitch, roll; the gauges below take indices 0, 1 and 2
        // accordingly.
        float[] att = HudWidgets.attitude(plane, plane.getPrevRoll(), plane.getRoll(), partialTick);
        if (Config.HUD_ROLL_LINE.get()) {
            HudWidgets.rollLine(g, width, height, att[2]);
        }
        if (Config.HUD_PITCH_LADDER.get()) {
            HudWidgets.pitchLadder(g, width, height, att[1]);
        }
        if (Config.HUD_HEADING.get()) {
            HudWidgets.heading(g, width, height, att[0]);
        }
        if (Config.HUD_THROTTLE_BAR.get()) {
            // The same getPredThrottle value feeds both this bar and the vertical axis of the left
            // stick box.
            HudWidgets.throttleBar(g, width, height, plane.getPredThrottle());
        }
        if (Config.HUD_CROSSHAIR.get()) {
            HudWidgets.crosshair(g, width, height);
        }
        if (Config.HUD_STICKS.get()) {
            HudWidgets.stickBoxes(g, width, height,
                    plane.getPredYaw(), plane.getPredThrottle(),
                    plane.getPredRoll(), plane.getPredPitch());
        }

        // Drawn last and outside every Config gate, so the race overlay always lies on top of the
        // OSD.
        RaceHud.render(g, width, height);
    }
}
