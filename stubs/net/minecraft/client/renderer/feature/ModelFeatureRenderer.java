// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.feature;

/** Draws submitted models; here only its crumbling-overlay data type is needed. */
public class ModelFeatureRenderer {
    /** The block-breaking progress drawn over a block entity (0..9). */
    public record CrumblingOverlay(int progress) {
    }
}
