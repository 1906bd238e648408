// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.event;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Posted when the server loads its data packs; listeners added here run on each (re)load. */
public class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Duplicate reload listener " + id);
        }
    }

    /** The listeners added, by id, in order. */
    public Map<Identifier, ResourceManagerReloadListener> getListeners() {
        return Collections.unmodifiableMap(listeners);
    }
}
