// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item;

/** Where an item is being drawn. */
public enum ItemDisplayContext {
    NONE, HEAD, FIXED
}
