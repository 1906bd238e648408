// Stand-in for the host (Mojang authlib), see README: only what the mod uses.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public record GameProfile(UUID id, String name) {
}
