package org.zenremex.fpv.track;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/**
 * Loads the data packs' track profiles from {@code data/<namespace>/track_profiles/*.json}. A bad
 * file is logged and skipped; the others still load.
 */
public final class TrackProfiles implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "track_profiles";

    /** Sorted by file id, so a seed picks the same profile for the same set of files. */
    private static volatile List<TrackProfile> profiles = List.of();

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        List<Map.Entry<Identifier, Resource>> files = new ArrayList<>(
                manager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet());
        files.sort(Comparator.comparing(e -> e.getKey().toString()));
        List<TrackProfile> loaded = new ArrayList<>();
        for (Map.Entry<Identifier, Resource> file : files) {
            try (Reader reader = file.getValue().openAsReader()) {
                loaded.add(TrackProfile.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Skipping track profile {}: {}", file.getKey(), e.getMessage());
            }
        }
        profiles = List.copyOf(loaded);
        LOGGER.info("Loaded {} track profile(s)", loaded.size());
    }

    /** The profile for a region seed, or null while none is loaded. */
    public static TrackProfile select(long seed) {
        List<TrackProfile> current = profiles;
        if (current.isEmpty()) return null;
        return current.get(Math.floorMod(seed, current.size()));
    }
}
