package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.ControlStationBlockEntity;
import org.zenremex.fpv.client.ui.screen.ClientScreens;

/** Keeps a list of drone codes to fly remotely; the list is edited in the station screen. */
public class ControlStationBlock extends BaseEntityBlock {

    public ControlStationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The screen is client-only; the server also returns SUCCESS so the click is consumed on
        // both sides.
        if (level.isClientSide()) {
            ClientScreens.openStation(pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ControlStationBlockEntity(pos, state);
    }
}
