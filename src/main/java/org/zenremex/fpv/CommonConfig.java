/*
 * Declares the mod's common configuration as one NeoForge config spec with five sections:
 * controller (stick rates, radio link and failsafe, realism toggles), anti_drone (detector and
 * jammer), remote (link code, transmitter and goggle rules), dev (flight, explosion, camera and
 * debug tuning) and performance (logger quieting, client physics, substeps). A static initializer
 * builds every entry through one shared builder and then freezes the result into SPEC. The public
 * static handles are the values other code reads; each handle is filled once, by the initializer.
 */
package org.zenremex.fpv;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CommonConfig {
    /**
     * Shared only during class initialization; it is declared before the static block so it exists
     * when the block starts pushing sections.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Stick rate scales in the controller section, each bounded 0.1 to 3.0 with a default of 1.0.
     */
    public static final ModConfigSpec.DoubleValue RC_PITCH_RATE;
    public static final ModConfigSpec.DoubleValue RC_ROLL_RATE;
    public static final ModConfigSpec.DoubleValue RC_YAW_RATE;

    /**
     * Radio link timings in ticks; at 20 ticks per second the default timeout of 10 is half a
     * second. The timeout and recovery count have a floor of 1, while both failsafe phases may be
     * 0.
     */
    public static final ModConfigSpec.IntValue RADIO_PACKET_TIMEOUT_TICKS;
    public static final ModConfigSpec.IntValue RADIO_FAILSAFE_HOLD_TICKS;
    public static final ModConfigSpec.IntValue RADIO_FAILSAFE_NEUTRAL_TICKS;
    public static final ModConfigSpec.IntValue RADIO_RECOVERY_PACKETS;
    /**
     * Bounded 0.0 to 0.25 with a default of 0.05, so this cap can never exceed a quarter of full
     * throttle.
     */
    public static final ModConfigSpec.DoubleValue RADIO_ARM_THROTTLE_MAXIMUM;
    public static final ModConfigSpec.DoubleValue RADIO_FAILSAFE_THROTTLE;
    /**
     * Defaults to 512 within 16 to 8192.
     */
    public static final ModConfigSpec.DoubleValue RADIO_BASE_RANGE;
    public static final ModConfigSpec.DoubleValue RADIO_LOS_PENALTY;
    /**
     * Bounded 0.01 to 1.0, so the smoothing factor can never be zero.
     */
    public static final ModConfigSpec.DoubleValue RADIO_RSSI_EMA_ALPHA;
    /**
     * Default 5 ticks, which at 20 ticks per second is four updates a second.
     */
    public static final ModConfigSpec.IntValue RADIO_RSSI_UPDATE_TICKS;
    /**
     * Default VTX range multiplier.
     */
    public static final ModConfigSpec.DoubleValue RADIO_DEFAULT_VTX_RANGE_MULTIPLIER;

    public static final ModConfigSpec.BooleanValue REALISTIC_BATTERY;
    public static final ModConfigSpec.BooleanValue REALISTIC_RADIO;

    /** Radius of the Drone Detector. */
    public static final ModConfigSpec.DoubleValue DETECTOR_RADIUS;
    /** How often, in ticks, a Drone Detector re-scans. */
    public static final ModConfigSpec.IntValue DETECTOR_SCAN_INTERVAL_TICKS;
    /** Radius of the jammer interference field. */
    public static final ModConfigSpec.DoubleValue JAMMER_RADIUS;
    /**
     * Strength is capped at 1.0 with a floor of 0.05; the RSSI value is bounded 0.0 to 1.0.
     */
    public static final ModConfigSpec.DoubleValue JAMMER_MAXIMUM_STRENGTH;
    public static final ModConfigSpec.DoubleValue JAMMER_PACKET_LOSS_RSSI;

    /**
     * Lives in the remote section and is defined without a range or custom validator.
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_LINK_CODE;
    /**
     * Declared here but defined in the anti_drone section right after the jammer radius, bounded 5
     * to 200 ticks like the detector scan.
     */
    public static final ModConfigSpec.IntValue JAMMER_SCAN_INTERVAL_TICKS;

    /** When true, flying a drone or plane needs an RC transmitter in hand. */
    public static final ModConfigSpec.BooleanValue REQUIRE_TRANSMITTER;
    /** When true, FPV view requires goggles; without them you're line-of-sight. */
    public static final ModConfigSpec.BooleanValue REQUIRE_GOGGLES_FOR_FPV;
    /** Transmitter range, in blocks. */
    public static final ModConfigSpec.DoubleValue TX_RANGE;
    /** Range of a long-range transmitter, in blocks. */
    public static final ModConfigSpec.DoubleValue TX_LR_RANGE;

    /** Global thrust multiplier. */
    public static final ModConfigSpec.DoubleValue DEV_POWER_MULT;
    /** Global drag multiplier. */
    public static final ModConfigSpec.DoubleValue DEV_DRAG_MULT;
    /**
     * Bounded 10 to 150 m/s with a default of 60.
     */
    public static final ModConfigSpec.DoubleValue DEV_MAX_SPEED;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_POWER;
    /**
     * Break share is capped at 100 percent, while fling may go to 200 percent.
     */
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_BLOCK_BREAK_PERCENT;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_BLOCK_FLING_PERCENT;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_MOB_DAMAGE_MULT;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_CAMERA_BACKSTEP;
    public static final ModConfigSpec.DoubleValue DEV_EXPLOSION_CAMERA_SECONDS;
    /**
     * Bounded 0 to 12 with a default of 6.
     */
    public static final ModConfigSpec.IntValue DEV_CHUNK_RADIUS;
    public static final ModConfigSpec.DoubleValue DEV_HITBOX_SCALE;
    public static final ModConfigSpec.DoubleValue DEV_HITBOX_Y_OFFSET;
    /**
     * Defined in the dev section although its name has no DEV prefix; bounded 0.0 to 1.5.
     */
    public static final ModConfigSpec.DoubleValue FPV_CAMERA_HEIGHT;
    public static final ModConfigSpec.BooleanValue DEV_NO_DAMAGE;
    /**
     * Also defined in the dev section despite the missing prefix.
     */
    public static final ModConfigSpec.BooleanValue INFINITE_AMMO;
    public static final ModConfigSpec.BooleanValue DEV_VERBOSE_LOG;

    /**
     * Loggers quieted down at startup, as {@code "prefix"} or {@code "prefix=LEVEL"} (default
     * level WARN).
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> QUIET_LOGGERS;

    /** Client-side simulation of the piloted drone. */
    public static final ModConfigSpec.BooleanValue CLIENT_PHYSICS;

    /**
     * How many physics integration steps quadcopters take per tick.
     */
    public static final ModConfigSpec.IntValue PHYSICS_SUBSTEPS;

    /**
     * Assigned last in the static block, after every entry is defined and every section popped, so
     * it holds the full tree.
     */
    public static final ModConfigSpec SPEC;

    static {
        // Each push opens a nested section for the entries after it; every push is matched by a
        // pop before the next section or the build.
        BUILDER.push("controller");
        RC_PITCH_RATE = BUILDER.defineInRange("pitchRate", 1.0, 0.1, 3.0);
        RC_ROLL_RATE = BUILDER.defineInRange("rollRate", 1.0, 0.1, 3.0);
        RC_YAW_RATE = BUILDER.defineInRange("yawRate", 1.0, 0.1, 3.0);

        RADIO_PACKET_TIMEOUT_TICKS = BUILDER.defineInRange("packetTimeoutTicks", 10, 1, 200);
        RADIO_FAILSAFE_HOLD_TICKS = BUILDER.defineInRange("failsafeHoldTicks", 4, 0, 200);
        RADIO_FAILSAFE_NEUTRAL_TICKS = BUILDER.defineInRange("failsafeNeutralTicks", 10, 0, 400);
        RADIO_RECOVERY_PACKETS = BUILDER.defineInRange("recoveryPackets", 10, 1, 200);
        RADIO_ARM_THROTTLE_MAXIMUM = BUILDER.defineInRange("armThrottleMaximum", 0.05, 0.0, 0.25);
        RADIO_FAILSAFE_THROTTLE = BUILDER.defineInRange("failsafeThrottle", 0.0, 0.0, 1.0);
        RADIO_BASE_RANGE = BUILDER.defineInRange("baseRange", 512.0, 16.0, 8192.0);
        RADIO_LOS_PENALTY = BUILDER.defineInRange("losPenalty", 0.35, 0.0, 1.0);
        RADIO_RSSI_EMA_ALPHA = BUILDER.defineInRange("rssiEmaAlpha", 0.15, 0.01, 1.0);
        RADIO_RSSI_UPDATE_TICKS = BUILDER.defineInRange("rssiUpdateTicks", 5, 1, 100);
        RADIO_DEFAULT_VTX_RANGE_MULTIPLIER = BUILDER.defineInRange("defaultVtxRangeMultiplier", 1.0, 0.1, 10.0);

        REALISTIC_BATTERY = BUILDER
                .comment("Drain batteries and apply voltage sag. Disable for unlimited flight time.")
                .define("realisticBattery", true);
        REALISTIC_RADIO = BUILDER
                .comment("Apply radio range, line-of-sight loss and jammer interference.")
                .define("realisticRadio", true);
        BUILDER.pop();

        BUILDER.push("anti_drone");
        DETECTOR_RADIUS = BUILDER.defineInRange("detectorRadius", 32.0, 4.0, 128.0);
        DETECTOR_SCAN_INTERVAL_TICKS = BUILDER.defineInRange("detectorScanIntervalTicks", 10, 5, 200);
        JAMMER_RADIUS = BUILDER.defineInRange("jammerRadius", 24.0, 4.0, 128.0);
        JAMMER_SCAN_INTERVAL_TICKS = BUILDER.defineInRange("jammerScanIntervalTicks", 10, 5, 200);
        JAMMER_MAXIMUM_STRENGTH = BUILDER.defineInRange("jammerMaximumStrength", 1.0, 0.05, 1.0);
        JAMMER_PACKET_LOSS_RSSI = BUILDER.defineInRange("jammerPacketLossRssi", 0.5, 0.0, 1.0);
        BUILDER.pop();

        BUILDER.push("remote");
        // The remote section starts with this entry.
        DEFAULT_LINK_CODE = BUILDER.define("defaultLinkCode", "");
        REQUIRE_TRANSMITTER = BUILDER
                .comment("Flying a drone or plane requires an RC transmitter in hand.")
                .define("requireTransmitter", true);
        REQUIRE_GOGGLES_FOR_FPV = BUILDER
                .comment("FPV view requires goggles; without them you fly line-of-sight.")
                .define("requireGogglesForFpv", true);
        TX_RANGE = BUILDER.defineInRange("transmitterRange", 256.0, 16.0, 8192.0);
        TX_LR_RANGE = BUILDER.defineInRange("transmitterLongRange", 1024.0, 16.0, 16384.0);
        BUILDER.pop();

        BUILDER.push("dev");
        DEV_POWER_MULT = BUILDER.defineInRange("powerMultiplier", 1.0, 0.2, 5.0);
        DEV_DRAG_MULT = BUILDER.defineInRange("dragMultiplier", 1.0, 0.1, 6.0);
        DEV_MAX_SPEED = BUILDER.comment(
                "Quadcopter speed ceiling in m/s. Only cuts speed; thrust and drag decide how fast a drone really goes. Planes use their frame limit."
        ).defineInRange("maxSpeed", 60.0, 10.0, 150.0);
        // Since 4.0 counts as 1x, the range 0.4 to 40.0 spans 0.1x to 10x.
        DEV_EXPLOSION_POWER = BUILDER.comment(
                "Global warhead scale. 4.0 is 1x; every family keeps its own blast/crater ratio."
        ).defineInRange("explosionPower", 4.0, 0.4, 40.0);
        DEV_EXPLOSION_BLOCK_BREAK_PERCENT =
                BUILDER.defineInRange("explosionBlockBreakPercent", 100.0, 0.0, 100.0);
        DEV_EXPLOSION_BLOCK_FLING_PERCENT =
                BUILDER.defineInRange("explosionBlockFlingPercent", 100.0, 0.0, 200.0);
        DEV_EXPLOSION_MOB_DAMAGE_MULT = BUILDER.defineInRange("explosionMobDamageMultiplier", 1.0, 0.0, 5.0);
        DEV_EXPLOSION_CAMERA_BACKSTEP = BUILDER.defineInRange("explosionCameraBackstep", 8.0, 0.0, 40.0);
        // Bounded 0 to 6 seconds.
        DEV_EXPLOSION_CAMERA_SECONDS = BUILDER.defineInRange("explosionCameraSeconds", 5.0, 0.0, 6.0);
        DEV_CHUNK_RADIUS = BUILDER.comment(
                "Chunk radius streamed to a remote pilot. 0 disables the extra streaming entirely."
        ).defineInRange("chunkRadius", 6, 0, 12);
        DEV_HITBOX_SCALE = BUILDER.defineInRange("hitboxScale", 1.0, 0.2, 3.0);
        DEV_HITBOX_Y_OFFSET = BUILDER.defineInRange("hitboxYOffset", 0.0, -1.0, 1.0);
        FPV_CAMERA_HEIGHT = BUILDER.defineInRange("fpvCameraHeight", 0.5, 0.0, 1.5);
        DEV_NO_DAMAGE = BUILDER.comment("Drones and their components take no wear or crash damage.")
                .define("noDamage", false);
        INFINITE_AMMO = BUILDER.comment("Rocket pods and payload bays fire without using up loaded ammo.")
                .define("infiniteAmmo", false);
        DEV_VERBOSE_LOG = BUILDER.comment(
                "Write per-tick flight/controller/chunk traces to the log. Costly: only for debugging."
        ).define("verboseLog", false);
        BUILDER.pop();

        BUILDER.push("performance");
        // The validator accepts only non-blank String entries, so a number or a whitespace-only
        // entry fails validation; defineListAllowEmpty lets the whole list be empty. The supplier
        // returns the default list, which quiets one logger prefix at WARN.
        QUIET_LOGGERS = BUILDER.comment(
                "Loggers to quiet down at startup, as \"prefix\" or \"prefix=LEVEL\" (default level WARN).",
                "Some physics mods log every sub-level move at INFO, which stalls the server thread on disk I/O.",
                "Leave the list empty to touch nothing."
        ).defineListAllowEmpty(
                List.of("quietLoggers"),
                () -> List.of("dev.ryanhcode.sable=WARN"),
                o -> o instanceof String s && !s.isBlank()
        );
        CLIENT_PHYSICS = BUILDER.comment(
                "Simulate the drone you pilot on your own client and send the resulting pose to the server.",
                "Keeps the drone responsive when the server tick is slow, at the cost of server authority."
        ).define("clientSidePhysics", true);
        // With 4 steps giving 80 Hz, each step is one twentieth of a second divided by the step
        // count; the allowed 1 to 8 therefore spans 20 Hz to 160 Hz.
        PHYSICS_SUBSTEPS = BUILDER.comment(
                "Physics integration steps per game tick for quadcopters. 4 = 80 Hz.",
                "One 20 Hz step moves a fast drone three blocks at a time, which integrates",
                "drag badly and can step straight through a wall. Higher costs more CPU."
        ).defineInRange("physicsSubsteps", 4, 1, 8);
        BUILDER.pop();

        // Entries defined after this call would not be part of SPEC, which is why the build comes
        // only after the last pop.
        SPEC = BUILDER.build();
    }

    /**
     * Private so the holder of static handles is never instantiated.
     */
    private CommonConfig() {
    }
}
