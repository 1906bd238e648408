/*
 * Applies radio interference from a powered jammer to receivers in range whose channel the
 * jammer's channel reaches and which the owner checks permit. Scans use the same
 * position-staggered schedule as the detector. Each hit gets a strength from
 * AntiDronePolicy.falloff based on its distance, and the interference is keyed by the jammer's
 * packed position. The selected channel changes only through cycleChannel and is saved under
 * "Channel".
 */
package org.zenremex.fpv.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.antidrone.AntiDronePolicy;
import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;
import org.zenremex.fpv.block.DroneJammerBlock;
import org.zenremex.fpv.component.RadioChannel;

public class DroneJammerBlockEntity extends OwnedAntiDroneBlockEntity {
    private int channel = 0;

    public DroneJammerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRONE_JAMMER.get(), pos, state);
    }

    public int channel() { return channel; }

    /**
     * Advances through RadioChannel.nextWithSweep and marks the entity dirty so the new channel is
     * saved, then returns the channel now in use.
     */
    public int cycleChannel() {
        channel = RadioChannel.nextWithSweep(channel);
        setChanged();
        return channel;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save without the key loads channel 0.
        channel = input.getIntOr("Channel", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Channel", channel);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DroneJammerBlockEntity jammer) {
        // An unpowered jammer returns before reading any config, so it never scans.
        if (!state.getValue(DroneJammerBlock.POWERED)) {
            return;
        }
        int interval = CommonConfig.JAMMER_SCAN_INTERVAL_TICKS.get();
        if (Math.floorMod(level.getGameTime() + pos.asLong(), interval) != 0) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        Vec3 source = Vec3.atCenterOf(pos);
        double radius = CommonConfig.JAMMER_RADIUS.get();
        float maximumStrength = CommonConfig.JAMMER_MAXIMUM_STRENGTH.get().floatValue();
        AABB scanBox = AABB.ofSize(source, radius * 2.0, radius * 2.0, radius * 2.0);
        for (var craft : serverLevel.getEntitiesOfClass(Entity.class, scanBox,
                entity -> entity.isAlive() && entity instanceof RadioInterferenceReceiver target
                        && RadioChannel.reaches(jammer.channel, target.radioChannel())
                        && jammer.canTarget(serverLevel, target))) {
            float strength = AntiDronePolicy.falloff(craft.position().distanceTo(source), radius, maximumStrength);
            if (strength > 0.0F) {
                ((RadioInterferenceReceiver) craft).applyRadioInterference(pos.asLong(), strength, interval + 2);
            }
        }
    }
}
