// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

/** What an entity renderer extracted from its entity for one frame. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float partialTick;
    public int lightCoords;
}
