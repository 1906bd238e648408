// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * An item resolved for drawing. There are no baked models here: every non-empty item has the
 * bounds of a flat generated item model, a 1 x 1 x 1/16 slab centred on the origin.
 */
public class ItemStackRenderState {
    private static final AABB FLAT_ITEM = new AABB(-0.5, -0.5, -1 / 32.0, 0.5, 0.5, 1 / 32.0);
    private static final AABB NOTHING = new AABB(0, 0, 0, 0, 0, 0);

    private ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext displayContext;

    public void clear() {
        stack = ItemStack.EMPTY;
        displayContext = null;
    }

    void set(ItemStack stack, ItemDisplayContext context) {
        this.stack = stack;
        this.displayContext = context;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public ItemStack stack() {
        return stack;
    }

    public ItemDisplayContext displayContext() {
        return displayContext;
    }

    public AABB getModelBoundingBox() {
        return isEmpty() ? NOTHING : FLAT_ITEM;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
        if (isEmpty()) return;
        collector.submitItem(this, poseStack, lightCoords, overlayCoords);
    }
}
