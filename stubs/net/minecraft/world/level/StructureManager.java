// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

/**
 * The structures of a level. World generation is not rebuilt, so a level has none until
 * {@link #addStructure} places one (as a test does to stand a village somewhere).
 */
public class StructureManager {
    private record Placed(TagKey<Structure> tag, StructureStart start) {
    }

    private final List<Placed> placed = new ArrayList<>();

    /** Records a structure of the given tag covering the box. */
    public void addStructure(TagKey<Structure> tag, AABB box) {
        placed.add(new Placed(tag, new StructureStart(box)));
    }

    /** The structure of that tag with a piece at pos, or {@link StructureStart#INVALID_START}. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        for (Placed p : placed) {
            AABB b = p.start().getBoundingBox();
            if (p.tag().equals(tag) && b.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) {
                return p.start();
            }
        }
        return StructureStart.INVALID_START;
    }
}
