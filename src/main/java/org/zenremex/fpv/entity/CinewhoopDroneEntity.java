/*
 * Builds a drone entity whose flight numbers come from the cinewhoop data set, which it passes up
 * to the shared drone constructor.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.data.DroneData;

/** Drone built on the cinewhoop data set. */
public class CinewhoopDroneEntity extends DroneEntity {

    public CinewhoopDroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level, DroneData.CINEWHOOP);
    }
}
