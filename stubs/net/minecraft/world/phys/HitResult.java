// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.phys;

/** Where a ray or a projectile hit something, and what kind of thing. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
