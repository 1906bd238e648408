/*
 * Checks sound volume handling for craft. Each craft on the client level gets a looping
 * DroneMotorSound, played first-person for the pilot's own drone. A loop's volume is its loudness,
 * capped at 1, times the motor volume setting, and it is reapplied on each tick. A loop stops once
 * its craft is removed. The mod's one-shot sounds on the client are scaled by the effects volume,
 * while vanilla sounds and sounds played on the server level keep their volume.
 */
package org.zenremex.fpv.client.sound;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.client.ControlsTest;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.HostileDroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.sound.ModSounds;

/** J34: motor loops per craft at the motor volume; the mod's other sounds at the effects volume. */
class SoundVolumeTest {
    /**
     * Finds the active DroneMotorSound whose craft is this exact entity, or throws an
     * AssertionError naming the craft.
     */
    static DroneMotorSound loopOf(net.minecraft.world.entity.Entity craft) {
        List<SoundInstance> active = Minecraft.getInstance().getSoundManager().active();
        return active.stream().filter(s -> s instanceof DroneMotorSound m && m.craft() == craft)
                .map(DroneMotorSound.class::cast).findFirst().orElseThrow(() -> new AssertionError("no loop for " + craft));
    }

    @Test
    void j34_eachCraftGetsAMotorLoopAtTheMotorVolumeAndEffectsFollowTheEffectsVolume() {
        StandInLauncher.Session session = Host.start();
        // Current settings, saved so finally can restore them.
        double motor = Config.SOUND_MOTOR_VOLUME.get(), effects = Config.SOUND_EFFECTS_VOLUME.get();
        try {
            Config.SOUND_MOTOR_VOLUME.set(0.5);
            Config.SOUND_EFFECTS_VOLUME.set(0.25);
            DroneEntity ridden = ControlsTest.ride(session)[1];
            Level client = Minecraft.getInstance().level;
            HostileDroneEntity npc = ModEntities.HOSTILE_DRONE.get().create(client, EntitySpawnReason.SPAWN_ITEM_USE);
            npc.setPos(5, 70, 5);
            client.addFreshEntity(npc);
            // Twenty ticks give both craft time to start their loops.
            session.tick(20);

            assertTrue(loopOf(ridden).isFirstPerson(), "the pilot's own drone plays relative");
            DroneMotorSound loop = loopOf(npc);
            assertFalse(loop.isFirstPerson());
            assertEquals(DroneMotorSound.Tier.MEDIUM, DroneMotorSound.tierOf(ridden));
            assertTrue(loop.loudness() > 0.2f, "NPC drones always spin");
            // Volume is min(1, loudness) times the motor setting 0.5; for example, loudness 0.6
            // gives 0.3.
            assertEquals(Math.min(1f, loop.loudness()) * 0.5f, loop.getVolume(), 1e-6);

            // Muting takes effect on the running loop by the next tick.
            Config.SOUND_MOTOR_VOLUME.set(0.0);
            session.tick(1);
            assertEquals(0f, loop.getVolume());

            npc.discard();
            session.tick(10);
            assertTrue(Minecraft.getInstance().getSoundManager().stopped().contains(loop), "a removed craft's loop stops");

            // ARM at 0.8 times the effects setting 0.25 gives 0.2; the vanilla sweep keeps 0.6.
            ridden.playSound(ModSounds.ARM.get(), 0.8f, 1f);
            ridden.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1f);
            session.level().playSound(null, 0, 64, 0, ModSounds.ARM.get(), net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1f);
            List<Level.PlayedSound> played = client.playedSounds();
            assertEquals(0.2f, played.get(played.size() - 2).volume(), 1e-6, "an FPV sound at the effects volume");
            assertEquals(0.6f, played.get(played.size() - 1).volume(), 1e-6, "a vanilla sound untouched");
            List<Level.PlayedSound> server = session.level().playedSounds();
            assertEquals(0.8f, server.get(server.size() - 1).volume(), 1e-6, "the server level does not scale");
        } finally {
            Config.SOUND_MOTOR_VOLUME.set(motor);
            Config.SOUND_EFFECTS_VOLUME.set(effects);
            session.stop();
        }
    }
}
