/*
 * Draws the pilot's on-screen display for one drone, top to bottom: overlay key hints, a stack of
 * telemetry lines, an unarmed warning, then the flight widgets. The text lines share one running y
 * that starts at the margin and grows by one line height per line drawn, so lines that are
 * switched off or skipped take no space. Each section checks its own Config flag, and a heavy-lift
 * drone swaps the roll line, pitch ladder and stick boxes for camera pan/tilt text, two extra key
 * hints and a vertical speed bar.
 */
package org.zenremex.fpv.client.ui.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.client.ClientEventHandler;
import org.zenremex.fpv.client.ModKeyBindings;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.flight.FlightMode;
import org.zenremex.fpv.flight.RadioFailsafe;

/** Collapsible OSD: overlay keys, each config-gated telemetry line, warnings, then the flight widgets. */
final class DroneOsd {
    private DroneOsd() {
    }

    /**
     * Called by FpvHud for both the line-of-sight drone and the FPV drone; partialTick only feeds
     * the interpolated attitude used by the widgets.
     */
    static void render(GuiGraphicsExtractor graphics, int width, int height,
                       DroneEntity drone, float partialTick) {
        Font font = HudWidgets.mc().font;
        int lh = HudWidgets.lineHeight();
        int y = HudWidgets.MARGIN;

        boolean heavy = drone.isHeavyLift();

        // --- overlay key hints ---
        if (Config.HUD_HINTS.get()) {
            // Copied into an ArrayList because List.of is immutable and the heavy-lift branch
            // appends two more bindings.
            List<KeyMapping> hints = new ArrayList<>(List.of(
                    ModKeyBindings.CYCLE_MODE, ModKeyBindings.ARM_SWITCH,
                    ModKeyBindings.CAMERA_UP, ModKeyBindings.CAMERA_DOWN,
                    ModKeyBindings.FIRE_PAYLOAD, ModKeyBindings.FIRE_WEAPON,
                    ModKeyBindings.OPEN_SETTINGS, ModKeyBindings.TOGGLE_HUD));
            if (heavy) {
                hints.add(ModKeyBindings.MOUSE_MODE);
                hints.add(ModKeyBindings.PLANE_RESET_CAM);
            }
            // keyHints returns the y below the hints it drew, so telemetry starts right under
            // them; the sneak key is added as the exit hint.
            y = HudWidgets.keyHints(graphics, y,
                    hints.toArray(new KeyMapping[0]),
                    HudWidgets.bindHint(HudWidgets.mc().options.keyShift, "hud.fpv.hint_exit"));
        }

        // --- flight telemetry lines ---
        if (Config.HUD_TELEMETRY.get()) {
            FlightMode flightMode = drone.getFlightMode();
            // Turtle mode shows in amber so it stands out from the green normal modes.
            int modeColor = flightMode == FlightMode.TURTLE ? 0xFFFFC040 : HudWidgets.GREEN;
            graphics.text(font, Component.translatable("hud.fpv.mode",
                    Component.translatable(flightMode.translationKey())), HudWidgets.MARGIN, y, modeColor);
            y += lh;

            if (heavy) {
                String cam = String.format("CAM: PAN %+.0f  TILT %+.0f",
                        drone.getGimbalYaw(), drone.getGimbalPitch());
                graphics.text(font, cam, HudWidgets.MARGIN, y, HudWidgets.GREEN);
                y += lh;
            }

            RadioFailsafe.State radio = drone.getRadioState();
            // ARMED is green, any failsafe state is amber, and every other state is red.
            int radioColor = radio == RadioFailsafe.State.ARMED ? HudWidgets.GREEN
                    : radio.isFailsafe() ? 0xFFFFA000 : HudWidgets.RED;
            graphics.text(font, "RADIO: " + radio.name(), HudWidgets.MARGIN, y, radioColor);
            y += lh;

            float battery = drone.getBatteryPercent();
            // Voltage is a made-up curve from the battery fraction: 3.7 + fraction * 0.5, so 0.6
            // reads "4.0V 60%" and a full battery reads 4.2V.
            String voltage = String.format("BAT: %.1fV %.0f%%",
                    3.7f + battery * 0.5f, battery * 100.0f);
            graphics.text(font, voltage, HudWidgets.MARGIN, y, battery > 0.3f ? HudWidgets.GREEN : HudWidgets.RED);
            y += lh;

            float rssi = drone.getRssi();
            graphics.text(font, String.format("RSSI: %.0f%%", rssi * 100.0f),
                    HudWidgets.MARGIN, y, rssi > 0.3f ? HudWidgets.GREEN : HudWidgets.RED);
            y += lh;

            // netcode quality, opt-in: input pipe lag (ticks the server has
            // not acknowledged yet, as ms) and the server's reported tick time
            if (Config.HUD_NETSTATS.get()) {
                // Lag is the number of control packets the server has not yet acknowledged,
                // clamped at zero, at 50 ms per tick; sequence 110 against ack 106 gives 4 ticks,
                // "200ms", which still counts as green.
                int lagTicks = Math.max(0, ClientEventHandler.getControlSeq() - drone.getAckSeq());
                float mspt = drone.getServerMspt();
                String net = String.format("LINK: %dms  SRV: %.0fms", lagTicks * 50, mspt);
                // Written as !(mspt > 50) rather than mspt <= 50, so a NaN tick time still shows
                // green.
                graphics.text(font, net, HudWidgets.MARGIN, y,
                        lagTicks <= 4 && !(mspt > 50.0f) ? HudWidgets.GREEN : 0xFFFF3030);
                y += lh;
            }

            int payload = drone.getPayloadAmmo();
            if (payload > 0) {
                graphics.text(font, "PAYLOAD: " + payload, HudWidgets.MARGIN, y, 0xFFFFC040);
                y += lh;
            }

            // The rockets line appears only on drones that can carry rockets, and turns grey once
            // they are empty.
            if (drone.rocketCapacity() > 0) {
                graphics.text(font, "ROCKETS: " + drone.getRocketAmmo() + "/"
                        + drone.rocketCapacity(), HudWidgets.MARGIN, y,
                        drone.getRocketAmmo() > 0 ? 0xFFFF8040 : 0xFF808080);
                y += lh;
            }

            graphics.text(font, String.format("ALT: %.0f m", HudWidgets.altitude(drone)),
                    HudWidgets.MARGIN, y, HudWidgets.GREEN);
            y += lh;

            // The last telemetry line does not advance y, since nothing else is stacked below it.
            graphics.text(font, String.format("CAM: %.0f°", drone.getCameraAngle()),
                    HudWidgets.MARGIN, y, HudWidgets.GREEN);

            Vec3 v = drone.getDeltaMovement();
            // Movement is in blocks per tick, so times 20 gives blocks per second; v.x 0.3 and v.z
            // 0.4 give 0.5 * 20 = 10.
            double horizontalSpeed = Math.sqrt((v.x * v.x) + (v.z * v.z)) * 20.0D;
            HudWidgets.controllerAndSpeed(graphics, height, horizontalSpeed);
        }

        // The warning is drawn whenever the motors are not armed, even with telemetry turned off.
        if (!drone.getRadioState().motorsArmed()) armWarning(graphics, width, height);

        // --- flight widgets ---
        float[] att = HudWidgets.attitude(drone, drone.getPrevRoll(), drone.getRoll(), partialTick);
        // heavy-lift drones skip the roll line and pitch ladder
        if (!heavy) {
            if (Config.HUD_ROLL_LINE.get()) HudWidgets.rollLine(graphics, width, height, att[2]);
            if (Config.HUD_PITCH_LADDER.get()) HudWidgets.pitchLadder(graphics, width, height, att[1]);
        }
        if (Config.HUD_HEADING.get()) HudWidgets.heading(graphics, width, height, att[0]);
        // heavy-lift drones get a vertical speed bar instead of the plain throttle bar
        if (Config.HUD_THROTTLE_BAR.get()) {
            // Vertical speed is the y movement times 20, in blocks per second.
            if (heavy) HudWidgets.verticalSpeedBar(graphics, width, height,
                    drone.getPredThrottle(), (float) drone.getDeltaMovement().y * 20.0f);
            else HudWidgets.throttleBar(graphics, width, height, drone.getPredThrottle());
        }
        if (Config.HUD_CROSSHAIR.get()) HudWidgets.crosshair(graphics, width, height);
        // stick display only for regular drones
        if (Config.HUD_STICKS.get() && !heavy) {
            HudWidgets.stickBoxes(graphics, width, height, drone.getPredYaw(),
                    drone.getPredThrottle(), drone.getPredRoll(), drone.getPredPitch());
        }
        if (Config.HUD_DAMAGE.get()) DamageHud.render(graphics, width, height, drone);
        // The race overlay is drawn without any config check.
        RaceHud.render(graphics, width, height);
    }

    private static void armWarning(GuiGraphicsExtractor graphics, int width, int height) {
        String key = ModKeyBindings.ARM_SWITCH.getTranslatedKeyMessage().getString();
        String message = Component.translatable("hud.fpv.arm_warning", key).getString();
        // Dividing game time by 8 and testing the low bit flips the warning between bright and dim
        // every 8 ticks; with no level it stays bright.
        boolean bright = HudWidgets.mc().level == null
                || (HudWidgets.mc().level.getGameTime() / 8L & 1L) == 0L;
        int textWidth = HudWidgets.mc().font.width(message);
        int x = width / 2;
        int y = height / 2 - 34;
        // The backing box is as wide as the text plus 6 on each side and extends 4 above and below
        // the font line.
        graphics.fill(x - textWidth / 2 - 6, y - 4, x + textWidth / 2 + 6,
                y + HudWidgets.mc().font.lineHeight + 4,
                bright ? 0xB0000000 : 0x60000000);
        graphics.centeredText(HudWidgets.mc().font, message, x, y,
                bright ? 0xFFFF3030 : 0x88FF3030);
    }
}
