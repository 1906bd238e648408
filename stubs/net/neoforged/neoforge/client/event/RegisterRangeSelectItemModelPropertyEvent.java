// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers the numeric property types item model files may name. Each id once. */
public class RegisterRangeSelectItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> registry;

    public RegisterRangeSelectItemModelPropertyEvent(
            Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> registry) {
        this.registry = registry;
    }

    public RegisterRangeSelectItemModelPropertyEvent() {
        this(new LinkedHashMap<>());
    }

    public void register(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
        if (registry.putIfAbsent(id, codec) != null) throw new IllegalStateException("Duplicate property " + id);
    }

    public Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> registered() {
        return registry;
    }
}
