// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/** Why an entity is being created. */
public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    COMMAND,
    SPAWN_ITEM_USE,
    EVENT,
    LOAD,
    TRIGGERED
}
