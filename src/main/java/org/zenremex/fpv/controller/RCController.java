/*
 * Selects one joystick through Joysticks and turns its raw axes into a throttle in [0,1] plus
 * roll, pitch and yaw in [-1,1], with arm and mode buttons and an optional axis-based arm switch.
 * All state is static and shared: scan() must set connected before readAxes() or readButtons()
 * return anything, and isArmSwitchOn() and readRawAxes() only see values stored by the latest
 * readAxes() call. Axis indices, inversion, throttle midpoint, deadband and expo come from Config
 * on every read, so config edits apply without reconnecting. Stick centers are captured from the
 * first reading after a connect or axis-map change.
 */
package org.zenremex.fpv.controller;

import com.mojang.logging.LogUtils;

import org.zenremex.fpv.Config;
import org.slf4j.Logger;

public class RCController {

    public static final int AXIS_THROTTLE = 0;
    public static final int AXIS_ROLL = 1;
    public static final int AXIS_PITCH = 2;
    public static final int AXIS_YAW = 3;

    public static final int BTN_ARM = 0;
    public static final int BTN_MODE = 1;

    /**
     * -1 means no joystick is selected; readAxes() and readButtons() return null in that state.
     */
    private static int currentJoystick = -1;
    private static String controllerName = "";
    private static boolean connected = false;
    private static boolean isRCTransmitter = false;
    /**
     * Indexed by the AXIS_* constants; each slot holds the raw axis index taken from Config, or -1
     * until applyConfiguredAxisMap() first runs.
     */
    private static final int[] axisMap = {-1, -1, -1, -1};
    private static int lastButtonState = 0;

    /**
     * Null forces the next readAxes() to record the current raw values as rest positions, so the
     * sticks should be resting at that moment.
     */
    private static float[] axisCenter = null;
    private static int armButton = -1;
    private static int modeButton = -1;
    private static float[] lastRawAxes = null;
    private static float[] lastProcessedAxes = null;
    private static int logCounter = 0;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Two passes over the connected IDs: a joystick whose name matches a keyword wins even if it
     * has fewer than four axes, otherwise the first one reporting four or more axes is used, and
     * if neither exists all selection state is cleared.
     */
    public static void scan() {
        int[] ids = Joysticks.ids();
        for (int jid : ids) {
            String name = Joysticks.name(jid);
            if (name != null) {
                String lower = name.toLowerCase();
                if (lower.contains("tx") || lower.contains("radio") || lower.contains("transmitter")
                        || lower.contains("joystick") || lower.contains("gamepad") || lower.contains("controller")
                        || lower.contains("radiomaster") || lower.contains("pocket") || lower.contains("boxer")
                        || lower.contains("zorro") || lower.contains("t-lite") || lower.contains("t-pro")
                        || lower.contains("commander") || lower.contains("elrs") || lower.contains("jumper")
                        || lower.contains("betaflight") || lower.contains("ethos") || lower.contains("frsky")) {
                    setupController(jid, name);
                    return;
                }
            }
        }
        // Joysticks.axes() opens and caches a handle for each ID it probes, even ones that are not
        // selected.
        for (int jid : ids) {
            float[] axes = Joysticks.axes(jid);
            if (axes != null && axes.length >= 4) {
                String name = Joysticks.name(jid);
                setupController(jid, name != null ? name : "Unknown");
                return;
            }
        }
        // The log line is written only on the transition from connected to disconnected, so
        // repeated empty scans stay quiet.
        if (connected) LOGGER.info("Controller disconnected: \"{}\"", controllerName);
        connected = false;
        isRCTransmitter = false;
        currentJoystick = -1;
        controllerName = "";
        axisCenter = null;
    }

