// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;

/** A server-side view of a level, as handed to spawning. */
public interface ServerLevelAccessor extends LevelReader {
    ServerLevel getLevel();

    Difficulty getDifficulty();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
}
