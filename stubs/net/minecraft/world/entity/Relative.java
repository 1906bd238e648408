// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/** Which coordinates of a teleport are relative to the current ones. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
