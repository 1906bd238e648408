// Stand-in for the host (Mojang serialization), see README: only what the mod uses; encodes to NBT tags.
package com.mojang.serialization.codecs;

import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;

/** One field of a record codec: how it is stored and how it is read off the record. */
public final class RecordCodecBuilder<O, F> {
    final MapCodec<F> field;
    final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) {
        Built<O> built = builder.apply(new Instance<>());
        return Codec.of(o -> {
            CompoundTag t = new CompoundTag();
            built.encoder.accept(o, t);
            return t;
        }, t -> built.decoder.apply((CompoundTag) t));
    }

    public static final class Instance<O> {
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public Built<O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return new Built<>((o, t) -> {
                f1.field.encode(f1.getter.apply(o), t);
                f2.field.encode(f2.getter.apply(o), t);
            }, t -> constructor.apply(f1.field.decode(t), f2.field.decode(t)));
        }
    }

    public record Built<O>(java.util.function.BiConsumer<O, CompoundTag> encoder, Function<CompoundTag, O> decoder) {
    }
}
