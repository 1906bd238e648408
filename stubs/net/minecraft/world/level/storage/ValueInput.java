// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Reads saved values from a {@link CompoundTag}; a missing or mistyped key gives empty or the fallback. */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /** The tag read from. */
    public CompoundTag tag() {
        return tag;
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return tag.read(key, codec);
    }

    public Optional<Integer> getInt(String key) { return tag.getInt(key); }
    public Optional<Long> getLong(String key) { return tag.getLong(key); }
    public Optional<String> getString(String key) { return tag.getString(key); }

    public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }

    /** The compounds of the list under the key; an absent list gives none. */
    public Iterable<ValueInput> childrenListOrEmpty(String key) {
        List<ValueInput> out = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty(key)) {
            if (t instanceof CompoundTag c) out.add(new ValueInput(c));
        }
        return out;
    }

    /** The list under the key, decoded element by element (entries that do not decode are skipped). */
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return tag.getList(key).map(l -> decode(l, codec));
    }

    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return decode(tag.getListOrEmpty(key), codec);
    }

    private static <T> TypedInputList<T> decode(ListTag list, Codec<T> codec) {
        List<T> out = new ArrayList<>();
        for (Tag t : list) codec.parse(t).ifPresent(out::add);
        return new TypedInputList<>(out);
    }

    /** A decoded list of values. */
    public static final class TypedInputList<T> implements Iterable<T> {
        private final List<T> values;

        TypedInputList(List<T> values) {
            this.values = values;
        }

        public Stream<T> stream() {
            return values.stream();
        }

        @Override
        public Iterator<T> iterator() {
            return values.iterator();
        }
    }
}
