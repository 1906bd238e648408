package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemStack;

/**
 * Renders a built frame item as the drone's airframe, drawn as an item model
 * through {@link SubmitBuffers} at the given scale.
 */
public final class FrameModels {
    private FrameModels() {
    }

    public static void render(
            ItemStack frame, PoseStack poseStack, SubmitBuffers buffer, int light, float scale) {
        // An empty stack draws nothing and leaves the pose stack untouched.
        if (frame.isEmpty()) return;
        // Push and pop keep the scale from leaking into the caller's later draws.
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        buffer.item(frame, poseStack, light);
        poseStack.popPose();
    }
}
