/*
 * Arms and fires a contact warhead from one tick call per game tick. reportImpact feeds in a
 * collision strength that counts only for the next tick.
 */
package org.zenremex.fpv.warhead;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ContactFuze {
    private static final int ARM_TICKS = 20;
    private static final double ARM_RANGE = 3.0;
    private static final double ARM_CLIMB = 1.5;
    private static final double FIRE_DECELERATION = 0.15;
    private Vec3 pad, lastVelocity = Vec3.ZERO;
    private double reportedImpact;
    private int airborneTicks;
    private boolean armed;

    public boolean isArmed() {
        return armed;
    }

    public void reportImpact(double magnitude) {
        reportedImpact = Math.max(reportedImpact, magnitude);
    }

    public boolean tick(Entity craft, boolean powered) {
        Vec3 velocity = craft.getDeltaMovement();
        // Takes the larger of the velocity change since the last tick and any reported impact. For
        // example, dropping from 0.5 to 0 gives 0.5, above the 0.15 needed to fire.
        double deceleration = Math.max(lastVelocity.subtract(velocity).length(), reportedImpact);
        lastVelocity = velocity;
        reportedImpact = 0.0;
        if (!powered) {
            armed = false;
            airborneTicks = 0;
            pad = null;
            return false;
        }

        Vec3 position = craft.position();
        if (craft.onGround()) {
            airborneTicks = 0;
            // While the craft is unarmed on the ground, the pad follows it, so arming distance is
            // measured from the liftoff point.
            if (!armed) pad = position;
        } else {
            airborneTicks++;
            if (pad == null) pad = position;
        }

        if (!armed) {
            // Arming needs 20 straight airborne ticks plus 3 blocks of travel or 1.5 of climb. The
            // arming tick itself returns false.
            armed = airborneTicks >= ARM_TICKS && (position.distanceTo(pad) >= ARM_RANGE || position.y - pad.y >= ARM_CLIMB);
            return false;
        }
        boolean contact = craft.horizontalCollision || craft.verticalCollision || craft.onGround();
        return contact && deceleration >= FIRE_DECELERATION;
    }
}
