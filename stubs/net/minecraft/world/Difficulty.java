// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world;

/** The game difficulty. */
public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
