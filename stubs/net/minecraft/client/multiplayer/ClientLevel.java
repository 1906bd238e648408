// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a level. No entity tracking: a client-side test adds its own entities; each
 * {@link #tick()} advances the game time and ticks the live entities.
 */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientLevel() {
        this(Level.OVERWORLD);
    }

    /** The entities the renderer would draw: every live one. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        dropRemovedEntities();
    }
}
