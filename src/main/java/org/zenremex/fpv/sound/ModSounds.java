/*
 * Registers the mod's sound events under the "fpv" namespace through a NeoForge deferred register.
 * Each constant is a holder that the private register helper creates while the class initializes.
 * A holder resolves to its event only after SOUNDS has been registered on the mod event bus, as
 * DeferredRegister requires.
 */
package org.zenremex.fpv.sound;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * This field must stay above the holder constants. Static initializers run in textual order,
     * and register() reads SOUNDS, so moving it lower would make the first register() call hit a
     * null field.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "fpv");

    /**
     * Each name is used both as the registry path and as the event's id. For example,
     * "drone.motor_loop" becomes fpv:drone.motor_loop, which is the key a sounds.json entry must
     * use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTOR_LOOP = register("drone.motor_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTOR_LOOP_SMALL = register("drone.motor_loop_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTOR_LOOP_LARGE = register("drone.motor_loop_large");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARM = register("drone.arm");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISARM = register("drone.disarm");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRASH = register("drone.crash");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAUNCH = register("drone.launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> DART = register("drone.dart");
    public static final DeferredHolder<SoundEvent, SoundEvent> PAYLOAD_RELEASE = register("drone.payload_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> TX_BIND = register("tx.bind");
    public static final DeferredHolder<SoundEvent, SoundEvent> TX_UNBIND = register("tx.unbind");
    public static final DeferredHolder<SoundEvent, SoundEvent> TX_LINK = register("tx.link");
    public static final DeferredHolder<SoundEvent, SoundEvent> STATION_CHARGE = register("station.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> NEST_DEPLOY = register("station.nest_deploy");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARHEAD_ARM = register("warhead.arm");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARHEAD_DETONATE = register("warhead.detonate");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARHEAD_INCENDIARY = register("warhead.incendiary");
    public static final DeferredHolder<SoundEvent, SoundEvent> DETECTOR_ALERT = register("antidrone.detector_alert");
    public static final DeferredHolder<SoundEvent, SoundEvent> JAMMER_LOOP = register("antidrone.jammer_loop");

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("fpv", name);
        // The supplier runs only when the registry is populated. It builds a variable-range event,
        // whose audible distance follows the volume it is played at rather than a fixed range.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * The private constructor keeps this a static holder; nothing creates instances.
     */
    private ModSounds() {}
}
