// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Adds key mappings to the options (so the controls list and the options file know them). A
 * mapping's category must be registered first; the vanilla categories always are.
 */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;
    private final Set<KeyMapping.Category> categories = new LinkedHashSet<>();

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
        categories.add(KeyMapping.Category.MOVEMENT);
        categories.add(KeyMapping.Category.GAMEPLAY);
        categories.add(KeyMapping.Category.INVENTORY);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (!categories.add(category)) throw new IllegalArgumentException("Category " + category.id() + " is already registered");
    }

    public void register(KeyMapping mapping) {
        if (!categories.contains(mapping.getCategory())) {
            throw new IllegalStateException("Key mapping " + mapping.getName() + " uses unregistered category "
                    + mapping.getCategory().id());
        }
        if (!options.keyMappings.contains(mapping)) options.keyMappings.add(mapping);
    }
}
