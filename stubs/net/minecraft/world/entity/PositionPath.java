// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** The way from the last known position to a newly received one. */
public record PositionPath(Vec3 startPosition, Vec3 endPosition) {
}
