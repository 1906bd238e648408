package org.zenremex.fpv.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Fixed outlines of the station blocks. */
public final class StationShapes {

    private StationShapes() {}

    /** A base plate with a post up to the top of the block, the outline of a race gate. */
    public static final VoxelShape PEDESTAL = Shapes.or(
            Block.box(2, 0, 2, 14, 3, 14),
            Block.box(6, 3, 6, 10, 16, 10));
}
