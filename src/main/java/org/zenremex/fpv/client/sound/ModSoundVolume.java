package org.zenremex.fpv.client.sound;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import org.zenremex.fpv.Config;

/**
 * The mod's own volume sliders, on top of the vanilla ones: motor loops read {@link #motor()},
 * and every other FPV sound the client level plays is scaled by the effects volume here.
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class ModSoundVolume {

    private ModSoundVolume() {}

    public static float motor() {
        return Config.SOUND_MOTOR_VOLUME.get().floatValue();
    }

    @SubscribeEvent
    public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        scaleEffect(event);
    }

    @SubscribeEvent
    public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        scaleEffect(event);
    }

    /**
     * Client level only, so an integrated server does not scale a sound twice. Motor loops are
     * played straight through the sound manager and never pass here.
     */
    private static void scaleEffect(PlayLevelSoundEvent event) {
        if (!event.getLevel().isClientSide() || event.getSound() == null) return;
        if (!"fpv".equals(event.getSound().value().location().getNamespace())) return;
        event.setNewVolume(event.getNewVolume() * Config.SOUND_EFFECTS_VOLUME.get().floatValue());
    }
}
