// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.block.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Only the container lookup a hopper does. */
public final class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    /** The container at a position: its block entity if that is one, else a container entity in the block. */
    @Nullable
    public static Container getContainerAt(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container c) return c;
        for (Entity e : level.getEntities((Entity) null, new AABB(pos), e -> e instanceof Container && e.isAlive())) {
            return (Container) e;
        }
        return null;
    }
}
