/*
 * Pairs the remote-only behaviour with the racing data set, so it flies on the same stats as the
 * plain racing drone.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.item.ModItems;

/** A remotely controlled racing drone. Behaviour lives in {@link RemoteDroneEntity}. */
public class RemoteRacingDroneEntity extends RemoteDroneEntity {

  public RemoteRacingDroneEntity(EntityType<? extends DroneEntity> type, Level level) {
    super(type, level, DroneData.RACING);
  }

  @Override
  protected Item getDropItem() {
    // Returns the remote item rather than RACING_DRONE, so the two racing variants are told apart
    // by their item.
    return ModItems.REMOTE_RACING_DRONE.get();
  }

}
