// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.syncher;

import net.minecraft.network.codec.StreamCodec;

/** How a synched value is copied and (were there entity tracking) encoded. */
public interface EntityDataSerializer<T> {
    StreamCodec<?, T> codec();

    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<?, T> codec) {
        return () -> codec;
    }
}
