// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The render camera: where the view is. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
