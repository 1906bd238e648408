/*
 * Uses the same arming rule as the contact fuze. Once armed, it fires whenever an entity accepted
 * by the target predicate lies within the craft's bounding box grown by the given radius.
 * TRIGGER_RADIUS is a value that callers may pass as that radius.
 */
package org.zenremex.fpv.warhead;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ProximityFuze {
    private static final int ARM_TICKS = 20;
    private static final double ARM_RANGE = 3.0;
    private static final double ARM_CLIMB = 1.5;
    public static final double TRIGGER_RADIUS = 2.75;
    private Vec3 pad;
    private int airborneTicks;
    private boolean armed;

    public boolean isArmed() {
        return armed;
    }

    public void disarm() {
        armed = false;
        airborneTicks = 0;
        // Clearing the pad makes the next flight measure its arming distance from a fresh point.
        pad = null;
    }

    public boolean tick(Entity craft, boolean powered, double radius, Predicate<Entity> target) {
        if (!powered) {
            disarm();
            return false;
        }
        Vec3 position = craft.position();
        if (craft.onGround()) {
            airborneTicks = 0;
            if (!armed) pad = position;
        } else {
            airborneTicks++;
            if (pad == null) pad = position;
        }
        if (!armed) {
            armed = airborneTicks >= ARM_TICKS && (position.distanceTo(pad) >= ARM_RANGE || position.y - pad.y >= ARM_CLIMB);
            return false;
        }
        // The craft is passed as the excluded entity, so it never matches itself.
        return !craft.level().getEntities(craft, craft.getBoundingBox().inflate(radius), target).isEmpty();
    }
}
