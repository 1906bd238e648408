// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The level and block a menu belongs to. */
public interface ContainerLevelAccess {
    /** The function's result for the level and position, or the fallback when there is none. */
    <T> T evaluate(BiFunction<Level, BlockPos, T> fn, T fallback);

    static ContainerLevelAccess create(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> T evaluate(BiFunction<Level, BlockPos, T> fn, T fallback) {
                T v = level == null || pos == null ? null : fn.apply(level, pos);
                return v != null ? v : fallback;
            }
        };
    }
}
