// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The parameters a kind of roll requires. */
public record LootContextParamSet(String name, Set<LootContextParam<?>> required) {
}
