// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level;

/** A readable level (what a block's survival check looks at). */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();
}
