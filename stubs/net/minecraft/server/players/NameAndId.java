// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's UUID and name. */
public record NameAndId(UUID id, String name) {
}
