// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.block;

/** How a block is drawn: by its model, or not at all (its block-entity renderer draws it). */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
