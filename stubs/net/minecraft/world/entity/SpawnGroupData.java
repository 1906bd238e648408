// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/** Data shared by the members of one spawned group. */
public interface SpawnGroupData {
}
