// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates: u in the low 16 bits, v in the high 16 bits. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
