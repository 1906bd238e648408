package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.zenremex.fpv.client.RaceMarkingClient;

/** Finish frame of a straight race. It holds no state; clicking it ends route marking. */
public class RaceFinishBlock extends Block {

    public RaceFinishBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Marking runs on the client, which tells the server. SUCCESS on both sides consumes the
        // click.
        if (level.isClientSide()) {
            RaceMarkingClient.onFinishClicked(pos);
        }
        return InteractionResult.SUCCESS;
    }
}
