// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.permissions;

/** A named permission, granted from an operator level up. */
public record Permission(String id, int level) {
}
