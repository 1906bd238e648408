// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

/** The render state of a player-like entity; {@code id} is the entity's id. */
public class AvatarRenderState extends EntityRenderState {
    public int id;
}
