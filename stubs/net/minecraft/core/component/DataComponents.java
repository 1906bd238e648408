// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

/** The data component kinds the mod names. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag));
    /** Saved as its plain text (the stand-in has no component codec), read back as a literal. */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name",
            Codec.STRING.<Component>xmap(Component::literal, Component::getString));

    private DataComponents() {
    }
}
