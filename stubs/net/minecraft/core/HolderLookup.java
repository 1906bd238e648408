// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Looks up registries. */
public interface HolderLookup {
    /** The registries of a world, handed to saving and loading. */
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
    }
}
