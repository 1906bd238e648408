// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.fml.common;

import net.neoforged.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods the loader registers. There is no bus
 * element: a handler of an event that implements {@link net.neoforged.fml.event.IModBusEvent} goes to
 * the mod bus, every other handler to {@code NeoForge.EVENT_BUS}. Only on the sides in {@link #value}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
}
