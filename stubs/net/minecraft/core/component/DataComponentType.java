// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

/** The key of one kind of data an item stack can carry; compared by identity, saved by name. */
public final class DataComponentType<T> {
    private static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    private final String name;
    private final Codec<T> codec;

    public DataComponentType(String name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
        BY_NAME.put(name, this);
    }

    /** The kind saved under this name, or null. */
    public static DataComponentType<?> byName(String name) {
        return BY_NAME.get(name);
    }

    public String name() {
        return name;
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return name;
    }
}
