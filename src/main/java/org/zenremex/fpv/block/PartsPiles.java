package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.zenremex.fpv.block.entity.PartsPileBlockEntity;

/**
 * Logic for adding components onto a {@link PartsPileBlock} pile, either by
 * extending an existing pile or by placing a new one.
 */
public final class PartsPiles {

    private PartsPiles() {}

    /**
     * Place or extend a parts pile on {@code ctx}'s block. When
     * {@code ctx.getPlayer()} is {@code null} the place is treated as a
     * survival place; creative players insert a copy of the held stack.
     */
    public static InteractionResult placeOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPlaceContext bpc = new BlockPlaceContext(ctx);
        BlockPos target = bpc.getClickedPos();

        ItemStack stack = ctx.getItemInHand();
        // A null player counts as survival. In creative a copy is inserted, so the held stack is
        // not the object handed to insert.
        boolean creative = ctx.getPlayer() != null && ctx.getPlayer().getAbilities().instabuild;

        // Already a pile here → extend it.
        if (level.getBlockEntity(target) instanceof PartsPileBlockEntity pile) {
            // A pile that refuses the stack yields PASS, so no second pile is placed here.
            if (!pile.accepts(stack)) return InteractionResult.PASS;
            // Only the server changes the pile. The client still returns SUCCESS so both sides
            // agree on the result.
            if (!level.isClientSide()) {
                pile.insert(creative ? stack.copy() : stack);
                playSet(level, target);
            }
            return InteractionResult.SUCCESS;
        }

        // The target position must be replaceable.
        if (!bpc.canPlace()) return InteractionResult.PASS;

        var pileBlock = ModBlocks.PARTS_PILE.get();
        BlockState newState = pileBlock.getStateForPlacement(bpc);
        // getStateForPlacement may return null, and that case is treated like a position where the
        // pile cannot survive.
        if (newState == null || !newState.canSurvive(level, target)) return InteractionResult.PASS;

        if (!level.isClientSide()) {
            // UPDATE_ALL updates neighbours and sends the change to clients. If the set fails, nothing
            // is inserted and no sound plays.
            if (!level.setBlock(target, newState, Block.UPDATE_ALL)) return InteractionResult.PASS;
            if (level.getBlockEntity(target) instanceof PartsPileBlockEntity fresh) {
                fresh.insert(creative ? stack.copy() : stack, 1);
            }
            playSet(level, target);
        }
        return InteractionResult.SUCCESS;
    }

    private static void playSet(Level level, BlockPos pos) {
        // A null player makes the sound play for everyone nearby, including the placer.
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.7f, 1.4f);
    }
}
