// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The registries a level sees: the ones added to it (data-driven ones), then the built-in ones. */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public <T> void add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> own = registries.get(key);
        if (own == null) own = BuiltInRegistries.lookup((ResourceKey) key);
        return Optional.ofNullable((Registry<T>) own);
    }

    /** The registry, or an exception when there is none under the key. */
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
