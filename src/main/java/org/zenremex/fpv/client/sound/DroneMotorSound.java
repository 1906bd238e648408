package org.zenremex.fpv.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.NpcDroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.sound.ModSounds;

/**
 * One craft's looping motor sound. The loop is either relative to the listener
 * (pilot view) or positioned on the craft, and picks a sample tier from the
 * prop size. Volume follows throttle while the motors run, and the pitch
 * glides between the tier's idle and full pitch with throttle.
 */
public class DroneMotorSound extends AbstractTickableSoundInstance {

    /**
     * Each tier pairs a sample with the pitch range and gain used in tick(). The inches column is
     * not read by tierOf(), which uses its own cut-offs.
     */
    public enum Tier {
        //                       inches  idlePitch  fullPitch  gain
        SMALL(2.5f, 0.62f, 2.00f, 0.72f),
        MEDIUM(5.0f, 0.58f, 1.95f, 1.00f),
        LARGE(7.0f, 0.56f, 1.86f, 1.22f);

        final float inches;
        final float idlePitch;
        final float fullPitch;
        final float gain;

        Tier(float inches, float idlePitch, float fullPitch, float gain) {
            this.inches = inches;
            this.idlePitch = idlePitch;
            this.fullPitch = fullPitch;
            this.gain = gain;
        }

        SoundEvent event() {
            return switch (this) {
                case SMALL -> ModSounds.MOTOR_LOOP_SMALL.get();
                case LARGE -> ModSounds.MOTOR_LOOP_LARGE.get();
                // MEDIUM uses the default loop.
                default -> ModSounds.MOTOR_LOOP.get();
            };
        }
    }

    private final Entity craft;
    private final Tier tier;
    private final boolean firstPerson;
    private float loudness;

    public DroneMotorSound(Entity craft, boolean firstPerson, float initialLoudness) {
        // super() must run first, so the tier is worked out once for the sample and again for the
        // field.
        super(tierOf(craft).event(), SoundSource.NEUTRAL, craft.level().getRandom());
        this.craft = craft;
        this.tier = tierOf(craft);
        this.firstPerson = firstPerson;
        this.loudness = initialLoudness;
        this.looping = true;
        this.delay = 0;
        // small floor above zero; tick() then moves the volume towards the target
        this.volume = Math.max(0.01f, initialLoudness * ModSoundVolume.motor());
        this.pitch = tier.idlePitch;
        // First-person loops play relative to the listener with no falloff. Positional loops start
        // at the craft and follow it every tick.
        if (firstPerson) {
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        } else {
            this.x = craft.getX();
            this.y = craft.getY();
            this.z = craft.getZ();
        }
    }

    public static Tier tierOf(Entity craft) {
        float inches = propInches(craft);
        // Cut-offs at 3.2 and 6.0 inches: a 2.5" whoop is SMALL, 3.5" and 5" are MEDIUM, and 7" is
        // LARGE.
        if (inches < 3.2f) return Tier.SMALL;
        if (inches < 6.0f) return Tier.MEDIUM;
        return Tier.LARGE;
    }

    private static float propInches(Entity craft) {
        if (craft instanceof ModularDroneEntity modular) {
            return modular.getAssembly().propDiameterInches();
        }
        if (craft instanceof NpcDroneEntity npc) {
            return npc.getAssembly().propDiameterInches();
        }
        if (craft instanceof DroneEntity drone) {
            return switch (drone.droneData.type) {
                case TINY_WHOOP -> 2.5f;
                case CINEWHOOP -> 3.5f;
                default -> 5.0f;
            };
        }
        return 7.0f; // planes and anything else wear big props
    }

    public Entity craft() {
        return craft;
    }

    public float loudness() {
        return loudness;
    }

    public Tier tier() {
        return tier;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }

    private boolean running() {
        if (craft instanceof DroneEntity drone) return drone.isArmed();
        if (craft instanceof PlaneEntity plane) return plane.isArmed();
        return craft instanceof NpcDroneEntity; // ambient drones always spin
    }

    private float throttle() {
        if (craft instanceof DroneEntity drone) return drone.getSoundThrottle();
        if (craft instanceof PlaneEntity plane) return plane.getSoundThrottle();
        if (craft instanceof NpcDroneEntity) {
            // NPC throttle runs from 0.45 when hovering to 0.9. At a speed of 0.2 blocks per tick
            // it is 0.45 + 0.22 = 0.67.
            return 0.45f + (float) Math.min(0.45, craft.getDeltaMovement().length() * 1.1);
        }
        return 0f;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        // A removed or dead craft ends the loop here, and the handler's sweep then drops it.
        if (craft.isRemoved() || !craft.isAlive()) {
            this.stop();
            return;
        }
        if (!firstPerson) {
            this.x = craft.getX();
            this.y = craft.getY();
            this.z = craft.getZ();
        }

        // target loudness follows throttle, not just arm state: idle flight
        // is quiet, full wind-up roars
        float thr = Math.max(0f, Math.min(1f, throttle()));
        // The 0.8 exponent lifts the low end: 0.5 throttle gives about 0.57 rpm.
        float rpm = (float) Math.pow(thr, 0.8);
        // Running target is 0.26 at rest up to 0.88 at full throttle, times the tier gain. LARGE
        // at full throttle gives 0.88 * 1.22 ≈ 1.07, which is why volume clamps loudness to 1.
        float target = running() ? (0.26f + rpm * 0.62f) * tier.gain : 0f;
        // the pilot's own craft plays quieter
        if (firstPerson) target *= 0.55f;
        // Loudness closes 12% of the gap each tick. From 0 it reaches about 72% of the target
        // after 10 ticks, so stopping the motors fades the sound instead of cutting it.
        loudness += (target - loudness) * 0.12f;
        this.volume = Math.min(1f, loudness) * ModSoundVolume.motor();

        // plain approach towards idle/full pitch
        float wanted = tier.idlePitch + (tier.fullPitch - tier.idlePitch) * rpm;
        // Pitch closes 35% of the gap per tick, faster than loudness. The clamp keeps it inside
        // 0.5 to 2.0.
        pitch += (wanted - pitch) * 0.35f;
        pitch = Math.max(0.5f, Math.min(2.0f, pitch));
    }

    @Override
    public boolean canPlaySound() {
        // Silent crafts keep their instance but are not played.
        return !craft.isSilent();
    }
}
