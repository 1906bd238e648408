/*
 * Binds each server-tunable rule to an id, a common config entry, and a min and max. Each rule's
 * value is a double indexed by its ordinal. localValues reads the config, setRemote installs a
 * server snapshot over it, value prefers that snapshot, and clearRemote drops it. Boolean entries
 * map to 1 or 0 in both directions, and setLocal clamps before writing back.
 */
package org.zenremex.fpv.rules;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.zenremex.fpv.CommonConfig;

/**
 * One tunable rule presented uniformly: a config-backed value that may be overridden by a live
 * snapshot from the server. Flags read as 1/0; booleans ride in the same double array as the sliders.
 */
public enum ServerRule {
    /**
     * For a rule backed by a BooleanValue, clamp ignores min and max and snaps to 0 or 1. The
     * bounds apply only to numeric entries.
     */
    BATTERY("battery", CommonConfig.REALISTIC_BATTERY, 0, 1),
    INFINITE_AMMO("infiniteAmmo", CommonConfig.INFINITE_AMMO, 0, 1),
    NO_DAMAGE("noDamage", CommonConfig.DEV_NO_DAMAGE, 0, 1),
    RADIO("radio", CommonConfig.REALISTIC_RADIO, 0, 1),
    REQUIRE_TRANSMITTER("requireTransmitter", CommonConfig.REQUIRE_TRANSMITTER, 0, 1),
    REQUIRE_GOGGLES("requireGoggles", CommonConfig.REQUIRE_GOGGLES_FOR_FPV, 0, 1),
    EXPLOSION_POWER("explosionPower", CommonConfig.DEV_EXPLOSION_POWER, 0.4, 40),
    BLOCK_BREAK("blockBreak", CommonConfig.DEV_EXPLOSION_BLOCK_BREAK_PERCENT, 0, 100),
    DEBRIS("debris", CommonConfig.DEV_EXPLOSION_BLOCK_FLING_PERCENT, 0, 200),
    MOB_DAMAGE("mobDamage", CommonConfig.DEV_EXPLOSION_MOB_DAMAGE_MULT, 0, 5),
    BLAST_CAMERA("blastCameraSeconds", CommonConfig.DEV_EXPLOSION_CAMERA_SECONDS, 0, 6),
    MOTOR_POWER("motorPower", CommonConfig.DEV_POWER_MULT, 0.2, 5),
    MAX_SPEED("maxSpeed", CommonConfig.DEV_MAX_SPEED, 10, 150);

    public final String id;
    public final double min;
    public final double max;

    private final ModConfigSpec.ConfigValue<?> config;

    ServerRule(String id, ModConfigSpec.ConfigValue<?> config, double min, double max) {
        this.id = id;
        this.config = config;
        this.min = min;
        this.max = max;
    }

    public boolean flag() {
        // Whether a rule is a flag depends on the type of its config entry, not on its range.
        return config instanceof ModConfigSpec.BooleanValue;
    }

    public boolean on() {
        return value() >= 0.5;
    }

    /** The live value: the server's synced value when one has been received, else the local config. */
    public double value() {
        var synced = remote;
        // The volatile field is read once, so the null check and the lookup see the same array.
        // setRemote always installs an array of values().length entries, which keeps the ordinal
        // index in bounds.
        return synced != null ? synced[ordinal()] : local();
    }

    /** Straight from the local config. */
    public double local() {
        return toDouble(config.get());
    }

    public double defaultValue() {
        return toDouble(config.getDefault());
    }

    /** Clamp an operator-entered value into type/range. */
    public double clamp(double v) {
        if (flag()) {
            return v >= 0.5 ? 1 : 0;
        }
        // Example with MAX_SPEED: clamp(200) gives 150 and clamp(5) gives 10.
        return Math.max(min, Math.min(max, v));
    }

    /** Clamp and write into the local config. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setLocal(double v) {
        double clamped = clamp(v);
        // Boolean entries need a boolean, so the clamped 0 or 1 is turned back into one. Other
        // entries get the clamped double through the raw type.
        if (config instanceof ModConfigSpec.BooleanValue b) {
            b.set(clamped >= 0.5);
        } else {
            ((ModConfigSpec.ConfigValue) config).set(clamped);
        }
    }

    public String format(double v) {
        if (flag()) {
            return v >= 0.5 ? "true" : "false";
        }
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.replaceAll("0+$", "");
        // Trailing zeros are trimmed after two decimals: 2.50 becomes 2.5, and 3.00 becomes "3."
        // and then 3.
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    public static ServerRule byId(String id) {
        for (ServerRule rule : values()) {
            if (rule.id.equals(id)) {
                return rule;
            }
        }
        // Unknown ids give null.
        return null;
    }

    public static double[] localValues() {
        double[] out = new double[values().length];
        for (ServerRule rule : values()) {
            out[rule.ordinal()] = rule.local();
        }
        return out;
    }

    public static double[] currentValues() {
        double[] out = new double[values().length];
        for (ServerRule rule : values()) {
            out[rule.ordinal()] = rule.value();
        }
        return out;
    }

    /** Snapshot from the server: overrides local values until {@link #clearRemote()}. */
    public static void setRemote(double[] values) {
        // Starting from the local values lets a short snapshot fall back per rule. A 10-entry
        // array overrides the first 10 ordinals, and the last three keep their local values. Extra
        // entries are ignored.
        double[] copy = localValues();
        System.arraycopy(values, 0, copy, 0, Math.min(values.length, copy.length));
        remote = copy;
    }

    public static void clearRemote() {
        remote = null;
    }

    /**
     * volatile makes a snapshot installed on one thread visible to value() readers on another.
     */
    private static volatile double[] remote;

    private static double toDouble(Object v) {
        // Booleans become 1 or 0, and any other value is read as a Number.
        return v instanceof Boolean b ? (b ? 1 : 0) : ((Number) v).doubleValue();
    }
}
