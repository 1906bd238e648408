package org.zenremex.fpv.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.PartsPileBlockEntity;
import org.zenremex.fpv.util.CraftPickup;

/**
 * A rack of drone parts placed by using a part on a block (PartsPiles). Its outline grows with the
 * pile; an empty-hand use takes parts back from the top.
 */
public class PartsPileBlock extends BaseEntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public PartsPileBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The rack faces the player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs a sturdy top below, or another pile.
        BlockPos below = pos.below();
        BlockState under = level.getBlockState(below);
        return under.is(this) || under.isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) {
        // Replaceable for a part this pile takes, so PartsPiles extends it. While the context
        // is still deciding, getClickedPos is the block next to the clicked pile.
        BlockPos pos = ctx.replacingClickedOnBlock() ? ctx.getClickedPos()
                : ctx.getClickedPos().relative(ctx.getClickedFace().getOpposite());
        return ctx.getLevel().getBlockEntity(pos) instanceof PartsPileBlockEntity be
                && be.accepts(ctx.getItemInHand());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // PASS lets a part's own useOn run, which stacks it onto the pile.
        if (PartsPileBlockEntity.isStorable(stack)) return InteractionResult.PASS;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof PartsPileBlockEntity be)) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            // Up to one full stack of the top part per use; the last one taken removes the pile.
            List<ItemStack> sections = be.sections();
            if (!sections.isEmpty()) {
                ItemStack top = sections.get(sections.size() - 1);
                CraftPickup.giveTo(player, be.extract(top.getMaxStackSize()));
            }
            if (be.isEmpty()) level.removeBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // At least one pixel high, so an empty pile can still be clicked.
        float height = level.getBlockEntity(pos) instanceof PartsPileBlockEntity be ? be.pileHeight() : 0f;
        return Block.box(0, 0, 0, 16, Math.max(1, height * 16), 16);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PartsPileBlockEntity(pos, state);
    }
}
