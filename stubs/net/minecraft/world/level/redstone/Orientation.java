// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.redstone;

/** Which way a neighbour update travels; the stand-in's level passes none (null). */
public final class Orientation {
    private Orientation() {
    }
}
