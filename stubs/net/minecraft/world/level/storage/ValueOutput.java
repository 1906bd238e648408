// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Writes saved values into a {@link CompoundTag}. */
public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    /** A writer into a fresh tag. */
    public ValueOutput() {
        this(new CompoundTag());
    }

    /** The tag written to. */
    public CompoundTag tag() {
        return tag;
    }

    public void putInt(String key, int v) { tag.putInt(key, v); }
    public void putLong(String key, long v) { tag.putLong(key, v); }
    public void putFloat(String key, float v) { tag.putFloat(key, v); }
    public void putDouble(String key, double v) { tag.putDouble(key, v); }
    public void putBoolean(String key, boolean v) { tag.putBoolean(key, v); }
    public void putString(String key, String v) { tag.putString(key, v); }

    public <T> void store(String key, Codec<T> codec, T value) {
        tag.store(key, codec, value);
    }

    /** Writes nothing for a null value. */
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        tag.storeNullable(key, codec, value);
    }

    /** A list of compounds under the key. */
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new ValueOutputList(list);
    }

    /** A list of encoded values under the key. */
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new TypedOutputList<>(list, codec);
    }

    /** Adds one child compound per call. */
    public static final class ValueOutputList {
        private final ListTag list;

        ValueOutputList(ListTag list) {
            this.list = list;
        }

        public ValueOutput addChild() {
            CompoundTag c = new CompoundTag();
            list.add(c);
            return new ValueOutput(c);
        }
    }

    /** Adds one encoded value per call. */
    public static final class TypedOutputList<T> {
        private final ListTag list;
        private final Codec<T> codec;

        TypedOutputList(ListTag list, Codec<T> codec) {
            this.list = list;
            this.codec = codec;
        }

        public void add(T value) {
            list.add(codec.encode(value));
        }
    }
}
