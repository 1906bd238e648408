/*
 * Declares the charging station block with a CHARGING flag that starts false, opens its menu on an
 * empty-hand use, and attaches a ticker on the server only. The charging itself runs in
 * ChargingStationBlockEntity.serverTick. Every 20 ticks it adds charge to the six slots and
 * rewrites CHARGING only when the result differs from the current state. The block itself only
 * declares the property and hands out the ticker.
 */
package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.ChargingStationBlockEntity;
import org.zenremex.fpv.block.entity.ModBlockEntities;

/**
 * Charges batteries and drones in its six slots. A guard station nearby also charges its docked
 * drones from it.
 */
public class ChargingStationBlock extends BaseEntityBlock {

    /** True while something in the slots is charging; ModBlocks lights the block from it. */
    public static final BooleanProperty CHARGING = BooleanProperty.create("charging");

    public ChargingStationBlock(BlockBehaviour.Properties props) {
        super(props);
        // A newly placed station shows as not charging until a charging pass sets the flag.
        registerDefaultState(stateDefinition.any()
                .setValue(CHARGING, false));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client menu ignores the position, but the open always carries one.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof ChargingStationBlockEntity be) {
            // The menu opens only on the server and only when the entity at pos is a charging
            // station; otherwise the click still succeeds but nothing opens.
            sp.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // CHARGING must be registered here, or the setValue calls in the constructor and in
        // serverTick would throw for an unknown property.
        b.add(CHARGING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChargingStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so charge is only ever added on the server; createTickerHelper
        // also yields null when type is not the charging station's type.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.CHARGING_STATION.get(), ChargingStationBlockEntity::serverTick);
    }
}
