/*
 * Declares the kamikaze station block, which connects clicks and ticks to
 * KamikazeStationBlockEntity. A server-side use calls startSession for the clicking player, and a
 * ticker attached only on the server runs the entity's serverTick. This block handles no block
 * state, owner or drops.
 */
package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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
import org.zenremex.fpv.block.entity.KamikazeStationBlockEntity;
import org.zenremex.fpv.block.entity.ModBlockEntities;

/** Launches armed drones from a neighbouring container for the player who uses it. */
public class KamikazeStationBlock extends BaseEntityBlock {

    public KamikazeStationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof KamikazeStationBlockEntity be) {
            // On a server level the player is a ServerPlayer, which startSession takes; each use
            // on the server calls it again for whoever clicked.
            be.startSession((ServerPlayer) player);
        }
        // SUCCESS on both sides consumes the click, even when no station entity is found.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KamikazeStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so sessions advance only through the server's serverTick.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.KAMIKAZE_STATION.get(), KamikazeStationBlockEntity::serverTick);
    }
}
