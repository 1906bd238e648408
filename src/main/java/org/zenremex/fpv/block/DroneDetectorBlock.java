/*
 * Declares a detector block whose DETECTED flag is its redstone output. getSignal reads only that
 * flag, while DroneDetectorBlockEntity.serverTick, attached on the server, is what changes it.
 * When a player places the block, setPlacedBy records that player as owner in the block entity.
 */
package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.DroneDetectorBlockEntity;
import org.zenremex.fpv.block.entity.ModBlockEntities;

/**
 * Scans for drones it may target and gives a full redstone signal while one is in range. The
 * block entity flips DETECTED and updates the neighbours.
 */
public class DroneDetectorBlock extends BaseEntityBlock {

    /**
     * Starts false in the default state and is registered in createBlockStateDefinition.
     */
    public static final BooleanProperty DETECTED = BooleanProperty.create("detected");

    public DroneDetectorBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(DETECTED, false));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner and their team are spared by the scan.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DroneDetectorBlockEntity be) {
            // Only a Player placer is recorded; a block placed by any other entity, or with no
            // placer, gets no owner from this call.
            be.setOwner(player);
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Marks the block as a redstone source, so redstone dust connects to it and takes its
        // level from getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every side gives the same signal: 15 with DETECTED set,
        // otherwise 0.
        return state.getValue(DETECTED) ? 15 : 0;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(DETECTED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DroneDetectorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so the scan and the DETECTED updates happen only on the server.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.DRONE_DETECTOR.get(), DroneDetectorBlockEntity::serverTick);
    }
}
