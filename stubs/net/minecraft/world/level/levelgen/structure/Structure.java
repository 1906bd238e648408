// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure (world generation is not rebuilt: structures are only placed by hand). */
public abstract class Structure {
}
