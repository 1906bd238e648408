// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.state.level;

/** What the level renderer extracted for this frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