    private static void setupController(int jid, String name) {
        // Rescanning the same connected joystick returns here, which keeps its captured centers
        // instead of resetting them on the next line block.
        if (jid == currentJoystick && connected) return;
        currentJoystick = jid;
        controllerName = name;
        connected = true;
        LOGGER.info("Connected to controller: \"{}\" (joystick #{})", name, jid);

        String lower = name.toLowerCase();
        // A narrower keyword list than scan(): names matched only by words such as "gamepad",
        // "controller", "joystick" or "betaflight" are selected but get the gamepad processing
        // path.
        if (lower.contains("tx") || lower.contains("radio") || lower.contains("transmitter")
                || lower.contains("radiomaster") || lower.contains("pocket") || lower.contains("boxer")
                || lower.contains("zorro") || lower.contains("elrs") || lower.contains("jumper")
                || lower.contains("frsky") || lower.contains("ethos")) {
            isRCTransmitter = true;
        } else {
            isRCTransmitter = false;
        }

        applyConfiguredAxisMap();
        axisCenter = null;

        // arm and mode use the first two buttons, when present
        boolean[] buttons = Joysticks.buttons(currentJoystick);
        // The count includes the four synthesized hat bits per hat, so a device with no real
        // buttons but one hat still gets armButton 0, which is that hat's up direction.
        int btnCount = buttons != null ? buttons.length : 0;
        if (btnCount >= 2) { armButton = BTN_ARM; modeButton = BTN_MODE; }
        else if (btnCount >= 1) { armButton = BTN_ARM; modeButton = -1; }
        else { armButton = -1; modeButton = -1; }
    }

    public static String getControllerName() { return controllerName; }
    public static boolean isConnected() { return connected; }
    public static boolean isRCTransmitter() { return isRCTransmitter; }
    public static int getCurrentJoystick() { return currentJoystick; }

    public static float[] readAxes() {
        if (!connected || currentJoystick < 0) return null;
        // A changed mapping in Config invalidates the old centers, because they were read from
        // different raw indices.
        if (applyConfiguredAxisMap()) axisCenter = null;

        float[] raw = Joysticks.axes(currentJoystick);
        if (raw == null || raw.length < 4) {
            // Fewer than four axes is treated as a lost device; only a later scan() can set
            // connected again.
            connected = false;
            return null;
        }

        float[] o = new float[4];
        lastRawAxes = raw;

        if (isRCTransmitter) {
            // throttle is not centered: normalize [-1,1] to [0,1].
            int thrIdx = axisMap[AXIS_THROTTLE];
            boolean throttleMapped = thrIdx >= 0 && thrIdx < raw.length;
            // An unmapped throttle reads as -1, and thr01 is forced to 0 anyway, so the output is
            // 0 in both cases.
            float rawThr = throttleMapped ? raw[thrIdx] : -1.0f;
            // throttle uses its own invert option.
            if (Config.RC_INVERT_THROTTLE.get()) rawThr = -rawThr;
            // Example: a raw value of 0 gives (0+1)/2 = 0.5, which applyThrottleMid then sends to
            // the configured midpoint.
            float thr01 = throttleMapped ? Math.max(0f, Math.min(1f, (rawThr + 1.0f) / 2.0f)) : 0f;
            // throttle midpoint: half stick maps to `mid`.
            float mid = Config.RC_THROTTLE_MID.get().floatValue();
            o[AXIS_THROTTLE] = applyThrottleMid(thr01, mid);
            // centers for ROLL/PITCH/YAW only
            if (axisCenter == null) {
                axisCenter = new float[4];
                for (int i = 0; i < 4; i++) {
                    if (i == AXIS_THROTTLE) { axisCenter[i] = 0f; continue; } // throttle is NOT centered
                    int idx = axisMap[i];
                    axisCenter[i] = (idx >= 0 && idx < raw.length) ? raw[idx] : 0f;
                }
                LOGGER.info("RC TX centers: roll={} pitch={} yaw={} (throttle not centered)",
                        String.format("%.3f", axisCenter[AXIS_ROLL]),
                        String.format("%.3f", axisCenter[AXIS_PITCH]),
                        String.format("%.3f", axisCenter[AXIS_YAW]));
            }

            // throttle stays in [0, 1] - never centered/expo'd as sticks.
            for (int i = 0; i < 4; i++) {
                if (i == AXIS_THROTTLE) continue;
                // A stick sharing the throttle's raw index is zeroed so one physical axis never
                // drives both throttle and an attitude axis.
                if (axisMap[i] < 0 || axisMap[i] == axisMap[AXIS_THROTTLE]) { o[i] = 0f; continue; }
                float v = (axisMap[i] >= 0 && axisMap[i] < raw.length) ? raw[axisMap[i]] : 0f;
                v = applyInvert(i, v);
                float center = axisCenter[i];
                float centered = v - center;
                // Scaling by the distance to the nearer end lets the stick reach ±1: with center
                // 0.1, raw 1 gives 0.9/0.9 = 1 and raw -1 gives -1.1/0.9, clamped to -1.
                float range = 1.0f - Math.abs(center);
                if (range < 0.01f) range = 0.01f;
                o[i] = shapeAxis(Math.max(-1f, Math.min(1f, centered / range)));
            }
        } else {
            // gamepads: center all four axes
            if (axisCenter == null) {
                axisCenter = new float[4];
                for (int i = 0; i < 4; i++) {
                    int idx = axisMap[i];
                    axisCenter[i] = (idx >= 0 && idx < raw.length) ? raw[idx] : 0f;
                }
                LOGGER.info("Gamepad centers: thr={} roll={} pitch={} yaw={}",
                        String.format("%.3f", axisCenter[AXIS_THROTTLE]),
                        String.format("%.3f", axisCenter[AXIS_ROLL]),
                        String.format("%.3f", axisCenter[AXIS_PITCH]),
                        String.format("%.3f", axisCenter[AXIS_YAW]));
            }

            for (int i = 0; i < 4; i++) {
                float v = (axisMap[i] >= 0 && axisMap[i] < raw.length) ? raw[axisMap[i]] : 0f;
                // Unlike the transmitter path, the throttle itself is centered, inverted and
                // shaped here like the other sticks.
                if (axisMap[i] < 0 || (i != AXIS_THROTTLE && axisMap[i] == axisMap[AXIS_THROTTLE])) { o[i] = 0f; continue; }
                v = applyInvert(i, v);
                float center = axisCenter[i];
                float centered = v - center;
                // Example: with center 0.2, raw 1 gives 0.8/1.2 ≈ 0.667 and raw -1 gives -1.2/1.2
                // = -1.
                float range = 1.0f + Math.abs(center);
                if (range < 0.01f) range = 0.01f;
                o[i] = shapeAxis(Math.max(-1f, Math.min(1f, centered / range)));
            }

            // map the processed throttle from [-1,1] to [0,1], inverted
            o[AXIS_THROTTLE] = axisMap[AXIS_THROTTLE] >= 0 ? Math.max(0f, Math.min(1f, (-o[AXIS_THROTTLE] + 1.0f) / 2.0f)) : 0f;
        }

        // A copy is stored so callers that change the returned array do not alter the saved
        // snapshot.
        lastProcessedAxes = o.clone();

        return o;
    }

