// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks of a server level. Every chunk counts as loaded; the tickets asked for are recorded. */
public class ServerChunkCache {
    /** One ticket held on a chunk. */
    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded (all are). */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return new LevelChunk(level, new ChunkPos(x, z));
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
