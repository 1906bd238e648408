/*
 * Opens the assembly station menu on the server when a player uses the block with an empty hand,
 * and creates the AssemblyStationBlockEntity that acts as the menu provider and owns the input
 * slots.
 */
package org.zenremex.fpv.assembly;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Workbench where drones are put together from parts and taken apart again. */
public class AssemblyStationBlock extends BaseEntityBlock {

    public AssemblyStationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client menu reads the position from the open buffer.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof AssemblyStationBlockEntity be) {
            // openMenu sends the menu to the client with this buffer, and the block entity's
            // createMenu builds the server side from its container.
            sp.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // SUCCESS is returned on both sides, even when no station block entity is found, so the
        // click is always consumed.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a new entity whose container starts empty until loadAdditional
        // fills it from saved data.
        return new AssemblyStationBlockEntity(pos, state);
    }
}
