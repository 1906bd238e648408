// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus after common setup, on the client only. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
