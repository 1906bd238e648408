package org.zenremex.fpv.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.zenremex.fpv.warhead.WarheadType;

/**
 * An explosive: its configurable stats, their defaults, and (for real warheads) the mapping to the
 * {@link WarheadType} behind it. The mini rocket and hostile drone have no warhead behind them.
 */
public enum Explosive {
    /**
     * Non-warhead explosives list their own stats; warhead entries build theirs in the constructor
     * from the warhead's base values.
     */
    MINI_ROCKET("mini_rocket", null,
            ExplosiveParam.number(Stat.POWER, 1.4, 0, 10),
            ExplosiveParam.number(Stat.IMPACT_DAMAGE, 5, 0, 100),
            ExplosiveParam.integer(Stat.BLOCKS, 1, 16),
            ExplosiveParam.number(Stat.HARDNESS, 6, 0, 100)),
    HOSTILE_DRONE("hostile_drone", null,
            ExplosiveParam.number(Stat.POWER, 1.8, 0, 20),
            ExplosiveParam.flag(Stat.BREAK_BLOCKS, true)),
    DROP_CHARGE("drop_charge", WarheadType.DROP),
    WARHEAD_FRAG("warhead_frag", WarheadType.FRAG),
    WARHEAD_SHAPED("warhead_shaped", WarheadType.SHAPED),
    WARHEAD_HE("warhead_he", WarheadType.HE),
    WARHEAD_CLUSTER("warhead_cluster", WarheadType.CLUSTER),
    WARHEAD_THERMO("warhead_thermo", WarheadType.THERMOBARIC),
    WARHEAD_HEAVY("warhead_heavy", WarheadType.HEAVY),
    WARHEAD_PROXIMITY("warhead_proximity", WarheadType.PROXIMITY);

    /** Every explosive stat, flat, in index order. */
    static final List<ExplosiveParam> PARAMS;

    /** One configurable/tunable field of an explosive. */
    public enum Stat {
        POWER("power", "Blast strength: effect radius and mob damage. Mini rocket / hostile drone: vanilla explosion power"),
        BLOCK_POWER("blockPower", "Explosion power that destroys terrain (4 = TNT crater, 0 = no block damage)"),
        MOB_DAMAGE("mobDamage", "Mob damage multiplier"),
        SUBMUNITIONS("submunitions", "Extra bomblets scattered around the impact"),
        FIRE("fire", "Sets fire around the impact"),
        IMPACT_DAMAGE("impactDamage", "Damage to the entity hit directly"),
        BLOCKS("blocks", "Blocks punched through along the flight path (0 = none)"),
        HARDNESS("hardness", "Hardest block it can break (stone 1.5, obsidian 50)"),
        BREAK_BLOCKS("breakBlocks", "Explosion breaks blocks (still obeys the mobGriefing gamerule)");

        public final String id;
        public final String comment;

        Stat(String id, String comment) {
            this.id = id;
            this.comment = comment;
        }
    }

    public final String id;
    /** The warhead behind this explosive, or null. */
    public final WarheadType warhead;
    /**
     * EnumMap iterates in Stat declaration order rather than argument order, so flat indices
     * follow the Stat order.
     */
    private final Map<Stat, ExplosiveParam> params = new EnumMap<>(Stat.class);

    static {
        // assign each param its owner and its flat index
        List<ExplosiveParam> all = new ArrayList<>();
        for (Explosive e : values()) {
            for (ExplosiveParam p : e.params.values()) {
                // Each constructor creates fresh params, so every param has exactly one owner.
                p.owner = e;
                p.index = all.size();
                all.add(p);
            }
        }
        PARAMS = Collections.unmodifiableList(all);
    }

    Explosive(String id, WarheadType warhead, ExplosiveParam... params) {
        this.id = id;
        this.warhead = warhead;
        // For warhead explosives, these five stats replace any params passed in.
        if (warhead != null) {
            // the warhead's base values are the defaults
            params = new ExplosiveParam[]{
                    ExplosiveParam.number(Stat.POWER, round(warhead.basePower()), 0, 40),
                    ExplosiveParam.number(Stat.BLOCK_POWER, round(warhead.baseBlockPower()), 0, 40),
                    ExplosiveParam.number(Stat.MOB_DAMAGE, round(warhead.baseMobDamageMul()), 0, 20),
                    ExplosiveParam.integer(Stat.SUBMUNITIONS, warhead.baseSubmunitions(), 16),
                    ExplosiveParam.flag(Stat.FIRE, warhead.baseIncendiary())};
        }
        for (var p : params) {
            this.params.put(p.stat, p);
        }
    }

    /** Warhead floats rounded to two decimals. */
    private static double round(float v) {
        // Rounds to two decimals; for example 1.234f becomes 1.23.
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Returns null when this explosive lacks the stat; MINI_ROCKET, for example, has no
     * BLOCK_POWER.
     */
    public ExplosiveParam param(Stat stat) {
        return params.get(stat);
    }

    /**
     * Matches on the config id (such as "blockPower"), not the enum name; returns null when
     * unknown.
     */
    public ExplosiveParam param(String statId) {
        for (var p : params.values()) {
            if (p.stat.id.equals(statId)) {
                return p;
            }
        }
        return null;
    }

    public Iterable<ExplosiveParam> params() {
        return params.values();
    }

    /** The explosive behind a config id, or null. */
    public static Explosive byId(String id) {
        for (var e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** The explosive for a warhead type; falls back to HE. */
    public static Explosive of(WarheadType type) {
        // The first constant whose warhead matches wins; HE is returned only when none matches.
        for (var e : values()) {
            if (e.warhead == type) {
                return e;
            }
        }
        return WARHEAD_HE;
    }
}
