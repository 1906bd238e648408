// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

/** The skin drawn when a player's own is unknown. */
public final class DefaultPlayerSkin {
    private static final Identifier DEFAULT = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    private DefaultPlayerSkin() {
    }

    public static Identifier getDefaultTexture() {
        return DEFAULT;
    }
}
