/*
 * Ties the shared drone behaviour to the racing data set and to the racing drone item it gives
 * back.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.item.ModItems;

/** A plain unarmed racing drone. */
public class RacingDroneEntity extends DroneEntity {

  public RacingDroneEntity(EntityType<? extends DroneEntity> type, Level level) {
    // Uses the same DroneData.RACING stats as the remote racing variant, so the two differ only in
    // control and item.
    super(type, level, DroneData.RACING);
  }

  @Override
  protected Item getDropItem() {
    return ModItems.RACING_DRONE.get();
  }

}
