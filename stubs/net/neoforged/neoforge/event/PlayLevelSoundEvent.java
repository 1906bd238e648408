// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted when a level plays a sound, at a position or at an entity; a listener may change the volume
 * the sound is played at, or cancel it.
 */
public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<SoundEvent> sound;
    private float newVolume;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, float volume) {
        this.level = level;
        this.sound = sound;
        this.newVolume = volume;
    }

    public Level getLevel() {
        return level;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public float getNewVolume() {
        return newVolume;
    }

    public void setNewVolume(float volume) {
        this.newVolume = volume;
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, float volume) {
            super(level, sound, volume);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, float volume) {
            super(entity.level(), sound, volume);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
