// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.player;

/** The arm width of a player skin. */
public enum PlayerModelType {
    SLIM,
    WIDE
}
