// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.nbt.IntArrayTag;

public final class UUIDUtil {
    private UUIDUtil() {
    }

    /** A UUID as four ints, most significant first. */
    public static final Codec<UUID> CODEC = Codec.of(id -> new IntArrayTag(new int[] {
            (int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
            (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()}), t -> {
        int[] a = ((IntArrayTag) t).getAsIntArray();
        if (a.length != 4) throw new IllegalArgumentException("a UUID needs 4 ints, not " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    });
}
