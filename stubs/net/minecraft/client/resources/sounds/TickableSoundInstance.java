// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.resources.sounds;

/** A sound the engine ticks each client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
