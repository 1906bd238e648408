// Stand-in for the host (Mojang serialization), see README: only what the mod uses; encodes to NBT tags.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Turns a value into a tag and back; decode throws on a tag of the wrong shape. */
public interface Codec<A> {
    Tag encode(A value);

    A decode(Tag tag);

    /** The decoded value, or empty when the tag does not fit. */
    default Optional<A> parse(Tag tag) {
        // Unlike the library's parse, which takes a DynamicOps and returns a DataResult carrying
        // the error message, this stub returns an Optional: a throwing decode, or one that yields
        // null, gives empty and the error is dropped.
        try {
            return Optional.ofNullable(decode(tag));
        } catch (RuntimeException wrongShape) {
            return Optional.empty();
        }
    }

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Tag tag) {
                return decoder.apply(tag);
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(b -> encode(from.apply(b)), t -> to.apply(decode(t)));
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            ListTag out = new ListTag();
            for (A a : list) out.add(encode(a));
            return out;
        }, t -> {
            List<A> out = new ArrayList<>();
            for (Tag e : (ListTag) t) out.add(decode(e));
            return out;
        });
    }

    private static Number number(Tag t) {
        return ((NumericTag) t).box();
    }

    Codec<Long> LONG = of(LongTag::valueOf, t -> number(t).longValue());
    Codec<Integer> INT = of(IntTag::valueOf, t -> number(t).intValue());
    Codec<Float> FLOAT = of(FloatTag::valueOf, t -> number(t).floatValue());
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, t -> number(t).doubleValue());
    Codec<Boolean> BOOL = of(b -> ByteTag.valueOf((byte) (b ? 1 : 0)), t -> number(t).byteValue() != 0);
    Codec<String> STRING = of(StringTag::valueOf, t -> ((StringTag) t).value());
}
