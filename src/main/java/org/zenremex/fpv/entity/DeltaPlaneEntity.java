/*
 * Configures a plane entity by overwriting the parent's flight fields in the constructor, and
 * names the item it drops.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.item.ModItems;

/** The delta wing: fast, high stall speed, low lift. */
public class DeltaPlaneEntity extends PlaneEntity {

    public DeltaPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        // These assignments must stay after super, or the parent constructor's values would
        // replace them.
        maxSpeedBt = 5.5f;
        maxThrust = 520f;
        stallSpeed = 9f;
        liftCoeff = 0.09f;
        // 1.8 g
        maxLiftAccel = 1.8f * GRAVITY;
    }

    @Override
    protected Item getDropItem() {
        return ModItems.PLANE_DELTA.get();
    }
}
