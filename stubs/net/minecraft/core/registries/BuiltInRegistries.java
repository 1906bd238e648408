// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The game's registries: real maps from id to value, filled when the host posts the registration
 * for each (see {@code RegisterEvent}). Kept in the order they are filled in.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> ALL = new LinkedHashMap<>();

    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final MappedRegistry<Block> BLOCK = add(new MappedRegistry<>(Registries.BLOCK));
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE));
    /** An unknown id reads as air, and an unregistered item's id is {@code minecraft:air}. */
    public static final MappedRegistry<Item> ITEM = add(new Defaulted<>(Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "air"), () -> Items.AIR));
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final MappedRegistry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));

    private BuiltInRegistries() {}

    /** Adds a registry (NeoForge's own go here too), in fill order. */
    public static <T> MappedRegistry<T> add(MappedRegistry<T> registry) {
        if (ALL.putIfAbsent(registry.key(), registry) != null) {
            throw new IllegalStateException("Registry " + registry.key() + " already exists");
        }
        return registry;
    }

    /** The registry under the key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) ALL.get(key);
    }

    /** Every registry, in the order they were added. */
    public static Collection<MappedRegistry<?>> all() {
        return Collections.unmodifiableCollection(ALL.values());
    }

    /** A registry with a value for ids it does not hold. */
    private static final class Defaulted<T> extends MappedRegistry<T> {
        private final Identifier defaultId;
        private final Supplier<T> defaultValue;

        Defaulted(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Supplier<T> defaultValue) {
            super(key);
            this.defaultId = defaultId;
            this.defaultValue = defaultValue;
        }

        @Override
        public Identifier getKey(T value) {
            Identifier id = super.getKey(value);
            return id == null ? defaultId : id;
        }

        @Override
        public T getValue(Identifier id) {
            T value = super.getValue(id);
            return value == null ? defaultValue.get() : value;
        }
    }
}
