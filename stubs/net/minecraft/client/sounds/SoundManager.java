// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * No audio: keeps what is playing, what was played and what was stopped. A sound that may not play
 * ({@code canPlaySound()} false, or silent without {@code canStartSilent()}) never starts. Each
 * tick the tickable sounds update and end once stopped; a one-shot sound ends at the next tick.
 */
public class SoundManager {
    private final Set<SoundInstance> active = new LinkedHashSet<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.getVolume() <= 0.0F && !sound.canStartSilent()) return;
        played.add(sound);
        active.add(sound);
    }

    public void stop(SoundInstance sound) {
        if (active.remove(sound)) stopped.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Host side: one client tick of the sound engine (nothing advances while paused). */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(active)) {
            if (sound instanceof TickableSoundInstance t) {
                if (!t.canPlaySound()) {
                    stop(sound);
                    continue;
                }
                t.tick();
                if (t.isStopped()) stop(sound);
            } else if (!sound.isLooping()) {
                active.remove(sound);
            }
        }
    }

    public List<SoundInstance> active() {
        return List.copyOf(active);
    }

    public List<SoundInstance> played() {
        return List.copyOf(played);
    }

    public List<SoundInstance> stopped() {
        return List.copyOf(stopped);
    }
}
