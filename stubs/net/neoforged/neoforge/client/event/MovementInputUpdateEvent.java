// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** Posted after the local player's movement input was read for this tick; the input may be changed. */
public class MovementInputUpdateEvent extends Event {
    private final Player entity;
    private final ClientInput input;

    public MovementInputUpdateEvent(Player entity, ClientInput input) {
        this.entity = entity;
        this.input = input;
    }

    public Player getEntity() {
        return entity;
    }

    public ClientInput getInput() {
        return input;
    }
}
