/*
 * Configures a plane entity by overwriting the parent's flight fields in the constructor, and
 * names the item it drops.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.item.ModItems;

/** The glider: slow, weak thrust, high lift. */
public class GliderPlaneEntity extends PlaneEntity {

    public GliderPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        maxSpeedBt = 1.5f;
        maxThrust = 110f;
        stallSpeed = 2.0f;
        // A lift coefficient of 2.0 is over twenty times the delta wing's 0.09.
        liftCoeff = 2.0f;
        // 1.35 g
        maxLiftAccel = 1.35f * GRAVITY;
    }

    @Override
    protected Item getDropItem() {
        return ModItems.PLANE_GLIDER.get();
    }
}
