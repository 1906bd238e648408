package org.zenremex.fpv.entity;

import java.util.HashSet;
import java.util.Set;

import com.mojang.serialization.Codec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps chunks force-loaded around a flight leg: radius 2 (5x5) around the
 * start point, radius 2 around the end point, and radius 1 (3x3) around the
 * midpoint.
 *
 * Forced chunks are only touched when the wanted set actually changed, and
 * then only the chunks entering or leaving the set.
 */
public final class ChunkBubble {

    /**
     * Packed chunk positions this instance has forced. release() unforces exactly these, so the
     * set must always match what was actually forced.
     */
    private final Set<Long> forced = new HashSet<>();

    /** Recompute the bubble for the leg between the two points. */
    public void update(ServerLevel level, Vec3 from, Vec3 to) {
        Set<Long> wanted = new HashSet<>();
        add(wanted, from, 2);
        add(wanted, to, 2);
        add(wanted, from.add(to).scale(0.5), 1); // the middle of the leg

        // An unchanged set means no chunk calls at all, which keeps calling update every tick
        // cheap.
        if (wanted.equals(forced)) return;

        // Leavers are unforced before newcomers are forced. Chunks in both sets are never touched.
        forced.stream().filter(c -> !wanted.contains(c))
                .forEach(c -> level.setChunkForced(ChunkPos.getX(c), ChunkPos.getZ(c), false));
        wanted.stream().filter(c -> !forced.contains(c))
                .forEach(c -> level.setChunkForced(ChunkPos.getX(c), ChunkPos.getZ(c), true));
        forced.clear();
        forced.addAll(wanted);
    }

    /** Unforce every chunk we forced. */
    public void release(ServerLevel level) {
        forced.forEach(c -> level.setChunkForced(ChunkPos.getX(c), ChunkPos.getZ(c), false));
        forced.clear();
    }

    /** Saves the forced chunks, so a holder loaded again releases the same ones. */
    public void save(ValueOutput output, String key) {
        var chunkList = output.list(key, Codec.LONG);
        forced.forEach(chunkList::add);
    }

    /** Reads what {@link #save} wrote. */
    public void load(ValueInput input, String key) {
        input.listOrEmpty(key, Codec.LONG).forEach(forced::add);
    }

    private static void add(Set<Long> out, Vec3 pos, int radius) {
        // Floor before shifting so negative coordinates land in the right chunk: -0.5 floors to
        // -1, and -1 >> 4 is chunk -1, not 0.
        int cx = (int) Math.floor(pos.x) >> 4;
        int cz = (int) Math.floor(pos.z) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Overlapping squares merge in the set. A leg short enough that all three centres
                // share one chunk gives 25 chunks, not 59.
                out.add(ChunkPos.pack(cx + dx, cz + dz));
            }
        }
    }
}
