// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/** Where a type may be placed by natural spawning. */
public interface SpawnPlacementType {
}
