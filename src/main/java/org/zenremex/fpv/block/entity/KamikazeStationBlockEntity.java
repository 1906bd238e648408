/*
 * Runs a piloting session at a kamikaze station. startSession binds one player, then the station
 * takes the first armed drone item from an adjacent container, spawns the drone above the block
 * and puts the player into riding control. During the session each server tick checks the pilot
 * and the drone. After a drone is lost, another is launched once a 30-tick cooldown clears, if the
 * pilot is still within 6 blocks. The session ends and all state is cleared when the pilot leaves
 * or dismounts, walks away, or no armed item or drone can be produced.
 */
package org.zenremex.fpv.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.item.RcLink;

/**
 * Lets a goggled player ride a drone that the station launches from an armed drone item
 * stored in an adjacent container (e.g. a hopper).
 */
public class KamikazeStationBlockEntity extends BlockEntity {
    @Nullable private UUID pilotId;
    @Nullable private UUID droneId;
    private int cooldown;

    public KamikazeStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.KAMIKAZE_STATION.get(), pos, state);
    }

    /** Sit the player into a drone that this station launches. */
    public void startSession(ServerPlayer player) {
        // A second player is turned away while another pilot holds the session. The same pilot
        // calling again launches another drone without any cooldown check.
        if (pilotId != null && !player.getUUID().equals(pilotId)) {
            return;
        }
        if (!RcLink.hasGoggles(player)) {
            player.sendOverlayMessage(Component.translatable("msg.fpv.need_goggles"));
            return;
        }
        // The pilot is stored before spawning, and spawnAndControl resets it if the launch fails.
        pilotId = player.getUUID();
        spawnAndControl((ServerLevel) level, player);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, KamikazeStationBlockEntity be) {
        if (level instanceof ServerLevel sl) {
            be.tick(sl);
        }
    }

    private void tick(ServerLevel sl) {
        if (pilotId == null) {
            return;
        }
        if (cooldown > 0) {
            // The cooldown runs down only while a pilot is set, because reset also zeroes it.
            cooldown--;
        }
        ServerPlayer pilot = sl.getServer().getPlayerList().getPlayer(pilotId);
        if (pilot == null || pilot.isRemoved()) {
            reset();
            return;
        }
        Entity e = droneId != null ? sl.getEntity(droneId) : null;
        if (e instanceof DroneEntity d && d.isAlive()) {
            // Still riding / still alive.
            if (!d.hasPassenger(pilot)) {
                reset(); // pilot is no longer riding
            }
            return;
        }
        // No active drone: fly a fresh one once the cooldown clears.
        if (cooldown > 0) {
            return;
        }
        // 36 is 6 blocks squared, measured from the block centre.
        if (pilot.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > 36.0) {
            reset(); // moved away from the station
            return;
        }
        spawnAndControl(sl, pilot);
    }

    private void spawnAndControl(ServerLevel sl, ServerPlayer pilot) {
        Container magazine = null;
        int slot = -1;
        // Searches the six neighbours in Direction.values() order and takes the first armed stack
        // found. The inner break leaves only the slot loop, so the second check is needed to stop
        // the direction loop.
        for (Direction dir : Direction.values()) {
            Container c = HopperBlockEntity.getContainerAt(sl, worldPosition.relative(dir));
            if (c != null) {
                for (int i = 0; i < c.getContainerSize(); i++) {
                    if (org.zenremex.fpv.item.DroneItem.isArmed(c.getItem(i))) {
                        magazine = c;
                        slot = i;
                        break;
                    }
                }
                if (magazine != null) {
                    break;
                }
            }
        }
        if (magazine == null) {
            pilot.sendOverlayMessage(Component.translatable("msg.fpv.station_empty"));
            reset();
            return;
        }
        ItemStack stack = magazine.getItem(slot);
        // The drone spawns 1.1 blocks above the block's base, centred, facing the pilot's yaw.
        DroneEntity drone = ((org.zenremex.fpv.item.DroneItem) stack.getItem()).spawn(
            sl, new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5),
            pilot.getYRot(), stack, pilot);
        if (drone == null) {
            reset();
            return;
        }
        // If control cannot begin, the drone is removed again. The item is taken only after this
        // point, so a failed launch consumes nothing.
        if (!drone.beginRidingControl(pilot)) {
            drone.discard();
            reset();
            return;
        }
        magazine.removeItem(slot, 1);
        magazine.setChanged();
        droneId = drone.getUUID();
        // tick lowers this once per server tick, so at 20 ticks per second the next launch can
        // come after about 1.5 seconds.
        cooldown = 30; // ticks before another drone may be launched
    }

    private void reset() {
        pilotId = null;
        droneId = null;
        cooldown = 0;
    }
}
