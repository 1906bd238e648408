// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The chunks of a server level. A chunk is loaded while it lies within the view distance of a player
 * or within the radius of a ticket held on a chunk; the tickets asked for are recorded.
 */
public class ServerChunkCache {
    /** One ticket held on a chunk. */
    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return isLoaded(x, z) ? new LevelChunk(level, new ChunkPos(x, z)) : null;
    }

    private boolean isLoaded(int x, int z) {
        for (ServerPlayer player : level.players()) {
            ChunkPos c = player.chunkPosition();
            if (Math.max(Math.abs(c.x() - x), Math.abs(c.z() - z)) <= ServerLevel.VIEW_DISTANCE) return true;
        }
        for (Ticket t : tickets) {
            if (Math.max(Math.abs(t.pos().x() - x), Math.abs(t.pos().z() - z)) <= t.radius()) return true;
        }
        return false;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    /** Removes one matching ticket, if there is one. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    /** The tickets now held, oldest first. */
    public List<Ticket> tickets() {
        return Collections.unmodifiableList(tickets);
    }
}