    public static float[] getLastProcessedAxes() { return lastProcessedAxes; }

    /**
     * Copies the four configured indices into axisMap and returns true when any slot differs from
     * its previous value, which callers use to reset the centers.
     */
    private static boolean applyConfiguredAxisMap() {
        boolean changed = false;
        int thr = Config.RC_AXIS_THROTTLE.get();
        int yaw = Config.RC_AXIS_YAW.get();
        int pitch = Config.RC_AXIS_PITCH.get();
        int roll = Config.RC_AXIS_ROLL.get();

        // Migration: replace the old default mapping with AETR order and save it.
        if (thr == 1 && yaw == 0 && pitch == 3 && roll == 2) {
            thr = 2;
            yaw = 3;
            pitch = 1;
            roll = 0;
            Config.RC_AXIS_THROTTLE.set(thr);
            Config.RC_AXIS_YAW.set(yaw);
            Config.RC_AXIS_PITCH.set(pitch);
            Config.RC_AXIS_ROLL.set(roll);
            Config.save();
            LOGGER.info("Migrated old RC axis defaults to AETR order: roll=0 pitch=1 throttle=2 yaw=3");
        }

        if (axisMap[AXIS_THROTTLE] != thr || axisMap[AXIS_YAW] != yaw || axisMap[AXIS_PITCH] != pitch || axisMap[AXIS_ROLL] != roll) {
            changed = true;
        }
        axisMap[AXIS_THROTTLE] = thr;
        axisMap[AXIS_YAW] = yaw;
        axisMap[AXIS_PITCH] = pitch;
        axisMap[AXIS_ROLL] = roll;
        return changed;
    }


