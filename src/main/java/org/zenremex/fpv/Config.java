/*
 * Declares the mod's configuration spec and exposes every setting as a public static handle that
 * other code reads and writes. The static block walks one ModConfigSpec.Builder through five
 * sections (keyboard and mouse, controller, dev, hud, sound), defines each value with its key,
 * default and allowed range, and then builds SPEC. Many fields are not defined here at all: they
 * point at values that already belong to CommonConfig, so callers have a single class to read from
 * while those entries stay stored in the other spec. save persists both specs together, so a
 * change made through either kind of field reaches disk.
 */
package org.zenremex.fpv;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {

    /**
     * Used only while the static block runs. Every push, define and pop is applied in order, and
     * build at the end turns the finished tree into SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Blank finals: fields without an initializer must be assigned exactly once in the static
     * block below, or the class does not compile. Fields with an initializer are instead set in
     * textual order before that block runs.
     */
    public static final ModConfigSpec.DoubleValue KEYBOARD_YAW_SENSITIVITY;
    public static final ModConfigSpec.DoubleValue MOUSE_PITCH_SENSITIVITY;
    public static final ModConfigSpec.DoubleValue MOUSE_ROLL_SENSITIVITY;
    public static final ModConfigSpec.DoubleValue MOUSE_SMOOTHING;
    public static final ModConfigSpec.DoubleValue MOUSE_RETURN;
    public static final ModConfigSpec.DoubleValue MOUSE_DEADBAND;

    public static final ModConfigSpec.DoubleValue RC_DEADBAND;
    public static final ModConfigSpec.DoubleValue RC_EXPO;
    /**
     * An alias, not a new entry. Reading this field triggers CommonConfig's class initialization,
     * and the field then holds the same value object, so get and set act on the common spec's
     * stored value.
     */
    public static final ModConfigSpec.DoubleValue RC_PITCH_RATE = CommonConfig.RC_PITCH_RATE;
    public static final ModConfigSpec.DoubleValue RC_ROLL_RATE = CommonConfig.RC_ROLL_RATE;
    public static final ModConfigSpec.DoubleValue RC_YAW_RATE = CommonConfig.RC_YAW_RATE;
    public static final ModConfigSpec.DoubleValue RC_THROTTLE_MID;
    public static final ModConfigSpec.IntValue RC_AXIS_THROTTLE;
    public static final ModConfigSpec.IntValue RC_AXIS_YAW;
    public static final ModConfigSpec.IntValue RC_AXIS_PITCH;
    public static final ModConfigSpec.IntValue RC_AXIS_ROLL;
    public static final ModConfigSpec.IntValue RC_AXIS_ARM;
    public static final ModConfigSpec.BooleanValue RC_INVERT_THROTTLE;
    public static final ModConfigSpec.BooleanValue RC_INVERT_YAW;
    public static final ModConfigSpec.BooleanValue RC_INVERT_PITCH;
    public static final ModConfigSpec.BooleanValue RC_INVERT_ROLL;
    public static final ModConfigSpec.BooleanValue RC_INVERT_ARM;
    /**
     * These four booleans are stored like any other entry in this spec. What they trigger depends
     * entirely on the code that checks and sets them, and setting one back to false in the file
     * makes that check see it as unset again.
     */
    public static final ModConfigSpec.BooleanValue RC_TX_DEFAULTS_APPLIED;
    public static final ModConfigSpec.BooleanValue RC_TX_DEFAULTS_V2;
    public static final ModConfigSpec.BooleanValue RC_TX_DEFAULTS_V3;
    public static final ModConfigSpec.BooleanValue RC_TX_DEFAULTS_V4;
    /**
     * This alias and the others from CommonConfig are not touched by the builder here, so they
     * never appear in SPEC's sections. They are only written when CommonConfig.SPEC is saved.
     */
    public static final ModConfigSpec.BooleanValue REALISTIC_BATTERY = CommonConfig.REALISTIC_BATTERY;
    public static final ModConfigSpec.BooleanValue REALISTIC_RADIO = CommonConfig.REALISTIC_RADIO;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_LINK_CODE = CommonConfig.DEFAULT_LINK_CODE;
    public static final ModConfigSpec.DoubleValue DEV_POWER_MULT = CommonConfig.DEV_POWER_MULT;
    public static final ModConfigSpec.DoubleValue DEV_DRAG_MULT = CommonConfig.DEV_DRAG_MULT;
    public static final ModConfigSpec.DoubleValue DEV_MAX_SPEED = CommonConfig.DEV_MAX_SPEED;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_POWER = CommonConfig.DEV_EXPLOSION_POWER;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_BLOCK_BREAK_PERCENT = CommonConfig.DEV_EXPLOSION_BLOCK_BREAK_PERCENT;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_BLOCK_FLING_PERCENT = CommonConfig.DEV_EXPLOSION_BLOCK_FLING_PERCENT;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_MOB_DAMAGE_MULT = CommonConfig.DEV_EXPLOSION_MOB_DAMAGE_MULT;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_CAMERA_BACKSTEP = CommonConfig.DEV_EXPLOSION_CAMERA_BACKSTEP;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_CAMERA_SECONDS = CommonConfig.DEV_EXPLOSION_CAMERA_SECONDS;
    public static final ModConfigSpec.IntValue DEV_CHUNK_RADIUS = CommonConfig.DEV_CHUNK_RADIUS;
    public static final ModConfigSpec.DoubleValue DEV_HITBOX_SCALE = CommonConfig.DEV_HITBOX_SCALE;
    public static final ModConfigSpec.DoubleValue DEV_HITBOX_Y_OFFSET = CommonConfig.DEV_HITBOX_Y_OFFSET;
    public static final ModConfigSpec.BooleanValue DEV_NO_DAMAGE = CommonConfig.DEV_NO_DAMAGE;
    public static final ModConfigSpec.BooleanValue DEV_VERBOSE_LOG = CommonConfig.DEV_VERBOSE_LOG;
    public static final ModConfigSpec.DoubleValue FPV_CAMERA_HEIGHT = CommonConfig.FPV_CAMERA_HEIGHT;
    public static final ModConfigSpec.BooleanValue FPV_PROPS_IN_VIEW;
    public static final ModConfigSpec.BooleanValue SLIM_FRAMES;
    public static final ModConfigSpec.DoubleValue FPV_PROPS_FORWARD;
    public static final ModConfigSpec.DoubleValue FPV_PROPS_DOWN;
    public static final ModConfigSpec.DoubleValue FPV_PROPS_SCALE;
    public static final ModConfigSpec.BooleanValue HUD_HINTS;
    public static final ModConfigSpec.BooleanValue HUD_TELEMETRY;
    public static final ModConfigSpec.BooleanValue HUD_STICKS;
    public static final ModConfigSpec.BooleanValue HUD_ROLL_LINE;
    public static final ModConfigSpec.BooleanValue HUD_PITCH_LADDER;
    public static final ModConfigSpec.BooleanValue HUD_THROTTLE_BAR;
    public static final ModConfigSpec.BooleanValue HUD_CROSSHAIR;
    public static final ModConfigSpec.BooleanValue HUD_HEADING;
    public static final ModConfigSpec.BooleanValue HUD_DAMAGE;
    public static final ModConfigSpec.BooleanValue HUD_NETSTATS;
    public static final ModConfigSpec.DoubleValue SOUND_MOTOR_VOLUME;
    public static final ModConfigSpec.DoubleValue SOUND_EFFECTS_VOLUME;
    public static final ModConfigSpec SPEC;

    static {
        // Each push opens a nested section that lasts until the matching pop. A missing pop would
        // nest every later section inside this one and change their keys, for example
        // keyboard_mouse.controller.deadband instead of controller.deadband.
        BUILDER.push("keyboard_mouse");
        // defineInRange gives the minimum, then the maximum. A stored value outside that range
        // fails the spec's validation and is corrected on load, so readers can rely on the bounds.
        // Here yaw sensitivity always stays between 0.05 and 1.0.
        KEYBOARD_YAW_SENSITIVITY = BUILDER.comment("Yaw rate for A/D keys. 1.0 = full drone yaw rate.")
                .defineInRange("keyboardYawSensitivity", 0.45D, 0.05D, 1.0D);
        MOUSE_PITCH_SENSITIVITY = BUILDER.comment("Mouse vertical sensitivity for pitch.")
                .defineInRange("mousePitchSensitivity", 0.035D, 0.005D, 0.2D);
        MOUSE_ROLL_SENSITIVITY = BUILDER.comment("Mouse horizontal sensitivity for roll.")
                .defineInRange("mouseRollSensitivity", 0.035D, 0.005D, 0.2D);
        // The upper bound of 0.85 is below 1.0, so the setting can never reach full smoothing.
        MOUSE_SMOOTHING = BUILDER.comment("Mouse input smoothing. 0 = raw, 0.85 = very smooth.")
                .defineInRange("mouseSmoothing", 0.35D, 0.0D, 0.85D);
        MOUSE_RETURN = BUILDER.comment("How fast the mouse sticks spring back to center. 0 = they hold their position (old behaviour).")
                .defineInRange("mouseReturn", 0.25D, 0.0D, 1.0D);
        MOUSE_DEADBAND = BUILDER.comment("Ignore tiny mouse input to prevent camera/attitude jitter.")
                .defineInRange("mouseDeadband", 0.025D, 0.0D, 0.2D);
        BUILDER.pop();

        BUILDER.push("controller");
        // Deadband and expo are fractions of full stick travel. With the defaults, 0.08 of each
        // stick's travel around center is ignored and expo 0.25 is applied to the rest.
        RC_DEADBAND = BUILDER.comment("RC stick deadband.").defineInRange("deadband", 0.08D, 0.0D, 0.25D);
        RC_EXPO = BUILDER.comment("RC expo. 0 = linear, 0.7 = softer center.").defineInRange("expo", 0.25D, 0.0D, 0.8D);
        // Range 0.1 to 0.9 keeps the midpoint strictly inside the output range, so the curve
        // through the 50% stick point never meets either end.
        RC_THROTTLE_MID = BUILDER.comment("Throttle output at 50% stick. 0.5 = linear (default). >0.5 = more precision around hover, hover needs less stick. <0.5 = more sensitivity above 50% stick (not recommended).")
                .defineInRange("throttleMid", 0.5D, 0.1D, 0.9D);
        // Axis indices run from -1 to 15, which allows sixteen physical axes, with -1 as the off
        // value. The defaults map roll to 0, pitch to 1, throttle to 2 and yaw to 3.
        RC_AXIS_THROTTLE = BUILDER.comment("Throttle axis index. -1 disables this channel.").defineInRange("axisThrottle", 2, -1, 15);
        RC_AXIS_YAW = BUILDER.comment("Yaw axis index. -1 disables this channel.").defineInRange("axisYaw", 3, -1, 15);
        RC_AXIS_PITCH = BUILDER.comment("Pitch axis index. -1 disables this channel.").defineInRange("axisPitch", 1, -1, 15);
        RC_AXIS_ROLL = BUILDER.comment("Roll axis index. -1 disables this channel.").defineInRange("axisRoll", 0, -1, 15);
        // Unlike the four stick axes, arm defaults to -1, so its channel starts unassigned.
        RC_AXIS_ARM = BUILDER.comment("Arm AUX channel index on RC transmitters (switch axis). -1 = auto-detect on first switch flip. Arm when the axis reads above center.").defineInRange("axisArm", -1, -1, 15);
        // Each invert flag pairs with the axis index of the same name above. The flags are
        // independent, so yaw alone defaults to true.
        RC_INVERT_THROTTLE = BUILDER.comment("Invert throttle axis before mapping to 0..1.").define("invertThrottle", false);
        RC_INVERT_YAW = BUILDER.comment("Invert yaw axis. Default true: RadioMaster Pocket left stick horizontal reports inverted sign in HID mode.").define("invertYaw", true);
        RC_INVERT_PITCH = BUILDER.comment("Invert pitch axis.").define("invertPitch", false);
        RC_INVERT_ROLL = BUILDER.comment("Invert roll axis.").define("invertRoll", false);
        RC_INVERT_ARM = BUILDER.comment("Invert the arm AUX channel (use when your arm switch reads high while disarmed).").define("invertArm", false);
        RC_TX_DEFAULTS_APPLIED = BUILDER.comment("Internal flag: set to true after RC transmitter axis defaults are applied once on first connect.").define("rcTxDefaultsApplied", false);
        RC_TX_DEFAULTS_V2 = BUILDER.comment("Internal flag: v2 migration that corrects invertPitch back to false.").define("rcTxDefaultsV2", false);
        RC_TX_DEFAULTS_V3 = BUILDER.comment("Internal flag: v3 migration that resets throttleMid to 0.5 (linear).").define("rcTxDefaultsV3", false);
        RC_TX_DEFAULTS_V4 = BUILDER.comment("Internal flag: v4 migration that raises chunkRadius to 8 for chunk streaming.").define("rcTxDefaultsV4", false);
        BUILDER.pop();

        // Although this section is named dev, it holds only the in-view model and frame options
        // defined here. The dev tuning values above are aliases and live in CommonConfig.
        BUILDER.push("dev");
        FPV_PROPS_IN_VIEW = BUILDER.comment("Show the front motors and propellers in the FPV view.")
                .define("fpvPropsInView", false);
        SLIM_FRAMES = BUILDER.comment("Render quadcopter frames with the slim, narrow-body models.")
                .define("slimFrames", true);
        // These three values position the drone model in front of the camera. forward runs from 0
        // to 2.5 blocks, down runs from -1.5 to 1.0 blocks, and scale runs from 0.2 to 3.0.
        FPV_PROPS_FORWARD = BUILDER.comment("How far ahead of the camera the drone model sits (blocks). Bigger = further into the screen / smaller on screen.")
                .defineInRange("fpvPropsForward", 0.8D, 0.0D, 2.5D);
        FPV_PROPS_DOWN = BUILDER.comment("Vertical offset of the drone model from the camera line (blocks). Negative = lower into the bottom of the view.")
                .defineInRange("fpvPropsDown", -0.45D, -1.5D, 1.0D);
        FPV_PROPS_SCALE = BUILDER.comment("Size multiplier for the in-view drone model.")
                .defineInRange("fpvPropsScale", 1.0D, 0.2D, 3.0D);
        BUILDER.pop();

        // Each hud flag switches one overlay element on its own, and every one defaults to true.
        BUILDER.push("hud");
        HUD_HINTS = BUILDER.comment("Show the top-left control-key hint list.").define("showHints", true);
        HUD_TELEMETRY = BUILDER.comment("Show telemetry text (mode, arm, battery, RSSI, altitude, TX, speed).").define("showTelemetry", true);
        HUD_STICKS = BUILDER.comment("Show stick position boxes.").define("showSticks", true);
        HUD_ROLL_LINE = BUILDER.comment("Show the tilting dashed roll line.").define("showRollLine", true);
        HUD_PITCH_LADDER = BUILDER.comment("Show the pitch ladder.").define("showPitchLadder", true);
        HUD_THROTTLE_BAR = BUILDER.comment("Show the throttle bar and percentage.").define("showThrottleBar", true);
        HUD_CROSSHAIR = BUILDER.comment("Show the center crosshair.").define("showCrosshair", true);
        HUD_HEADING = BUILDER.comment("Show the compass heading.").define("showHeading", true);
        HUD_DAMAGE = BUILDER.comment("Show bottom-right damage badges for worn props, motors and frame.").define("showDamage", true);
        HUD_NETSTATS = BUILDER.comment("Show LINK (control round-trip) and SRV (server tick time) on the telemetry column.").define("showNetStats", true);
        BUILDER.pop();

        BUILDER.push("sound");
        // Both volumes are factors from 0 to 1, so they can only lower loudness and never raise
        // it. Motors start at half volume and effects at full volume.
        SOUND_MOTOR_VOLUME = BUILDER.comment("Loudness of drone and plane motors, on top of the vanilla sound sliders.")
                .defineInRange("motorVolume", 0.5D, 0.0D, 1.0D);
        SOUND_EFFECTS_VOLUME = BUILDER.comment("Loudness of every other FPV sound: arming, explosions, jammers, stations.")
                .defineInRange("effectsVolume", 1.0D, 0.0D, 1.0D);
        BUILDER.pop();

        // Must come after every define and the final pop, because entries defined after build
        // would not be part of SPEC. It is the last assignment, so all blank finals are set by the
        // time the class finishes initializing.
        SPEC = BUILDER.build();
    }

    /**
     * Writes the current values of both specs to their files, first this one, then CommonConfig's.
     * Values changed with set on any handle, aliases included, are persisted by this one call.
     */
    public static void save() {
        SPEC.save();
        CommonConfig.SPEC.save();
    }
}
