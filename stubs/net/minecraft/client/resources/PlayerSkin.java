// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

/** A player's skin: the body texture and the arm model it is drawn with. */
public record PlayerSkin(Texture body, PlayerModelType model) {
    /** A texture asset. */
    public record Texture(Identifier texturePath) {
    }
}
