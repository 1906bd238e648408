// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.material;

/** The fluid in a block; the stand-in world has no fluids, so every block holds the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
