package org.zenremex.fpv.rules;

import java.util.List;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * One tunable explosive stat: the {@link Explosive.Stat} role it plays for its explosive, backed by
 * a config field under {@code explosives.<explosive>}, optionally overridden by a synced snapshot.
 */
public final class ExplosiveParam {
    public final Explosive.Stat stat;
    public final Kind kind;
    public final double min;
    public final double max;

    public enum Kind { NUMBER, INTEGER, FLAG }

    /**
     * owner, index and config are filled in after construction, by Explosive's static block and by
     * ExplosivesConfig.
     */
    ExplosiveParam(Explosive.Stat stat, Kind kind, double def, double min, double max) {
        this.stat = stat;
        this.kind = kind;
        this.def = def;
        this.min = min;
        this.max = max;
    }

    /** A decimal number between min and max. */
    static ExplosiveParam number(Explosive.Stat stat, double def, double min, double max) {
        return new ExplosiveParam(stat, Kind.NUMBER, def, min, max);
    }

    /** A whole number between 0 and max (bomblet count, blocks punched). */
    static ExplosiveParam integer(Explosive.Stat stat, double def, double max) {
        return new ExplosiveParam(stat, Kind.INTEGER, def, 0, max);
    }

    static ExplosiveParam flag(Explosive.Stat stat, boolean def) {
        // Flags are stored as 1/0 with range 0..1, so they ride in the same double arrays as
        // numbers.
        return new ExplosiveParam(stat, Kind.FLAG, def ? 1 : 0, 0, 1);
    }

    private final double def;

    Explosive owner;
    int index;
    /**
     * This stays null until ExplosivesConfig is loaded; until then local() returns the default and
     * setLocal writes nothing.
     */
    ModConfigSpec.ConfigValue<?> config;

    public Explosive owner() {
        return owner;
    }

    /** The config key under {@code explosives}, e.g. {@code warhead_he.blockPower}. */
    public String id() {
        return owner.id + "." + stat.id;
    }

    public boolean flag() {
        return kind == Kind.FLAG;
    }

    /** The live value: the synced value where one has been received, the local config otherwise. */
    public double value() {
        // The volatile field is read once, so the null check and the lookup use the same array.
        var synced = remote;
        if (synced != null && index < synced.length) {
            return synced[index];
        }
        return local();
    }

    /** The value as a float. */
    public float f() {
        return (float) value();
    }

    public int i() {
        // Rounds half up: 2.5 gives 3.
        return (int) Math.round(value());
    }

    public boolean on() {
        // The 0.5 threshold matches clamp and format for flags.
        return value() >= 0.5;
    }

    /** Straight from the local config, or the default when there is none. */
    public double local() {
        if (config == null) {
            return def;
        }
        Object v;
        try {
            v = config.get();
        } catch (IllegalStateException notLoaded) {
            return def; // queried before the config file has loaded
        }
        // Boolean configs read as 1/0; every other config value is read as a Number.
        return v instanceof Boolean b ? (b ? 1 : 0) : ((Number) v).doubleValue();
    }

    public double defaultValue() {
        return def;
    }

    /** Clamp an operator-entered value into kind/range. */
    public double clamp(double v) {
        return switch (kind) {
            case NUMBER -> Math.max(min, Math.min(max, v));
            // Integers are rounded after clamping: with max 16, a value of 3.6 gives 4 and -2
            // gives 0.
            case INTEGER -> Math.round(Math.max(min, Math.min(max, v)));
            case FLAG -> v >= 0.5 ? 1 : 0;
        };
    }

    /** Clamp and write into the local config. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setLocal(double v) {
        double clamped = clamp(v);
        // Boolean-backed configs must be given a Boolean, so this branch comes before the generic
        // set.
        if (config instanceof ModConfigSpec.BooleanValue b) {
            b.set(clamped >= 0.5);
        } else if (config != null) {
            ((ModConfigSpec.ConfigValue) config).set(clamped);
        }
    }

    public String format(double v) {
        if (kind == Kind.FLAG) {
            return v >= 0.5 ? "true" : "false";
        }
        if (kind == Kind.INTEGER) {
            return Long.toString(Math.round(v));
        }
        // Locale.ROOT keeps "." as the separator. Trailing zeros are stripped, then a bare dot:
        // 1.40 gives "1.4" and 2.00 gives "2".
        String s = String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    public String range() {
        return flag() ? "true / false" : format(min) + " .. " + format(max);
    }

    /** Resolve a {@code explosive.stat} id, or null when unknown. */
    public static ExplosiveParam byId(String id) {
        // Splits at the first dot, as in "warhead_he.blockPower"; an id with no dot is unknown.
        int dot = id.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Explosive e = Explosive.byId(id.substring(0, dot));
        return e == null ? null : e.param(id.substring(dot + 1));
    }

    /** Every explosive stat, flat: index = {@code ExplosiveParam.index}. */
    public static List<ExplosiveParam> all() {
        return Explosive.PARAMS;
    }

    public static double[] localValues() {
        double[] out = new double[all().size()];
        for (var p : all()) {
            out[p.index] = p.local();
        }
        return out;
    }

    public static double[] currentValues() {
        double[] out = new double[all().size()];
        for (var p : all()) {
            out[p.index] = p.value();
        }
        return out;
    }

    /** Snapshot from the server, applied by index; missing entries fall back to local values. */
    public static void setRemote(double[] values) {
        // Entries the server did not send keep their local values, and extra entries are ignored.
        // The finished array is published in a single volatile write, so readers never see it
        // half-filled.
        double[] copy = localValues();
        System.arraycopy(values, 0, copy, 0, Math.min(values.length, copy.length));
        remote = copy;
    }

    public static void clearRemote() {
        remote = null;
    }

    private static volatile double[] remote;
}
