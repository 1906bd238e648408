// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/** Body pose; each may have its own dimensions. */
public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    CROUCHING,
    DYING
}
