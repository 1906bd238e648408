// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** NeoForge's own registries. */
public final class NeoForgeRegistries {
    /**
     * Creates the entity data serializer registry from its key and adds it to the built-in
     * registries.
     */
    public static final MappedRegistry<EntityDataSerializer<?>> ENTITY_DATA_SERIALIZERS =
            BuiltInRegistries.add(new MappedRegistry<>(Keys.ENTITY_DATA_SERIALIZERS));

    private NeoForgeRegistries() {}

    public static final class Keys {
        public static final ResourceKey<Registry<EntityDataSerializer<?>>> ENTITY_DATA_SERIALIZERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "entity_data_serializers"));

        private Keys() {}
    }
}
