/*
 * Persists, for each server level, the set of region keys for which track generation has already
 * been tried, so each region is tried once across saves. get fetches or creates the instance in
 * the level's data storage. Callers check wasAttempted and record a try with markAttempted, which
 * flags the data dirty so the game writes it out through the codec as a list of longs.
 */
package org.zenremex.fpv.track;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class TrackGenerationSavedData extends SavedData {
    private static final String NAME = "fpv_track_generation";
    private final Set<Long> attemptedRegions = new HashSet<>();
    private static final SavedDataType<TrackGenerationSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("fpv", NAME), TrackGenerationSavedData::new,
            Codec.LONG.listOf().fieldOf("AttemptedRegions").codec().xmap(TrackGenerationSavedData::load, TrackGenerationSavedData::save));

    public static TrackGenerationSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean markAttempted(long region) {
        // Returns false for a key that is already present and leaves the dirty flag alone, so a
        // repeat call triggers no save.
        if (!attemptedRegions.add(region)) return false;
        setDirty();
        return true;
    }

    public boolean wasAttempted(long region) {
        return attemptedRegions.contains(region);
    }

    private static TrackGenerationSavedData load(List<Long> regions) {
        TrackGenerationSavedData data = new TrackGenerationSavedData();
        data.attemptedRegions.addAll(regions);
        return data;
    }

    private List<Long> save() {
        // Sorted so that the same set is always stored in the same order.
        return attemptedRegions.stream().sorted().toList();
    }
}
