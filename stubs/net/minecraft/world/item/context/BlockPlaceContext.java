// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/**
 * Placing a block from a use: the block goes into the clicked block when that one can be
 * replaced, else next to it on the clicked face. While the clicked block is asked whether it can
 * be replaced, {@link #getClickedPos} already gives the neighbour.
 */
public class BlockPlaceContext extends UseOnContext {
    private boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.replaceClicked = false;
        this.replaceClicked = getLevel().getBlockState(context.getClickedPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() {
        BlockPos clicked = super.getClickedPos();
        return replaceClicked ? clicked : clicked.relative(getClickedFace());
    }

    /** True when the block goes into the clicked block itself. */
    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    /** Whether the target position can take the block. */
    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }
}
