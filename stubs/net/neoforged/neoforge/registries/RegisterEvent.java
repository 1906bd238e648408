// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Mod-bus event posted once per registry: the registers attached to the bus fill that registry and
 * bind their holders. {@link #postAll} posts it for every registry, in an order where each one only
 * needs the ones before it (blocks and entity types before items, items before creative tabs).
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final MappedRegistry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, MappedRegistry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public MappedRegistry<?> getRegistry() {
        return registry;
    }

    /** Registers one value when this event is for the given registry; does nothing otherwise. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (key.equals(registryKey)) {
            ((MappedRegistry<T>) registry).register(id, value.get());
        }
    }

    /** Posts the event on the mod bus for every registry, blocks and entity types first. */
    public static void postAll(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> order = List.of(
                Registries.SOUND_EVENT,
                NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS,
                Registries.BLOCK,
                Registries.ENTITY_TYPE,
                Registries.ITEM,
                Registries.BLOCK_ENTITY_TYPE,
                Registries.MENU,
                Registries.CREATIVE_MODE_TAB);
        Objects.requireNonNull(NeoForgeRegistries.ENTITY_DATA_SERIALIZERS);
        Set<MappedRegistry<?>> registries = new LinkedHashSet<>();
        for (ResourceKey<? extends Registry<?>> key : order) registries.add(lookup(key));
        registries.addAll(new ArrayList<>(BuiltInRegistries.all()));
        for (MappedRegistry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static MappedRegistry<?> lookup(ResourceKey<? extends Registry<?>> key) {
        return BuiltInRegistries.lookup((ResourceKey) key);
    }
}
