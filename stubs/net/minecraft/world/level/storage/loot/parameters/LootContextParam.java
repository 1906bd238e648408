// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

/** A named, typed value handed to loot and trade rolls. */
public record LootContextParam<T>(String name) {
}
