// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.block.model;

/** The context a block model is resolved in; nothing varies by context here. */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
