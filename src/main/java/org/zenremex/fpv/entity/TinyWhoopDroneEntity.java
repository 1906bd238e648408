/*
 * Drone entity that passes the TINY_WHOOP stats to DroneEntity and names the matching TINY_WHOOP
 * item as its drop.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.item.ModItems;

public class TinyWhoopDroneEntity extends DroneEntity {

    public TinyWhoopDroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level, DroneData.TINY_WHOOP);
    }

    @Override
    protected Item getDropItem() {
        return ModItems.TINY_WHOOP.get();
    }
}
