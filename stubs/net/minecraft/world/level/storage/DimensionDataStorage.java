// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of one level, in memory by id. {@link #save} encodes the dirty entries through their
 * codecs (what a world save would write) and clears their dirty flag.
 */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> data = new HashMap<>();
    private final Map<Identifier, Tag> saved = new HashMap<>();

    /** The data of that type, made empty on first use (or decoded from its last save). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) data.computeIfAbsent(type.id(), id -> {
            Tag tag = saved.get(id);
            return tag == null ? type.constructor().get() : type.codec().decode(tag);
        });
    }

    /** Encodes the dirty data of the given type; returns the tag written, or null when clean or absent. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> Tag save(SavedDataType<T> type) {
        T value = (T) data.get(type.id());
        if (value == null || !value.isDirty()) return null;
        Tag tag = type.codec().encode(value);
        saved.put(type.id(), tag);
        value.setDirty(false);
        return tag;
    }
}
