// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.phys.AABB;

/** One placed structure and the box its pieces cover; {@link #INVALID_START} when there is none. */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final AABB box;

    public StructureStart(AABB box) {
        this.box = box;
    }

    public boolean isValid() {
        return box != null;
    }

    public AABB getBoundingBox() {
        return box;
    }
}
