/*
 * Declares the drone nest block, which has no block state properties of its own. Using it sends
 * the player the nest's status text, built on the server by DroneNestBlockEntity.status. A ticker
 * attached only on the server runs that entity's serverTick, which does the nest's per-tick work.
 */
package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.DroneNestBlockEntity;
import org.zenremex.fpv.block.entity.ModBlockEntities;

/** Spawns NPC drones while a player is near; using it shows the nest's status. */
public class DroneNestBlock extends BaseEntityBlock {

    public DroneNestBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server counts the nest's drones.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DroneNestBlockEntity be) {
            // status builds its text from the server level, and the player sees it as an overlay
            // message above the hotbar.
            player.sendOverlayMessage(be.status(level));
        }
        // SUCCESS on both sides consumes the click, even when no nest entity is found.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DroneNestBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client no ticker is returned, so nest work never runs there.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.DRONE_NEST.get(), DroneNestBlockEntity::serverTick);
    }
}
