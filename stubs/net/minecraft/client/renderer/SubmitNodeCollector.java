// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Collects what renderers submit for a frame instead of drawing it: custom geometry (its emitter
 * runs at once into a vertex counter), world text, item and block models, each with the pose it
 * was submitted at, so a test can read what a frame would show.
 */
public class SubmitNodeCollector {
    /** Emits geometry for one submission. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    public record Geometry(RenderType renderType, int vertices, Matrix4f pose) {
    }

    public record Text(String text, float x, float y, int color, Font.DisplayMode mode, Matrix4f pose) {
        /** Where the text's origin lands after the pose. */
        public Vector3f position() {
            return pose.transformPosition(x, y, 0, new Vector3f());
        }
    }

    public record ItemModel(ItemStackRenderState state, int light, int overlay, Matrix4f pose) {
    }

    public record BlockModel(BlockModelRenderState state, int light, int overlay, Matrix4f pose) {
    }

    private final List<Geometry> geometry = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<ItemModel> items = new ArrayList<>();
    private final List<BlockModel> blocks = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        VertexConsumer.Counting counter = VertexConsumer.counting();
        renderer.render(poseStack.last(), counter);
        geometry.add(new Geometry(renderType, counter.vertices(), new Matrix4f(poseStack.last().pose())));
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        texts.add(new Text(text.text(), x, y, color, displayMode, new Matrix4f(poseStack.last().pose())));
    }

    public void submitItem(ItemStackRenderState state, PoseStack poseStack, int lightCoords, int overlayCoords) {
        items.add(new ItemModel(state, lightCoords, overlayCoords, new Matrix4f(poseStack.last().pose())));
    }

    public void submitBlockModel(BlockModelRenderState state, PoseStack poseStack, int lightCoords, int overlayCoords) {
        blocks.add(new BlockModel(state, lightCoords, overlayCoords, new Matrix4f(poseStack.last().pose())));
    }

    public List<Geometry> geometry() {
        return geometry;
    }

    public List<Text> texts() {
        return texts;
    }

    public List<ItemModel> items() {
        return items;
    }

    public List<BlockModel> blocks() {
        return blocks;
    }
}
