/*
 * Tunes a fast kamikaze wing with a FRAG default warhead, 3 kg warhead capacity and a smaller
 * model. It adds a proximity trigger that runs each server tick while the wing is alive and armed.
 * When it finds a live drone close by, it sets itself off by dealing itself 100 explosion damage.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.WarheadType;

/** A fast wing that blows itself up next to drones. */
public class InterceptorPlaneEntity extends KamikazeWingEntity {

    private static final double CATCH_RADIUS = 2.2;

    public InterceptorPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        maxSpeedBt = 4.5f;
        maxThrust = 640f;
        stallSpeed = 5.0f;
        liftCoeff = 0.28f;
        maxLiftAccel = 2.0f * GRAVITY;
        dryMass = 18f;
    }

    /**
     * Once armed, sets itself off as soon as a drone that isn't riding it comes
     * within {@link #CATCH_RADIUS}.
     */
    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide() && isAlive() && isArmed()) {
            // The box is the bounding box grown by 2.2 on each side, so the range counts from its
            // edges. A drone riding it as a passenger never triggers it, and the first match ends
            // the tick's check.
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(CATCH_RADIUS), e ->
                    (e instanceof NpcDroneEntity || e instanceof DroneEntity)
                            && e.isAlive() && !hasPassenger(e))) {
                hurt(damageSources().explosion(this, this), 100f);
                return;
            }
        }
    }

    @Override
    public float getModelScale() {
        return 0.8f;
    }

    @Override protected WarheadType defaultWarhead() { return WarheadType.FRAG; }

    @Override
    public float warheadCapacityKg() {
        return 3.0f;
    }

    @Override
    protected Item getDropItem() {
        return ModItems.PLANE_INTERCEPTOR.get();
    }
}