    /**
     * Negates a value when the config flag for that AXIS_* slot is set; unknown axis numbers pass
     * through unchanged.
     */
    private static float applyInvert(int axis, float v) {
        boolean invert = switch (axis) {
            case AXIS_THROTTLE -> Config.RC_INVERT_THROTTLE.get();
            case AXIS_ROLL -> Config.RC_INVERT_ROLL.get();
            case AXIS_PITCH -> Config.RC_INVERT_PITCH.get();
            case AXIS_YAW -> Config.RC_INVERT_YAW.get();
            default -> false;
        };
        return invert ? -v : v;
    }

    /**
     * Piecewise-linear throttle curve: map `t` in [0,1] so that 0.5 -> `mid`.
     * mid==0.5 is the identity. Guarantees 0->0 and 1->1 for any `mid`.
     */
    static float applyThrottleMid(float t, float mid) {
        // Example with mid 0.3: t=0.25 gives 0.15, t=0.5 gives 0.3, and t=0.75 gives 0.3 +
        // 0.25·0.7·2 = 0.65.
        if (t <= 0.5f) {
            return t * mid * 2.0f;
        } else {
            return mid + (t - 0.5f) * (1.0f - mid) * 2.0f;
        }
    }

    private static float shapeAxis(float x) {
        float deadband = Config.RC_DEADBAND.get().floatValue();
        if (Math.abs(x) < deadband) return 0.0f;

        float sign = Math.signum(x);
        // Rescaling past the deadband keeps the output continuous at its edge: with deadband 0.05,
        // x=0.525 gives a = 0.475/0.95 = 0.5.
        float a = (Math.abs(x) - deadband) / (1.0f - deadband);

        // Expo blend: 0 = linear, 1 = cubic.
        float expo = Config.RC_EXPO.get().floatValue();
        // Continuing the example with expo 0.5: 0.5·0.5 + 0.125·0.5 = 0.3125.
        float shaped = a * (1.0f - expo) + (a * a * a) * expo;

        return sign * Math.max(0.0f, Math.min(1.0f, shaped));
    }

    /**
     * Returns the array kept from the last readAxes() call, not a fresh read, and null before the
     * first successful read.
     */
    public static float[] readRawAxes() { return lastRawAxes; }

    /**
     * Reduces the full button/hat array to two entries, arm and mode, using the indices chosen in
     * setupController(); an index beyond the current array leaves its entry false.
     */
    public static boolean[] readButtons() {
        if (!connected || currentJoystick < 0) return null;
        boolean[] buttons = Joysticks.buttons(currentJoystick);
        if (buttons == null || buttons.length == 0) return null;
        boolean[] out = new boolean[2]; // [0] = arm, [1] = mode
        int btnCount = buttons.length;
        if (armButton >= 0 && armButton < btnCount) out[0] = buttons[armButton];
        if (modeButton >= 0 && modeButton < btnCount) out[1] = buttons[modeButton];
        return out;
    }

    // Arm switch state from the last raw axes: the configured arm axis is ON when its
    // (optionally inverted) value is above 0. With no axis configured, the first axis not
    // mapped to throttle/roll/pitch/yaw that reads above 0.5 is saved as the arm axis.
    public static boolean isArmSwitchOn() {
        if (!connected) { return false; }
        float[] raw = lastRawAxes;
        if (raw == null) { return false; }
        boolean invert = Config.RC_INVERT_ARM.get();
        int cfg = Config.RC_AXIS_ARM.get();
        float v;
        // A configured index that is out of range for the current axis count skips both branches
        // and reports off.
        if (cfg >= 0 && cfg < raw.length) {
            v = invert ? -raw[cfg] : raw[cfg];
            return v > 0.0f;
        }
        // Auto-detection saves the first qualifying index to the config, so later calls take the
        // configured branch, where the threshold is 0 rather than 0.5.
        if (cfg < 0) {
            for (int i = 0; i < raw.length; i++) {
                // Axes already used for flight controls are skipped so a deflected stick is not
                // mistaken for the arm switch.
                if (i == axisMap[AXIS_THROTTLE] || i == axisMap[AXIS_ROLL]
                        || i == axisMap[AXIS_PITCH] || i == axisMap[AXIS_YAW]) continue;
                v = invert ? -raw[i] : raw[i];
                if (v > 0.5f) {
                    Config.RC_AXIS_ARM.set(i);
                    Config.save();
                    LOGGER.info("[RC-ARM] auto-detected arm switch on AUX axis {}", i);
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
