/*
 * Catalogue of warhead kinds with their declared stats. The id, mass and penetration are fixed for
 * each constant. Power, block power, mob multiplier, fire and submunitions are looked up through
 * Explosive on every call, and the base accessors expose the declared numbers. Static helpers
 * derive item names, find a type by id and list what a carrier of a given capacity may take.
 */
package org.zenremex.fpv.warhead;

import java.util.ArrayList;
import java.util.List;

import org.zenremex.fpv.rules.Explosive;
import org.zenremex.fpv.rules.ExplosiveParam;

public enum WarheadType {
    //            id           power blkPow  mass  mob   fire   subs  pen
    FRAG       ("frag",       3.0f,  1.3f,  1.2f, 2.4f, false,  0,   0.55f),
    SHAPED     ("shaped",     3.4f,  2.2f,  2.8f, 1.8f, false,  0,   2.4f),
    HE         ("he",         4.4f,  4.0f,  3.6f, 1.3f, false,  0,   1.0f),
    CLUSTER    ("cluster",    2.6f,  1.5f,  5.5f, 1.5f, false,  5,   0.5f),
    THERMOBARIC("thermo",     6.0f,  3.2f,  7.5f, 3.0f, true,   0,   0.7f),
    HEAVY      ("heavy",      8.0f,  6.6f, 14.0f, 1.6f, false,  0,   1.0f),
    PROXIMITY  ("proximity",  3.2f,  0.6f,  1.6f, 2.8f, false,  0,   0.35f),
    // Not loadable into any carrier.
    DROP       ("drop",       2.0f,  0.9f,  1.5f, 1.5f, false,  0,   0.6f);

    // Base values; the live accessors read tuned values from Explosive.
    private final String id;
    private final float power;
    private final float blockPower;
    private final float mass;
    /** Multiplier on mob damage. */
    private final float mobDamageMul;
    private final boolean incendiary;
    private final int submunitions;
    private final float penetration;

    WarheadType(String id, float power, float blockPower, float mass, float mobDamageMul,
                boolean incendiary, int submunitions, float penetration) {
        this.id = id;
        this.power = power;
        this.blockPower = blockPower;
        this.mass = mass;
        this.mobDamageMul = mobDamageMul;
        this.incendiary = incendiary;
        this.submunitions = submunitions;
        this.penetration = penetration;
    }

    public String id() {
        return id;
    }

    public float mass() {
        return mass;
    }

    public float penetration() {
        return penetration;
    }

    // The compiled-in originals; the accessors below return tuned values.
    public float basePower() {
        return power;
    }

    public float baseBlockPower() {
        return blockPower;
    }

    public float baseMobDamageMul() {
        return mobDamageMul;
    }

    public boolean baseIncendiary() {
        return incendiary;
    }

    public int baseSubmunitions() {
        return submunitions;
    }

    public float power() {
        return tuned(Explosive.Stat.POWER).f();
    }

    public float blockPower() {
        return tuned(Explosive.Stat.BLOCK_POWER).f();
    }

    public float mobDamageMul() {
        return tuned(Explosive.Stat.MOB_DAMAGE).f();
    }

    public boolean incendiary() {
        return tuned(Explosive.Stat.FIRE).on();
    }

    public int submunitions() {
        return tuned(Explosive.Stat.SUBMUNITIONS).i();
    }

    /**
     * Every tuned accessor passes through here, fetching this type's entry and the requested stat
     * on each call, with nothing cached on the enum.
     */
    private ExplosiveParam tuned(Explosive.Stat stat) {
        return Explosive.of(this).param(stat);
    }

    /** DROP is never loadable into a carrier. */
    public boolean loadable() {
        return this != DROP;
    }

    public boolean proximity() {
        return this == PROXIMITY;
    }

    public String itemName() {
        // For example, THERMOBARIC gives "warhead_thermo"; WarheadLoading prefixes it with
        // "item.fpv." to form translation keys.
        return "warhead_" + id;
    }

    // Loadable types whose mass fits within the given capacity.
    public static List<WarheadType> loadableUpTo(float capacityKg) {
        List<WarheadType> out = new ArrayList<>();
        for (WarheadType t : values()) {
            // Uses the declared mass and skips DROP even though DROP fits. A 4.0 kg capacity
            // yields FRAG, SHAPED, HE and PROXIMITY, in declaration order.
            if (t.loadable() && t.mass <= capacityKg) out.add(t);
        }
        return out;
    }

    public static WarheadType byId(String id) {
        for (WarheadType t : values()) {
            if (t.id.equals(id)) return t;
        }
        // An unknown id falls back to HE instead of failing, so callers always get a type.
        return HE;
    }
}
