// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry: values by id. */
public interface Registry<T> {
    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    /** The value of an id, or null. */
    T getValue(Identifier id);

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(getValue(key.identifier()));
    }
}
