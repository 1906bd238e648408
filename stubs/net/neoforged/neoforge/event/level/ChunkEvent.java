// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** An event about a chunk of a level. */
public abstract class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelChunk chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    /** Posted when a chunk is loaded; {@link #isNewChunk} when it was just generated. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(LevelChunk chunk, Level level, boolean newChunk) {
            super(chunk, level);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return newChunk;
        }
    }
}
