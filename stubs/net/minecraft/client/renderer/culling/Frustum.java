// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The visible volume, here a box: a box is visible when it meets it. */
public class Frustum {
    private final AABB visible;

    public Frustum(AABB visible) {
        this.visible = visible;
    }

    public boolean isVisible(AABB box) {
        return visible.intersects(box);
    }
}
