// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Before the client tick: the screen, level and sounds have not ticked yet. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the client tick. */
    public static class Post extends ClientTickEvent {
    }
}
