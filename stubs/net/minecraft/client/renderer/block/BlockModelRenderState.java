// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

/** A block state resolved for drawing as a model; empty until resolved. */
public class BlockModelRenderState {
    private BlockState state;

    void set(BlockState state) {
        this.state = state;
    }

    public BlockState state() {
        return state;
    }

    public boolean isEmpty() {
        return state == null;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
        if (isEmpty()) return;
        collector.submitBlockModel(this, poseStack, lightCoords, overlayCoords);
    }
}
