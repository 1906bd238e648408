// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** Column heights of a level: the y above the top block that counts for a type. */
public class Heightmap {
    /** Which blocks count: any non-air block, or the ones that block motion. */
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING(Heightmap::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(Heightmap::blocksMotion);

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public Predicate<BlockState> isOpaque() {
            return counts;
        }
    }

    private static boolean blocksMotion(BlockState state) {
        return !state.isAir() && (state.blocksMotion() || !state.getFluidState().isEmpty());
    }
}
