// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item;

/** Dye colours the mod names. */
public enum DyeColor {
    BLACK
}
