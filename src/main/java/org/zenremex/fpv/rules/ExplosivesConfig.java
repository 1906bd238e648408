/*
 * Builds the explosives config spec once, at class load: one subsection per explosive id and one
 * entry per param. Flags become boolean entries, and the rest become ranged numbers with the
 * param's default and bounds. Each param keeps its entry handle, which its local and setLocal
 * methods then read and write.
 */
package org.zenremex.fpv.rules;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The {@code explosives} config section, generated from the {@link Explosive} defaults.
 */
public final class ExplosivesConfig {
    public static final ModConfigSpec SPEC;

    static {
        var builder = new ModConfigSpec.Builder();
        builder.comment("Per-explosive tuning. Change in game with /fpv explosives <id> <param> <value>.")
                .push("explosives");
        for (Explosive e : Explosive.values()) {
            builder.push(e.id);
            for (ExplosiveParam p : e.params()) {
                builder.comment(p.stat.comment);
                p.config = p.flag()
                        ? builder.define(p.stat.id, p.defaultValue() >= 0.5)
                        : builder.defineInRange(p.stat.id, p.defaultValue(), p.min, p.max);
            }
            builder.pop();
        }
        builder.pop();
        SPEC = builder.build();
    }

    private ExplosivesConfig() {}
}
