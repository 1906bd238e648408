/*
 * Declares a jammer block that keeps a POWERED flag in step with the redstone it receives and lets
 * players step its radio channel by using it. The flag is set at placement from the current
 * neighbour signal. After that, neighborChanged rewrites it only when the signal actually changes.
 * setPlacedBy records the placing player as owner in DroneJammerBlockEntity, and a ticker attached
 * on the server runs that entity's serverTick.
 */
package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.DroneJammerBlockEntity;
import org.zenremex.fpv.block.entity.ModBlockEntities;
import org.zenremex.fpv.component.RadioChannel;

/** Jams drones on its channel while it receives a redstone signal. Using it steps the channel. */
public class DroneJammerBlock extends BaseEntityBlock {

    /**
     * The shared vanilla property, stored under the name "powered" in the block state.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public DroneJammerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(POWERED, false));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DroneJammerBlockEntity be) {
            // The channel changes only on the server; the value cycleChannel returns is turned
            // into text by RadioChannel.name and shown as an overlay message above the hotbar.
            player.sendOverlayMessage(RadioChannel.name(be.cycleChannel()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Reading the signal at placement lets a jammer put next to an already powered source
        // start powered without waiting for a neighbour update.
        return defaultBlockState().setValue(POWERED, ctx.getLevel().hasNeighborSignal(ctx.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        // Clients skip this; the server's state change reaches them through UPDATE_CLIENTS.
        if (level.isClientSide()) return;
        // Only a change of the signal rewrites the state.
        boolean powered = level.hasNeighborSignal(pos);
        if (state.getValue(POWERED) != powered) {
            // UPDATE_CLIENTS sends the new state to clients without notifying neighbours, so this
            // rewrite does not set off more neighbour updates.
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner and their team are spared by the jamming.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DroneJammerBlockEntity be) {
            // A block placed by a non-player entity, or with no placer, leaves the owner unset.
            be.setOwner(player);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // POWERED must be registered here, or the setValue calls in the constructor, placement and
        // neighborChanged would throw.
        b.add(POWERED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DroneJammerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only on the server, so the client never runs the entity's per-tick
        // work.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.DRONE_JAMMER.get(), DroneJammerBlockEntity::serverTick);
    }
}
