package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.client.RaceMarkingClient;

/**
 * Square race-gate frame. The collision shape is built from small boxes along
 * the four edges of the gate window, so drones can fly through the middle.
 */
public class RaceGateBlock extends BaseEntityBlock {

    /** Frame edge radius around the centerline. */
    public static final float FRAME_RADIUS = 0.32f;

    /**
     * This property covers all six directions. Placement only ever picks a horizontal one, so UP
     * appears only as the default.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public RaceGateBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Gate marking is handled on the client. The server also returns SUCCESS so the click is
        // consumed on both sides.
        if (level.isClientSide()) {
            RaceMarkingClient.onGateClicked(pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking a top or bottom face takes the horizontal direction opposite to where the
        // player looks, so the gate faces the player. Clicking a side face uses that face.
        Direction clicked = ctx.getClickedFace();
        if (clicked == Direction.UP || clicked == Direction.DOWN) {
            clicked = ctx.getHorizontalDirection().getOpposite();
        }
        return defaultBlockState().setValue(FACING, clicked);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The entity's orientation is seeded from FACING on the server only, and only after
        // placement.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof RaceGateBlockEntity be) {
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
        return new RaceGateBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision follows the entity's size, offset and normal. The outline from getShape stays
        // the fixed pedestal, so the two shapes differ.
        if (level.getBlockEntity(pos) instanceof RaceGateBlockEntity be) {
            return frameShape(be);
        }
        return Shapes.block(); // no block entity yet — solid until we know
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return org.zenremex.fpv.block.StationShapes.PEDESTAL;
    }

    // ============================================================= shape

    /**
     * Collision frame: the four window edges of the gate, each approximated by
     * a row of boxes.
     */
    private static VoxelShape frameShape(RaceGateBlockEntity be) {
        Vector3f n = be.normal();
        final double edgeLength = be.getSize();  // full edge length of the window
        final double halfEdge = edgeLength / 2;

        // Window center, one block above the base plus half the window,
        // shifted along the normal by the gate offset.
        final double cx = 0.5 + n.x * be.getOffset();
        // Example: n = (1,0,0), size 2, offset 0.5 gives a center of (1.0, 2.0, 0.5).
        final double cy = 1.0 + edgeLength / 2 + n.y * be.getOffset();
        final double cz = 0.5 + n.z * be.getOffset();
        // Orthonormal plane basis (u = right, v = up across the window)
        Vector3f ref = Math.abs(n.y) > 0.99f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        Vector3f u = new Vector3f(ref).cross(n).normalize();
        Vector3f v = new Vector3f(n).cross(u).normalize();
        Vector3f center = new Vector3f((float) cx, (float) cy, (float) cz);

        // The corners go in order around the window, so each consecutive pair is one edge.
        Vector3f[] corners = {
                corner(center, u, v, (float) -halfEdge, (float) -halfEdge),
                corner(center, u, v, (float) halfEdge, (float) -halfEdge),
                corner(center, u, v, (float) halfEdge, (float) halfEdge),
                corner(center, u, v, (float) -halfEdge, (float) halfEdge),
        };

        VoxelShape shape = Shapes.empty();
        for (int i = 0; i < 4; i++) {
            // (i + 1) % 4 closes the loop from the last corner back to the first.
            shape = Shapes.or(shape, edgeShape(corners[i], corners[(i + 1) % 4]));
        }
        return shape;
    }

    /** One corner of the gate plane at (du, dv) from the window center. */
    private static Vector3f corner(Vector3f c, Vector3f ru, Vector3f rv, float du, float dv) {
        return new Vector3f(
                c.x + ru.x * du + rv.x * dv,
                c.y + ru.y * du + rv.y * dv,
                c.z + ru.z * du + rv.z * dv);
    }

    /** Segmented box along a→b, one axis-aligned box per span (Block.box only). */
    private static VoxelShape edgeShape(Vector3f a, Vector3f b) {
        VoxelShape s = Shapes.empty();
        // Example: an edge of length 2 gives 4 spans and 5 boxes spaced 0.5 apart. Each box is
        // 0.64 wide, so neighbouring boxes overlap and leave no gap.
        int steps = Math.max(3, (int)Math.ceil(a.distance(b) * 2)); // pieces of at most half a block
        double r = FRAME_RADIUS;
        // The loop is inclusive, so boxes sit on both endpoints and each corner is covered by both
        // of its edges.
        for (int i = 0; i <= steps; i++) {
            double t = i / (double)steps;
            double x = a.x + (b.x - a.x) * t;
            double y = a.y + (b.y - a.y) * t;
            double z = a.z + (b.z - a.z) * t;
            s = Shapes.or(s, frameBox(x - r, y - r, z - r, x + r, y + r, z + r));
        }
        return s;
    }

    /** Box from block-unit coordinates, scaled to Block.box pixel units. */
    private static VoxelShape frameBox(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Multiplying by 16 turns block units into pixels, so 0.32 becomes 5.12. Values may fall
        // outside 0..16 because the window sits above this block.
        return Block.box(
                x0 * 16, y0 * 16, z0 * 16,
                x1 * 16, y1 * 16, z1 * 16
        );
    }
}
