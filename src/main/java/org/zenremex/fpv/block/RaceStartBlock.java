package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.ModBlockEntities;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;
import org.zenremex.fpv.client.RaceMarkingClient;

/** Race start: the start frame, lap count and results board live in its block entity. */
public class RaceStartBlock extends BaseEntityBlock {

    /** Placement picks a horizontal direction, as for the race gate. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public RaceStartBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client opens the start screen or ends a marking session. SUCCESS on both sides.
        if (level.isClientSide()) {
            RaceMarkingClient.onStartClicked(pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A top or bottom face faces the player; a side face is used as clicked.
        Direction clicked = ctx.getClickedFace();
        if (clicked == Direction.UP || clicked == Direction.DOWN) {
            clicked = ctx.getHorizontalDirection().getOpposite();
        }
        return defaultBlockState().setValue(FACING, clicked);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The frame orientation is seeded from FACING on the server, after placement.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof RaceStartBlockEntity be) {
            be.initOrientationFromFacing(state.getValue(FACING));
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RaceStartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Runs are tracked on the server only; serverTick casts to ServerLevel.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.RACE_START.get(), RaceStartBlockEntity::serverTick);
    }
}
