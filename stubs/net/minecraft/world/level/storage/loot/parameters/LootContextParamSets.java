// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The kinds of roll the mod makes. */
public final class LootContextParamSets {
    public static final LootContextParamSet VILLAGER_TRADE = new LootContextParamSet("villager_trade",
            Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));

    private LootContextParamSets() {
    }
}
