package org.zenremex.fpv.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.client.ui.screen.ClientScreens;
import org.zenremex.fpv.data.DroneData;

/**
 * A drone that is flown remotely. Interacting with it with the main hand opens the set-code
 * screen on the client; it can never be ridden.
 */
public abstract class RemoteDroneEntity extends DroneEntity {

  protected RemoteDroneEntity(EntityType<? extends DroneEntity> type, Level level, DroneData data) {
    super(type, level, data);
  }

  /** These drones are always remote-controllable. */
  @Override
  public boolean isRemoteControllable() {
    return true;
  }

  @Override
  public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
    // The screen is opened on the client for the main hand only, so the off-hand call does not
    // open it a second time.
    if (this.level().isClientSide() && hand == InteractionHand.MAIN_HAND) {
      ClientScreens.openSetCode(this.getId(), this.getLinkCode());
    }
    // SUCCESS is returned for both hands and both sides, even when no screen opens.
    return InteractionResult.SUCCESS;
  }

  /** No entity can ride it. */
  @Override
  protected boolean canRide(Entity entity) {
    // This holds for every entity, so the drone can only be flown remotely.
    return false;
  }

}
