// Stand-in for the host (Mojang serialization), see README: only what the mod uses; encodes to NBT tags.
package com.mojang.serialization;

import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Reads and writes a value among the fields of a compound tag. */
public abstract class MapCodec<A> {
    public abstract A decode(CompoundTag tag);

    public abstract void encode(A value, CompoundTag into);

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public A decode(CompoundTag tag) {
                Tag t = tag.get(name);
                // A missing field throws here, where the library's field codec reports a
                // DataResult error instead; through Codec.parse the throw becomes empty.
                if (t == null) throw new IllegalArgumentException("missing field " + name);
                return codec.decode(t);
            }

            @Override
            public void encode(A value, CompoundTag into) {
                into.put(name, codec.encode(value));
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public A decode(CompoundTag tag) {
                return value;
            }

            @Override
            public void encode(A v, CompoundTag into) {
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<A> codec() {
        return Codec.of(a -> {
            CompoundTag t = new CompoundTag();
            encode(a, t);
            return t;
        }, t -> decode((CompoundTag) t));
    }
}
