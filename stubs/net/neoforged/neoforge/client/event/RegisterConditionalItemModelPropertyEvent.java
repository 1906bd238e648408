// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers the condition types item model files may name. Each id once. */
public class RegisterConditionalItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> registry;

    public RegisterConditionalItemModelPropertyEvent(
            Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> registry) {
        this.registry = registry;
    }

    public RegisterConditionalItemModelPropertyEvent() {
        this(new LinkedHashMap<>());
    }

    public void register(Identifier id, MapCodec<? extends ConditionalItemModelProperty> codec) {
        if (registry.putIfAbsent(id, codec) != null) throw new IllegalStateException("Duplicate property " + id);
    }

    public Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> registered() {
        return registry;
    }
}
