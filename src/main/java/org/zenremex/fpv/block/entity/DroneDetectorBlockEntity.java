/*
 * Scans around the detector on a staggered schedule for living radio-interference receivers that
 * the owner checks allow it to target, and mirrors the result in the block's DETECTED state. When
 * the result changes, the block is rewritten with client updates and its neighbours are notified.
 * The alert sound plays only when detection switches on, and a scan that finds the same result as
 * before changes nothing.
 */
package org.zenremex.fpv.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;
import org.zenremex.fpv.block.DroneDetectorBlock;
import org.zenremex.fpv.sound.ModSounds;

public class DroneDetectorBlockEntity extends OwnedAntiDroneBlockEntity {

    public DroneDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRONE_DETECTOR.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DroneDetectorBlockEntity detector) {
        int interval = CommonConfig.DETECTOR_SCAN_INTERVAL_TICKS.get();
        // Adding the packed position shifts each detector's scan phase, and floorMod stays
        // non-negative when asLong is negative. With an interval of 20 and a position residue of
        // 7, the scan runs when game time mod 20 is 13.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), interval) != 0) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        double radius = CommonConfig.DETECTOR_RADIUS.get();
        Vec3 center = Vec3.atCenterOf(pos);
        // The box is a cube of side 2 × radius. The predicate trims it to a sphere with a strict
        // distance check, so an entity exactly at the radius is not detected.
        AABB scanBox = AABB.ofSize(center, radius * 2.0, radius * 2.0, radius * 2.0);
        boolean detected = !serverLevel.getEntitiesOfClass(Entity.class, scanBox, entity ->
            entity.isAlive()
                && entity.position().distanceToSqr(center) < radius * radius
                && entity instanceof RadioInterferenceReceiver target
                && detector.canTarget(serverLevel, target)
        ).isEmpty();
        if (state.getValue(DroneDetectorBlock.DETECTED) == detected) {
            return;
        }
        BlockState updated = state.setValue(DroneDetectorBlock.DETECTED, detected);
        level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, updated.getBlock());
        if (detected) {
            level.playSound(null, pos, ModSounds.DETECTOR_ALERT.get(), SoundSource.BLOCKS, 0.7F, 1.6F);
        }
    }
}
